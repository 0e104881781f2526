/*
 * Shows the current YzjConfig on a form as label/value rows in two entry grids: credentials in
 * mcentryentity and system settings in sysentryentity. The config is read once, after a new data
 * model is created, and both grids are filled from that one object. Labels are localized strings,
 * and boolean settings are shown as localized yes or no. Extra sync rows appear only when the sync
 * mode is 2. The btn_config_edit item on tab tabap closes this form and opens the system-parameter
 * page through YzjSyncImplUtils.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.EventObject;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.form.container.Tab;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家配置页面插件
 */
public class YzjConfigFormPlugin extends AbstractFormPlugin {
    /**
     * Resource project key passed to every loadKDString call in this class.
     */
    private static final String SYSTEM_TYPE = "bos-org-formplugin";

    @Override
    public void registerListener(EventObject e) {
        super.registerListener(e);
        // 注册tab页面点击事件
        Tab sysTab = this.getControl("tabap");
        // Without this listener, clicks on the tab's items would never reach itemClick and the
        // edit button would do nothing.
        sysTab.addItemClickListener(this);
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        super.itemClick(evt);

        if ("btn_config_edit".equals(evt.getOperationKey())) {
            // Passing true closes this form, but only once the target page has been found.
            YzjSyncImplUtils.openSysParameterPage(this.getView(), true);
        }
    }

    @Override
    public void afterCreateNewData(EventObject e) {
        super.afterCreateNewData(e);
        // 加载云之家配置
        loadConfig();
    }

    private void loadConfig() {
        // One config object feeds both loaders, so both grids show the same values.
        YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
        loadMcConfig(yzjConfig);
        loadSysConfig(yzjConfig);
    }

    private void loadMcConfig(YzjConfig yzjConfig) {
        // rowIndex assumes the grid starts empty, so the n-th row created here has index n: tenant
        // id at 0, eid at 1, key at 2.
        int rowIndex = 0;
        String entryEntityName = "mcentryentity";
        String configName = "mcname";
        String configValue = "mcvalue";

        // Each row is created first and then filled by index; setting a value at an index with no
        // row behind it would miss.
        getModel().createNewEntryRow(entryEntityName);
        getModel().setValue(configName,
                ResManager.loadKDString("租户ID", "YzjConfigFormPlugin_0", SYSTEM_TYPE, new Object[0]),
                rowIndex);
        getModel().setValue(configValue, yzjConfig.getTenantId(), rowIndex);
        rowIndex++;

        getModel().createNewEntryRow(entryEntityName);
        getModel().setValue(configName,
                ResManager.loadKDString("工作圈ID", "YzjConfigFormPlugin_1", SYSTEM_TYPE,
                        new Object[0]),
                rowIndex);
        getModel().setValue(configValue, yzjConfig.getEid(), rowIndex);
        rowIndex++;

        getModel().createNewEntryRow(entryEntityName);
        getModel().setValue(configName,
                ResManager.loadKDString("密钥", "YzjConfigFormPlugin_2", SYSTEM_TYPE,
                        new Object[0]),
                rowIndex);
        getModel().setValue(configValue, yzjConfig.getKeyStr(), rowIndex);
        // The last increment has no effect, since the counter is local.
        rowIndex++;
    }

