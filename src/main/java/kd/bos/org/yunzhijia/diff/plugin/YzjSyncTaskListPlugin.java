/*
 * List page for sync tasks that starts a manual check, a check-and-sync or an openId check and
 * opens task reports. A toolbar click for any of the three is cancelled unless the parameter
 * config's sync mode is 2. In that case the user is offered the parameter page instead. After an
 * operation, a task that YzjSyncCache reports as running reopens the progress form; otherwise a
 * Yes/No confirm is shown. On Yes, confirmCallBack starts progress in the cache, opens the
 * progress form and runs runSyncTask on a pooled thread, then refreshes the list. Hyperlink and
 * double-click on a row open that task's report tab, or the progress form for a running latest
 * task.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.HashMap;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.list.BillList;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.events.ListRowClickListener;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 云之家差异同步任务列表Plugin
 *
 */
public class YzjSyncTaskListPlugin extends AbstractListPlugin implements ListRowClickListener {

    /**
     * Used both as a toolbar item key and as a confirm callback id; runSyncTask maps it to start
     * model 2.
     */
    private static final String BTN_CHECKOPENID = "btn_checkopenid";
    private static final String CHECKOPENID = "checkopenid";
    private static final String CHECK = "check";
    private static final String CHECKANDSYNC = "checkandsync";
    private static final String REMOVERUNNINGCACHE = "removerunningcache";
    private static final String BTN_INITCONFIG = "btn_initconfig";
    /**
     * Resource project name passed to every ResManager.loadKDString call here.
     */
    private static final String SYSTEM_TYPE = "bos-org-formplugin";

