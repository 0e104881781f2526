/*
 * Helpers for the diff task screens. Two query helpers map an org key to its local id, either from
 * live orgs in bos_org or from backup rows in bos_yzj_org filtered by task and backup type.
 * openSysParameterPage looks up a fixed app and menu and opens that page. checkTaskRunning
 * combines a distributed lock with the YzjSyncCache running flag so that only one task starts at a
 * time, and showProgressForm opens the modal progress form and reports its close to a plugin.
 */
package kd.bos.org.yunzhijia.diff.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.dlock.DLock;
import kd.bos.entity.AppInfo;
import kd.bos.entity.AppMenuInfo;
import kd.bos.entity.AppMetadataCache;
import kd.bos.form.CloseCallBack;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.portal.util.OpenPageUtils;
import kd.bos.servicehelper.QueryServiceHelper;

public class YzjSyncImplUtils {
    private static final Log log = LogFactory.getLog(YzjSyncImplUtils.class);
    private static final String SYSTEM_TYPE = "bos-org-formplugin";

    /** 进度条插件标识 **/
    public static final String BOS_YZJ_SYNCPROGRESS = "bos_yzj_syncprogress";

    /** 获取组织关联云之家组织ID映射关系 **/
    public static Map<String, Long> getOrgIdMap() {
        String selectFields = "id,fyzjorgid";
        // A null filter selects every org row.
        DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", selectFields, null);
        if (Utils.isListEmpty(orgCol)) {
            return new HashMap<>(0);
        }

        Map<String, Long> orgIdMap = new HashMap<>(orgCol.size());
        for (DynamicObject org : orgCol) {
            // Rows that share an fyzjorgid value collapse to one entry, keeping the id of
            // whichever row comes last in query order.
            orgIdMap.put(org.getString("fyzjorgid"), org.getLong("id"));
        }
        return orgIdMap;
    }

    /** 获取备份组织关联云之家组织ID映射关系 **/
    public static Map<String, Long> getBackupOrgIdMap(long taskId, String syncBackupType) {
        return getBackupOrgIdMap(taskId, syncBackupType, "fyzjorgid");
    }

    /** 获取备份组织关联组织编码映射关系 **/
    public static Map<String, Long> getBackupOrgNumberIdMap(long taskId, String syncBackupType) {
        return getBackupOrgIdMap(taskId, syncBackupType, "number");
    }

    /** 获取备份组织关联组织id和属性值的映射 **/
    public static Map<String, Long> getBackupOrgIdMap(long taskId, String syncBackupType,
        String keyProName) {
        // keyProName goes straight into the select list and is read back as a string; the two
        // wrappers pass fyzjorgid and number.
        String selectFields = "id," + keyProName;
        QFilter taskFilter = new QFilter("task", "=", taskId);
        QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
        // Both filters apply together, so only backup rows of this task with this backup type are
        // read.
        QFilter[] filters = new QFilter[] {taskFilter, typeFilter};

        DynamicObjectCollection orgCol =
                QueryServiceHelper.query("bos_yzj_org", selectFields, filters);
        if (Utils.isListEmpty(orgCol)) {
            return new HashMap<>(0);
        }

        Map<String, Long> orgIdMap = new HashMap<>(orgCol.size());
        for (DynamicObject org : orgCol) {
            // As with live orgs, a repeated key value keeps only the last row's id.
            orgIdMap.put(org.getString(keyProName), org.getLong("id"));
        }
        return orgIdMap;
    }

