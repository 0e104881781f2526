/*
 * Drives a list of sync report records (bos_yzj_syncreport). When opened with a "task" custom
 * parameter, the list is narrowed to that one task: it hides buttons, hides the task column and
 * filters rows by that task. The btn_sync button syncs the selected rows and btn_all syncs the
 * whole task. Each passes through beforeItemClick validation, itemClick checks and a Yes/No
 * confirm. confirmCallBack then marks shared progress in YzjSyncCache, shows a progress form and
 * runs the sync on a pool thread, and closing that form refreshes the list. btn_org opens the
 * task's org reference list, and a hyperlink or double-click opens a compare form for one report.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.EventObject;
import java.util.List;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.exception.KDBizException;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.threads.ThreadPools;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 组织数据同步至云之家-日志列表
 *
 */
public class YzjSyncReportListPlugin extends AbstractListPlugin {

	/**
	 * 初始化事件
	 */
	@Override
	public void initialize() {
		super.initialize();
		// Registers the toolbar so beforeItemClick and itemClick receive its button keys; without
		// it none of the btn_ handlers below would run.
		this.addClickListeners("toolbarap");
	}

    @Override
    public void afterCreateNewData(EventObject e) {
    	FormShowParameter formShowParameter = this.getView().getFormShowParameter();
    	
    	Object paramTaskId = formShowParameter.getCustomParam("task");
    	// Without a task parameter the list spans tasks, so all three task-bound buttons are
    	// hidden, since each later reads the single "task" parameter.
    	if(StringUtils.isBlank(paramTaskId)) {
    		this.getView().setVisible(false, new String[] {"btn_sync", "btn_all", "btn_org"});
    	} else {
    		Boolean isLatest = (Boolean) formShowParameter.getCustomParam("islatest");
    		// Sync buttons stay only for a task flagged latest; a missing islatest parameter
    		// counts as not latest.
    		if(isLatest == null || !isLatest) {
    			this.getView().setVisible(false, new String[] {"btn_sync", "btn_all"});
    		}
    		String name = (String) formShowParameter.getCustomParam("name");
    		// A task name starting with "Account-" hides only btn_org; the sync buttons follow the
    		// islatest rule above.
    		if(StringUtils.isNotBlank(name) && name.startsWith("Account-")) {
    			this.getView().setVisible(false, new String[] {"btn_org"});
    		}
    	}
    	
    }

    @Override
    public void beforeCreateListColumns(BeforeCreateListColumnsArgs args){
        super.beforeCreateListColumns(args);
    	Object paramTaskId = this.getView().getFormShowParameter().getCustomParam("task");
    	// With a task parameter every row belongs to the same task, so the task name column is
    	// hidden when the column exists.
    	if(StringUtils.isNotBlank(paramTaskId)) {
    		IListColumn taskColumn = args.getListColumn("task.name");
    	    if(taskColumn != null) {
    	    	taskColumn.setVisible(0);
    	    }
    	}
    }
    
    @Override
    public void setFilter(SetFilterEvent e) {
    	List<QFilter> filters = e.getQFilters();
    	// Adds task.id = parameter to the platform's filter list before super runs, so only that
    	// task's reports load; a null list is left untouched.
    	if(filters != null) {
    		Object paramTaskId = this.getView().getFormShowParameter().getCustomParam("task");
    		if(StringUtils.isNotBlank(paramTaskId)) {
    			QFilter taskFilter = new QFilter("task.id", "=", paramTaskId);
    			filters.add(taskFilter);
    	    }
    	}
    	super.setFilter(e);
    }
    