    private void loadSysConfig(YzjConfig yzjConfig) {
        // Rows here start again at 0, since this is a separate grid from the mc rows.
        int rowIndex = 0;
        String entryEntityName = "sysentryentity";
        String configName = "sysname";
        String configValue = "sysvalue";

        getModel().createNewEntryRow(entryEntityName);
        getModel().setValue(configName,
                ResManager.loadKDString("云之家地址", "YzjConfigFormPlugin_3", SYSTEM_TYPE, new Object[0]),
                rowIndex);
        getModel().setValue(configValue, yzjConfig.getUrl(), rowIndex);
        rowIndex++;

        getModel().createNewEntryRow(entryEntityName);
        getModel().setValue(configName,
                ResManager.loadKDString("启用", "YzjConfigFormPlugin_4", SYSTEM_TYPE, new Object[0]),
                rowIndex);
        // The boolean is turned into localized yes or no text before it is stored in the value
        // column.
        getModel().setValue(configValue, yzjConfig.isEnable() ? getYesMsg() : getNoMsg(), rowIndex);
        rowIndex++;

        getModel().createNewEntryRow(entryEntityName);
        getModel().setValue(configName,
                ResManager.loadKDString("同步模式", "YzjConfigFormPlugin_5", SYSTEM_TYPE, new Object[0]),
                rowIndex);
        int syncMode = yzjConfig.getSyncMode();
        // Any mode other than 2 or 3 keeps the disabled label; e.g. mode 2 shows the "sync from"
        // label and mode 3 the "sync to" label.
        String syncModeName =
                ResManager.loadKDString("禁用云之家", "YzjConfigFormPlugin_6", SYSTEM_TYPE, new Object[0]);
        if (2 == syncMode) {
            syncModeName = ResManager.loadKDString("从云之家同步组织人员", "YzjConfigFormPlugin_7",
                    SYSTEM_TYPE, new Object[0]);
        } else if (3 == syncMode) {
            syncModeName = ResManager.loadKDString("同步组织人员至云之家", "YzjConfigFormPlugin_8",
                    SYSTEM_TYPE, new Object[0]);
        }
        getModel().setValue(configValue, syncModeName, rowIndex);
        rowIndex++;

        // Only mode 2 adds five more rows at indices 3 to 7: auto-sync, auto-clear of task
        // history, number of history reports kept, org disable limit and user disable limit.
        if (2 == syncMode) {
            getModel().createNewEntryRow(entryEntityName);
            getModel().setValue(configName,
                    ResManager.loadKDString("自动更新云之家数据到当前系统",
                            "YzjConfigFormPlugin_9",
                            SYSTEM_TYPE, new Object[0]),
                    rowIndex);
            getModel().setValue(configValue, yzjConfig.isAutoSync() ? getYesMsg() : getNoMsg(),
                    rowIndex);
            rowIndex++;

            getModel().createNewEntryRow(entryEntityName);
            getModel().setValue(configName,
                    ResManager.loadKDString("自动清理云之家差异对比任务历史数据",
                            "YzjConfigFormPlugin_10",
                            SYSTEM_TYPE, new Object[0]),
                    rowIndex);
            getModel().setValue(configValue,
                    yzjConfig.isAutoClearSyncTask() ? getYesMsg() : getNoMsg(), rowIndex);
            rowIndex++;

            getModel().createNewEntryRow(entryEntityName);
            getModel().setValue(configName,
                    ResManager.loadKDString("保留云之家差异对比历史报告数量",
                            "YzjConfigFormPlugin_11",
                            SYSTEM_TYPE, new Object[0]),
                    rowIndex);
            // Numbers are set straight into the value column, unlike the booleans, which become
            // yes or no text.
            getModel().setValue(configValue, yzjConfig.getKeepSyncTaskCount(), rowIndex);
            rowIndex++;

            getModel().createNewEntryRow(entryEntityName);
            getModel().setValue(configName,
                    ResManager.loadKDString("禁用组织数量超过设定值时，手工处理。",
                            "YzjConfigFormPlugin_12",
                            SYSTEM_TYPE, new Object[0]),
                    rowIndex);
            getModel().setValue(configValue, yzjConfig.getOrgDisableLimit(), rowIndex);
            rowIndex++;

            getModel().createNewEntryRow(entryEntityName);
            getModel().setValue(configName,
                    ResManager.loadKDString("禁用人员数量超过设定值时，手工处理。",
                            "YzjConfigFormPlugin_13",
                            SYSTEM_TYPE, new Object[0]),
                    rowIndex);
            getModel().setValue(configValue, yzjConfig.getUserDisableLimit(), rowIndex);
            rowIndex++;
        }
    }

    /**
     * The label is loaded again on each call, so it follows the current locale of the request.
     */
    private String getYesMsg() {
        return ResManager.loadKDString("是", "YzjConfigFormPlugin_14", SYSTEM_TYPE, new Object[0]);
    }

    private String getNoMsg() {
        return ResManager.loadKDString("否", "YzjConfigFormPlugin_15", SYSTEM_TYPE, new Object[0]);
    }
}