    /** 打开系统参数管理页面 **/
    public static void openSysParameterPage(IFormView view, boolean isCloseView) {
        // Fixed app number and menu item id; each is put into the tip message shown when its
        // lookup fails.
        String appId = "cts";
        String menuItemId = "1646402983019152384";

        AppInfo app = AppMetadataCache.getAppInfo(appId);
        if (app == null) {
            view.showTipNotification(
                    String.format(ResManager.loadKDString(
                            "%1$s：查找基础服务应用失败。", "YzjSyncImplUtils_0",
                            SYSTEM_TYPE, new Object[0]), appId));
            return;
        }

        AppMenuInfo menu = AppMetadataCache.getAppMenuInfo(appId, menuItemId);
        if (menu == null) {
            view.showTipNotification(
                    String.format(ResManager.loadKDString(
                            "%1$s：查找系统参数菜单失败。", "YzjSyncImplUtils_1",
                            SYSTEM_TYPE, new Object[0]), menuItemId));
            return;
        }

        String appHomeNum = app.getHomeNum();
        String menuFormId = menu.getFormId();
        // Each of the three checks shows a tip and returns before the close below, so on any
        // failure the caller's view stays open.
        if (StringUtils.isBlank(appHomeNum) || StringUtils.isBlank(menuFormId)) {
            view.showTipNotification(String.format(ResManager.loadKDString(
                    "%1$s：系统参数没有配置菜单。", "YzjSyncImplUtils_2", SYSTEM_TYPE,
                    new Object[0]), menuItemId));
            return;
        }

        // The view is closed only after app, menu, home number and form id have all been found.
        if (isCloseView) {
            view.close();
        }

        String appName = app.getName().getLocaleValue();
        // These entries hand the caller's view and the menu's form, parameter type, parameters and
        // localized names to openApp, which opens the page.
        Map<String, Object> map = new HashMap<>();
        map.put("view", view);
        map.put("appname", appName);
        map.put("appmainnumber", appHomeNum);
        map.put("formnumber", menuFormId);
        map.put("parametertype", menu.getParamType());
        map.put("parameter", menu.getParams());
        map.put("menuname", menu.getName().getLocaleValue());

        OpenPageUtils.openApp(app.getNumber(), menuItemId, map, view);
    }

    /** 检查是否有任务正在执行 **/
    public static String checkTaskRunning() {
        // An empty result means the caller may go on and the running flag is now set; a non-empty
        // result is the "task running" message to show.
        String resultMsg = "";
        // A lock with a fixed name is held across the read and write of the flag, so two callers
        // cannot both see it clear and both start.
        DLock dl = DLock.create("bas/yunzhijia/sync/YzjSyncTaskAction");
        String cacheKey = YzjSyncCache.getTaskStatusKey();
        try {
            dl.lock();
            // 检查是否有执行中的任务
            boolean isTaskRunning = YzjSyncCache.isTaskRunning();
            log.info(cacheKey + "：获取云之家差异对比任务锁。是否有任务正在执行：" + isTaskRunning);
            if (isTaskRunning) {
                // 任务正在执行，请稍后再试
                resultMsg = BaseMessage.getMessage("M00034");
                // Returning inside the try still runs the finally block, so the lock is released
                // on this path as well.
                return resultMsg;
            }

            // 添加标识，存到缓存，表示有任务正在执行
            YzjSyncCache.updateTaskRunningStatus();
        } finally {
            // Unlock and close run on every exit, including when the cache calls throw.
            dl.unlock();
            dl.close();
            // This second read of the flag after release only feeds the log line.
            log.info(cacheKey + "：释放云之家差异对比任务锁。是否有任务正在执行：" + YzjSyncCache.isTaskRunning());
        }

        return resultMsg;
    }

    /**
     * 显示进度条
     * 
     * @param view
     *            IFormView，可以是IBillView,也可以是IPageView
     * @param plugin
     *            IFormPlugin回调
     **/
    public static void showProgressForm(IFormView view, IFormPlugin plugin) {
        // A null view makes this a no-op.
        if (view == null) {
            return;
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId(BOS_YZJ_SYNCPROGRESS);
        parameter.getOpenStyle().setShowType(ShowType.Modal);
        // The close callback carries the progress form id as its action id, so the plugin can tell
        // which form closed when its callback runs.
        parameter.setCloseCallBack(new CloseCallBack(plugin, BOS_YZJ_SYNCPROGRESS));
        view.showForm(parameter);
    }
}