    @Override
    public void initialize() {
        super.initialize();
        // 注册工具栏点击事件
        addClickListeners(new String[] {"toolbarap"});
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        // 在手动检测、立即构建、openId检查时，检查同步模式，如云之家-->组织架构 需要提示并中止操作
        if ("btn_report".equals(itemKey) || "btn_sync".equals(itemKey) || BTN_CHECKOPENID.equals(itemKey)) {
            YzjConfig config = YzjConfigServiceHelper.getParameterConfig();
            // Any sync mode other than 2 cancels the click, so the operation does not run. The
            // confirm's callback id "btn_config_edit" makes confirmCallBack open the parameter
            // page.
            if (2 != config.getSyncMode()) {
                evt.setCancel(true);
                ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_config_edit", this);
                // Relabels the Cancel and Yes buttons, keyed by each MessageBoxResult's int value.
                Map<Integer, String> btnNameMaps = new HashMap<Integer, String>(2);
                btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager
                    .loadKDString("取消", "YzjSyncTaskListPlugin_0", SYSTEM_TYPE, new Object[0]));
                btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager
                    .loadKDString("去修改参数", "YzjSyncTaskListPlugin_1", SYSTEM_TYPE, new Object[0]));
                this.getView().showConfirm(BaseMessage.getMessage("M00055"), "", MessageBoxOptions.OKCancel, ConfirmTypes.Save,
                    confirmCallBacks, btnNameMaps);
            }
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        // 列表工具栏事件
    }

    @Override
    public void afterDoOperation(AfterDoOperationEventArgs args) {
        String operateKey = args.getOperateKey();
        // 正在执行任务时，禁止界面操作
        boolean checkTaskRunning = CHECK.equals(operateKey) || CHECKANDSYNC.equals(operateKey)
            || CHECKOPENID.equals(operateKey);
        // The running flag lives in the shared YzjSyncCache. While it is set, the progress form is
        // shown again instead of offering another start.
        if (checkTaskRunning && YzjSyncCache.isTaskRunning()) {
            YzjSyncImplUtils.showProgressForm(this.getView(), this);
            return;
        }

        // Removes the cached task status and progress that the running check and the progress form
        // read.
        if (REMOVERUNNINGCACHE.equals(operateKey)) {
            YzjSyncCache.removeTaskStatus();
            YzjSyncCache.removeTaskProgress();
            this.getView().showSuccessNotification(BaseMessage.getMessage("M00052"));
        }
        // 开始检测
        else if (CHECKOPENID.equals(operateKey)) {
            String confirmMsg = OrgMessage.getMessage("M00234");
            // The callback id chosen in each branch ("btn_report", "btn_sync" or BTN_CHECKOPENID)
            // is what confirmCallBack passes on to runSyncTask.
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener(BTN_CHECKOPENID, this);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
        } else if (CHECK.equals(operateKey)) {
            String confirmMsg = BaseMessage.getMessage("M00056");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_report", this);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
        }
        // 开始同步
        else if (CHECKANDSYNC.equals(operateKey)) {
            String confirmMsg = BaseMessage.getMessage("M00057");
            ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_sync", this);
            this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
        }
        // 同步检查记录
        else if ("btn_search".equals(operateKey)) {
            showSearchForm();
        }
        // 初始化设置
        else if (BTN_INITCONFIG.equals(operateKey)) {
            showConfigForm();
        }
    }

    private void showConfigForm() {
        YzjSyncImplUtils.openSysParameterPage(this.getView(), false);
    }

    private void showSearchForm() {
        // 差异同步报告单据标识
        String formId = "bos_yzj_syncreport";
        ListShowParameter para = new ListShowParameter();
        // The tab key becomes "bos_yzj_syncreport|btn_search", which isOpenedTab appends to this
        // page's id, so repeated clicks reuse one tab.
        String key = formId + "|" + "btn_search";
        if (isOpenedTab(para, key)) {
            return;
        }

        para.setBillFormId(formId);
        para.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        // The bill form id alone is not a list form; the list form id is looked up from cached
        // form metadata.
        FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
        // 获取单据标识的列表标识
        para.setFormId(formConfig.getListFormId());
        para.setShowTitle(false);
        para.setHasRight(true);
        para.setCaption(ResManager.loadKDString("云之家差异对比历史报告", "YzjSyncTaskListPlugin_2", SYSTEM_TYPE, new Object[0]));
        this.getView().showForm(para);
    }

    /**
     * Builds the child page id pageId + "|" + key, for example "P1|42". It stores the id on para
     * before the lookup so that a later showForm uses the same id. If a view with that id exists,
     * it is activated and true is returned, and the caller skips showForm.
     */
    private boolean isOpenedTab(ListShowParameter para, Object key) {
        // 先检测页签是否已打开，已打开则激活该页签
        String pageId = this.getView().getPageId();
        String newPageId = pageId + "|" + key;
        para.setPageId(newPageId);
        IFormView iformView = this.getView().getView(newPageId);
        if (iformView != null) {
            iformView.activate();
            this.getView().sendFormAction(iformView);
            return true;
        }
        return false;
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent event) {
        // No, Cancel or any other non-Yes result does nothing.
        if (event.getResult() != MessageBoxResult.Yes) {
            return;
        }
        // 开始任务
        String callBackId = event.getCallBackId();

        // 去更新云之家参数
        if ("btn_config_edit".equals(callBackId)) {
            // Reached from the sync-mode prompt in beforeItemClick; no task is started.
            YzjSyncImplUtils.openSysParameterPage(this.getView(), false);
            return;
        }

        // Progress is started in the cache before the progress form opens and before the worker
        // begins.
        YzjSyncCache.startTaskProgress();
        YzjSyncImplUtils.showProgressForm(this.getView(), this);

        // The task name carries the callback id, for example
        // "YzjSyncTask_Manual_Compare_btn_sync". The request context goes with the Runnable, which
        // refreshes the list once runSyncTask returns.
        ThreadPools.executeOnceIncludeRequestContext("YzjSyncTask_Manual_Compare_" + callBackId, new Runnable() {
            public void run() {
                YzjSyncTaskListPlugin.this.runSyncTask(callBackId);
                YzjSyncTaskListPlugin.this.refreshBillList();
            }
        });
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        // The progress form was opened with this plugin as its callback. Closing it refreshes the
        // list so that new or updated task rows show.
        if (YzjSyncImplUtils.BOS_YZJ_SYNCPROGRESS.equals(evt.getActionId())) {
            refreshBillList();
        }
    }

    private void refreshBillList() {
        BillList billList = this.getControl("billlistap");
        billList.refresh();
    }

    /**
     * Reads the config with getConfig and sets the start model and auto-sync per callback id:
     * btn_report gives 1/false, btn_sync gives 1/true, and BTN_CHECKOPENID gives 2/false. Any
     * other id starts nothing and leaves result empty. A non-blank string returned by start is
     * shown as an error notification.
     */
    private void runSyncTask(String callBackId) {
        String result = "";
        YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
        if ("btn_report".equals(callBackId)) {
            // 立即检测
            yzjConfig.setStartModel(1);
            yzjConfig.setAutoSync(false);
            result = YzjSyncTaskAction.start(yzjConfig);
        } else if ("btn_sync".equals(callBackId)) {
            // 检测后同步
            yzjConfig.setStartModel(1);
            yzjConfig.setAutoSync(true);
            result = YzjSyncTaskAction.start(yzjConfig);
        } else if (BTN_CHECKOPENID.equals(callBackId)) {
            // 检测openid
            yzjConfig.setStartModel(2);
            yzjConfig.setAutoSync(false);
            result = YzjSyncTaskAction.start(yzjConfig);
        }
        if (StringUtils.isNotBlank(result)) {
            this.getView().showErrorNotification(result);
        }
    }

    @Override
    public void billListHyperLinkClick(HyperLinkClickArgs evt) {
        // 点击了列表中的超链接列
        evt.setCancel(true);
        this.showReportForm();
    }

    @Override
    public void listRowDoubleClick(ListRowClickEvent evt) {
        // 双击了列表单元格
        evt.setCancel(true);
        this.showReportForm();
    }

    private void showReportForm() {
        BillList billList = this.getControl("billlistap");
        ListSelectedRow currentSelectedRow = billList.getCurrentSelectedRowInfo();
        // With no current row there is nothing to open.
        if (currentSelectedRow == null) {
            return;
        }
        Object pk = currentSelectedRow.getPrimaryKeyValue();
        ListShowParameter formShowParameter = new ListShowParameter();
        // The row's primary key is the tab key, so each task has at most one report tab under this
        // page.
        if (this.isOpenedTab(formShowParameter, pk.toString())) {
            return;
        }

        // Only these four fields are loaded, from the cache, to fill the report's custom
        // parameters.
        String selectFields = "id,name,islatest,unsynccount";
        DynamicObject taskObj =
            BusinessDataServiceHelper.loadSingleFromCache(pk, "bos_yzj_synctask", selectFields);
        if (taskObj != null) {
            boolean isLatest = taskObj.getBoolean("islatest");
            // For the latest task, a running job sends the user to the progress form instead of a
            // report. Older tasks get the history caption.
            if (isLatest) {
                if (YzjSyncCache.isTaskRunning()) {
                    YzjSyncImplUtils.showProgressForm(this.getView(), this);
                    return;
                }
            } else {
                formShowParameter.setCaption(ResManager.loadKDString("云之家差异对比历史报告", "YzjSyncTaskListPlugin_2",
                    SYSTEM_TYPE, new Object[0]));
            }
            int unSyncCount = taskObj.getInt("unsynccount");
            String name = taskObj.getString("name");
            formShowParameter.setCustomParam("task", pk);
            formShowParameter.setCustomParam("islatest", isLatest);
            formShowParameter.setCustomParam("unsynccount", unSyncCount);
            formShowParameter.setCustomParam("name", name);
        }
        // If the task record is not found, the report still opens, just without the custom
        // parameters.
        formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        formShowParameter.setBillFormId("bos_yzj_syncreport");
        this.getView().showForm(formShowParameter);
    }
}