    /**
     * btn_sync 按钮前事件
     */
    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
    	String itemKey = evt.getItemKey();
    	// Cancels btn_sync when nothing is selected, or when none of the selected reports has
    	// status "0"; one matching row is enough. For example, three selected rows with one at
    	// status "0" pass.
    	if ("btn_sync".equals(itemKey)) {
    		BillList billList = this.getControl("billlistap");
			ListSelectedRowCollection selectedRows = billList.getSelectedRows();
			if(Utils.isListEmpty(selectedRows)) {
				this.getView().showTipNotification(BaseMessage.getMessage("M00020"));
				evt.setCancel(true);
				return;
			} else {
				List<Object> reportIds = new ArrayList<>(selectedRows.size());
				for (ListSelectedRow row : selectedRows) {
					reportIds.add(row.getPrimaryKeyValue());
				}
				QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
				QFilter idFilter = new QFilter("id", "in", reportIds);
				QFilter[] filters = new QFilter[] {statusFilter, idFilter};
				if(!QueryServiceHelper.exists("bos_yzj_syncreport", filters)) {
					this.getView().showTipNotification(BaseMessage.getMessage("M00063"));
					evt.setCancel(true);
					return;
				}
			}
    	}
    }
    
	/**
	 * itemClick事件 处理 同步选中、全部同步 及 查看组织 按钮
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
        String itemKey = evt.getItemKey();
        
        // Both sync buttons first check the shared running flag; while a sync runs, the progress
        // form is reopened instead of starting a second one.
        boolean checkTaskRunning = "btn_sync".equals(itemKey) || "btn_all".equals(itemKey);
        if(checkTaskRunning && YzjSyncCache.isTaskRunning()) {
			YzjSyncImplUtils.showProgressForm(this.getView(), this);
			return;
        }
        if ("btn_sync".equals(itemKey)) {
			// btn_sync only asks for confirmation; the sync itself starts in confirmCallBack under
			// callback id "btn_sync".
			final String confirmMsg = BaseMessage.getMessage("M00043");
			final ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("btn_sync", this);
			this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
        } else if ("btn_all".equals(itemKey)) {
        	// btn_all is visible only when the task parameter is set (see afterCreateNewData), so
        	// the parameter is unboxed straight to long.
        	long taskId = (long) this.getView().getFormShowParameter().getCustomParam("task");
        	
        	QFilter idFilter = new QFilter("id", "=", taskId);
    		QFilter[] qFilters = new QFilter[] {idFilter};
    		String selectFields = String.join(",", "id", "islatest", "starttime");
    		DynamicObjectCollection taskCol = QueryServiceHelper.query("bos_yzj_synctask", selectFields, qFilters);
    		if(Utils.isListEmpty(taskCol)) {
    			this.getView().showTipNotification(BaseMessage.getMessage("M00045"));
    			return;
    		}
    		DynamicObject taskObj = taskCol.get(0);
    		
    		boolean isLatest = taskObj.getBoolean("islatest");
    		// islatest is re-read from the database; if it has become false since the list opened,
    		// both sync buttons are disabled and nothing runs.
    		if(!isLatest) {
    			this.getView().setEnable(false, new String[] {"btn_sync", "btn_all"});
    			this.getView().showTipNotification(BaseMessage.getMessage("M00046"));
    			return;
    		}
    		
    		// cal holds now minus one hour. If the task started at 10:00 and it is now 11:30, cal
    		// is 10:30, which is after 10:00, so the M00047 confirm is shown and the limit check
    		// is skipped.
    		Calendar cal = Calendar.getInstance();
			cal.add(Calendar.HOUR_OF_DAY, -1);
			
			ConfirmCallBackListener confirmCallBacks;
			String confirmMsg;
    		if(cal.getTime().after(taskObj.getDate("starttime"))) {
				confirmMsg = BaseMessage.getMessage("M00047");
				confirmCallBacks = new ConfirmCallBackListener("btn_all", this);
				this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
    		} else if(!isAutoSyncCountOverLimit(taskId)) {
    			confirmMsg = BaseMessage.getMessage("M00044");
    			confirmCallBacks = new ConfirmCallBackListener("btn_all", this);
    			this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
    		}
		} else if("btn_org".equals(itemKey)) {
			ListShowParameter formShowParameter = new ListShowParameter();
			formShowParameter.setFormId("bos_yzj_orgrefer");
			formShowParameter.setBillFormId("bos_yzj_user");
			// Opens the org reference list in a new main tab with the task id passed both as a
			// parameter and as a list filter on "task".
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			
			Object taskId = this.getView().getFormShowParameter().getCustomParam("task");
			formShowParameter.setCustomParam("task", taskId);
			QFilter taskFilter = new QFilter("task", "=", taskId);
			formShowParameter.getListFilterParameter().getQFilters().add(taskFilter);
			this.getView().showForm(formShowParameter);
		}
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		// Only a Yes on a btn_sync or btn_all confirm starts work; dialogs with other callback ids
		// are ignored here.
		if (event.getResult() != MessageBoxResult.Yes) {
			return;
		}
		final String callBackId = event.getCallBackId();
		if (!("btn_sync".equals(callBackId) || "btn_all".equals(callBackId))) {
			return;
		}
		// The task id is read on the request thread, before the worker starts, and captured for
		// the Runnable.
		final long taskId = (long) this.getView().getFormShowParameter().getCustomParam("task");
		try {
			// Progress is started and the progress form shown before the job is queued. The job
			// name carries the callback id, and the request context goes with it to the pool
			// thread.
			YzjSyncCache.startTaskProgress();
			YzjSyncImplUtils.showProgressForm(this.getView(), this);
			ThreadPools.executeOnceIncludeRequestContext("YzjSyncTask_Manual_Update_" + callBackId, new Runnable() {
				
				@Override
				public void run() {
					// If runSyncTask throws, finishTaskProgress and removeTaskStatus are skipped.
					// Once YzjSyncTaskAction.syncAll or syncByReportId has taken the running flag,
					// it stores the failure itself and clears the flag in its finally.
					runSyncTask(taskId, callBackId);
					YzjSyncCache.finishTaskProgress();
					YzjSyncCache.removeTaskStatus();
				}
			});
		} catch (Exception e) {
			// If queuing fails, the running status is cleared, the message is stored as failed
			// progress, and the error is rethrown as KDBizException.
			YzjSyncCache.removeTaskStatus();
			String errorMsg = e.getMessage();
			YzjSyncCache.updateTaskFailProgress(errorMsg);
			throw new KDBizException(errorMsg);
		}
	}
	
	@Override
	public void closedCallBack(ClosedCallBackEvent evt) {
		// Only the closing of the progress form triggers a refresh, so the list shows statuses
		// written by the sync.
		if(YzjSyncImplUtils.BOS_YZJ_SYNCPROGRESS.equals(evt.getActionId())) {
			refreshBillList();
		}
	}
	
	private void refreshBillList() {
		BillList billList =  this.getControl("billlistap");
		billList.refresh();
	}
	
	/**
	 * Dispatches on the confirmed callback id; any other id does nothing.
	 */
	private void runSyncTask(long taskId, String callBackId) {
		if ("btn_sync".equals(callBackId)) {
			syncSelected(taskId);
		} else if ("btn_all".equals(callBackId)) {
			syncAll(taskId);
		}
	}
	
	/**
	 * 判断任务中组织封存或人员禁用的数量是否达到配置的上限, 达到时弹出确认提示
	 */
	private boolean isAutoSyncCountOverLimit(long taskId) {
		
		// Counts this task's reports with status "0" that carry a given entry operation: "freeze"
		// for org reports, then "disable" for user reports.
		YzjConfig yzjConfig = YzjConfigServiceHelper.getParameterConfig();
		
		QFilter taskFilter = new QFilter("task", "=", taskId);
		
		QFilter typeFilter = new QFilter("datatype", "=", "org");
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
		QFilter operFilter = new QFilter("entryentity.operation", "=", "freeze");
		QFilter[] filters = new QFilter[] {taskFilter, typeFilter, statusFilter, operFilter};
		
		String selectFields = "count(1) synccount";
		DynamicObject countObj = QueryServiceHelper.queryOne("bos_yzj_syncreport", selectFields, filters);
		boolean isOrgOverLimit = false;
		// A limit is reached when the count equals or exceeds it: with an org limit of 10, ten
		// matching reports trigger it and nine do not. A null row leaves the flag false.
		if(countObj != null && yzjConfig.getOrgDisableLimit() <= countObj.getInt("synccount")) {
			isOrgOverLimit = true;
		}
		
		// taskFilter and statusFilter are reused; only the data type and the operation change for
		// the user count.
		typeFilter = new QFilter("datatype", "=", "user");
		operFilter = new QFilter("entryentity.operation", "=", "disable");
		filters = new QFilter[] {taskFilter, typeFilter, statusFilter, operFilter};
		countObj = QueryServiceHelper.queryOne("bos_yzj_syncreport", selectFields, filters);
		boolean isUserOverLimit = false;
		if(countObj != null && yzjConfig.getUserDisableLimit() <= countObj.getInt("synccount")) {
			isUserOverLimit = true;
		}
		
		ConfirmCallBackListener confirmCallBacks;
		String confirmMsg;
		// Picks one of three messages depending on which limits were reached. Each confirm still
		// routes to "btn_all", so the user can proceed after the warning.
		if(isOrgOverLimit && isUserOverLimit) {
			confirmMsg = BaseMessage.getMessage("M00049");
			confirmCallBacks = new ConfirmCallBackListener("btn_all", this);
			this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
			return true;
		} else if(isOrgOverLimit) {
			confirmMsg = BaseMessage.getMessage("M00050");
			confirmCallBacks = new ConfirmCallBackListener("btn_all", this);
			this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
			return true;
		} else if(isUserOverLimit) {
			confirmMsg = BaseMessage.getMessage("M00051");
			confirmCallBacks = new ConfirmCallBackListener("btn_all", this);
			this.getView().showConfirm(confirmMsg, MessageBoxOptions.YesNo, confirmCallBacks);
			return true;
		}
		return false;
	}
	
	/**
	 * 单据全部同步到云之家
	 */
	private void syncAll(long taskId) {
		// Runs on the pool thread from confirmCallBack; if syncAll throws, the success notice and
		// refresh are skipped.
		final BillList billList = this.getControl("billlistap");
		YzjSyncTaskAction.syncAll(taskId);
		this.getView().showSuccessNotification(BaseMessage.getMessage("M00052"));
		billList.refresh();
	}

	/**
	 * 选中数据同步到云之家
	 */
	private void syncSelected(long taskId) {
		final BillList billList = this.getControl("billlistap");
		// The selection is read when the worker runs, from the list control on this view.
		final ListSelectedRowCollection rows = billList.getSelectedRows();

		final List<Long> reportIds = new ArrayList<>(rows.size());

		for (ListSelectedRow row : rows) {
			// Primary keys are converted through toString to Long for the report id list.
			reportIds.add(Long.valueOf(row.getPrimaryKeyValue().toString()));
		}

		// If any selected report is a user report with status "3", nothing is synced and M00054 is
		// shown; the whole selection is rejected, not only that row.
		if (isIncludeException(reportIds)) {
			this.getView().showTipNotification(BaseMessage.getMessage("M00054"));
			return;
		}

		YzjSyncTaskAction.syncByReportId(taskId, reportIds);
		
		this.getView().showSuccessNotification(BaseMessage.getMessage("M00052"));
		billList.refresh();
	}
	
	private boolean isIncludeException(List<Long> reportIds) {
		QFilter idFilter = new QFilter("id","in",reportIds);
		QFilter typeFilter =  new QFilter("datatype","=","user");
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(3));
		QFilter[] filters = new QFilter[] {idFilter,typeFilter,statusFilter};
		return QueryServiceHelper.exists("bos_yzj_syncreport", filters);
	}
	
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs evt) {
		// Suppresses the default hyperlink action so the compare form opens instead.
		evt.setCancel(true);
		int rowIndex = evt.getHyperLinkClickEvent().getRowIndex();
		showForm(rowIndex);
	}
	
	/**
	 * 列表 双击行 事件 处理
	 */
	@Override
	public void listRowDoubleClick(ListRowClickEvent evt) {
		// The default double-click action is cancelled; the same compare form as the hyperlink
		// opens.
		evt.setCancel(true);
		showForm(evt.getRow());
	}
	
	private void showForm(int rowIndex) {
		final BillList billList = this.getControl("billlistap");
		ListSelectedRowCollection col = billList.getSelectedRows();
		// A form opens only when the clicked row is also selected: rowIndex is matched against
		// each selected row's row key, and with no selection nothing opens.
		if(Utils.isListEmpty(col)) {
			return;
		}
		for (ListSelectedRow listRow : col) {
			if(rowIndex != listRow.getRowKey()) {
				continue;
			}

			String reportId = listRow.getPrimaryKeyValue().toString();
			String pageId = this.getView().getPageId();
			String newPageId = pageId + "|" + reportId;// 以列表pageId+reportId作为详情页面的PageId, 已打开时直接激活

			FormShowParameter formShowParameter = new FormShowParameter();
			formShowParameter.setFormId("bos_yzj_datacompare");
			formShowParameter.setPageId(newPageId);

			// If the derived page is already open, it is activated and its action sent, so each
			// report gets one detail tab per list page.
			IFormView iformView = this.getView().getView(newPageId);
			if (iformView != null) {
				iformView.activate();
				getView().sendFormAction(iformView);
				return;
			}
			formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// The compare form receives the report's primary key as its "id" parameter.
			formShowParameter.setCustomParam("id", listRow.getPrimaryKeyValue());
			this.getView().showForm(formShowParameter);
			// Stops after the first selected row whose key matches, so at most one form opens per
			// click.
			break;
		}
	}
}
