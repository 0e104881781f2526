/*
 * Runs a difference-comparison task against the external directory configured in YzjConfig, and
 * the later syncs that push its results. Each public entry first asks
 * YzjSyncImplUtils.checkTaskRunning and stops on a non-blank message. Every entry that passes that
 * check removes the cached task status in a finally block. start hands off to startAction, which
 * validates the config, clears the "latest" flag on older task rows and inserts a new
 * bos_yzj_synctask row. It then runs the org and user passes with one shared SyncContextParam,
 * writes report counts back and purges old tasks. syncAll and syncByReportId push org changes and
 * then user changes for an existing task id, then refresh its sync counts.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.util.Calendar;
import java.util.Date;
import java.util.List;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.org.OrgSyncImpl;
import kd.bos.org.yunzhijia.diff.impl.org.OrgSyncOperation;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncImpl;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncOperation;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncTask;
import kd.bos.org.yunzhijia.model.SyncTaskStatus;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.model.YzjConfig;

import org.apache.commons.lang.time.DateFormatUtils;

/**
 * 任务同步-主入口
 *
 *
 */
public class YzjSyncTaskAction {

	private static final Log log = LogFactory.getLog(YzjSyncTaskAction.class);

	/**
	 * 开始差异对比
	 * 
	 * @param yzjConfig
	 * @return
	 */
	public static String start(YzjConfig yzjConfig) {

		// A non-blank message ends the call before the try block, so a rejected call neither
		// starts progress nor removes the task status.
		String resultMsg = YzjSyncImplUtils.checkTaskRunning();
		if (StringUtils.isNotBlank(resultMsg)) {
			return resultMsg;
		}

		try {
			// 任务进度标志
			YzjSyncCache.startTaskProgress();

			// 开始执行差异对比任务
			resultMsg = startAction(yzjConfig);
			// startAction returns "" on success and a message on every failure path, so blankness
			// alone decides between finish and fail progress.
			if (StringUtils.isBlank(resultMsg)) {
				YzjSyncCache.finishTaskProgress();
			} else {
				log.info(resultMsg);
				// 更新任务失败进度
				YzjSyncCache.updateTaskFailProgress(resultMsg);
			}
		} catch (Exception e) {
			// An exception without a message is reported with the generic M00035 text; otherwise
			// M00036 is prefixed to the exception's message.
			if (e.getMessage() == null) {
				resultMsg = BaseMessage.getMessage("M00035");
			} else {
				resultMsg = BaseMessage.getMessage("M00036") + e.getMessage();
			}
			log.warn("云之家差异对比任务异常: " + resultMsg, e);
			// 更新任务失败进度
			YzjSyncCache.updateTaskFailProgress(resultMsg);
			return resultMsg;
		} finally {
			// Runs on every exit from the try, whether startAction succeeded, returned a failure
			// message or threw.
			YzjSyncCache.removeTaskStatus();
		}
		return resultMsg;
	}

	private static String startAction(YzjConfig yzjConfig) {

		log.info("开始执行云之家差异对比");

		String resultMsg = "";

		// The checks run in order: no config gives M00037, then a failed config gives its own
		// message (or M00038 when blank), then a sync mode other than 2 gives M00039. Each check
		// returns before any task row is written.
		if (yzjConfig == null) {
			resultMsg = BaseMessage.getMessage("M00037");
			return resultMsg;
		}
		if (!yzjConfig.isSuccess()) {
			resultMsg = yzjConfig.getMsg();
			if (StringUtils.isBlank(resultMsg)) {
				resultMsg = BaseMessage.getMessage("M00038");
			}
			return resultMsg;
		}
		if (2 != yzjConfig.getSyncMode()) {
			// 仅同步模式 2 允许执行差异对比
			resultMsg = BaseMessage.getMessage("M00039");
			return resultMsg;
		}
		// startModel picks the work: 0 or 1 pulls orgs and then users, 2 only checks open ids, and
		// any other value skips both and still completes the task.
		int startModel = yzjConfig.getStartModel();
		boolean isAutomatic = yzjConfig.isAutoSync();

		// 创建任务信息
		String msg = yzjConfig.getMsg();
		long taskId = 0;
		// 更新旧任务的“最新”标志为否
		updateOldTaskStatus();

		// 更新任务进度
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在创建云之家差异对比任务，请稍等。", "YzjSyncTaskAction_0",
				"bos-org-formplugin", new Object[] {}));

		// 创建同步任务基本信息，返回任务ID，此任务ID一直传递，用于后续处理
		taskId = addTask(startModel, isAutomatic, yzjConfig);
		if (!yzjConfig.isSuccess()) {
			return msg;
		}
		log.info("开始执行云之家差异对比任务。");

		// 记录同步任务到数据库，最后更新同步内容
		SyncTask task = new SyncTask();
		task.setId(taskId);

		// 差异对比主入口，先 OrgSyncImpl 然后 UserSyncImpl

		// 设置同步任务参数，所有同步操作时，参数统一
		SyncContextParam contextParam = new SyncContextParam();
		contextParam.setTaskId(taskId);
		contextParam.setYzjConfig(yzjConfig);

		if (1 == startModel || 0 == startModel) {
			// 从云之家拉取部门数据
			OrgSyncImpl orgSync = new OrgSyncImpl(contextParam);
			// On failure, updateTask stores ERROR, the note, the end time and the report counts.
			// The early return keeps the user pass from running.
			if (!orgSync.execute()) {
				msg = BaseMessage.getMessage("M00040");
				task.setStatus(SyncTaskStatus.ERROR.value());
				task.setNote(msg);
				updateTask(task);
				return msg;
			}

			// 从云之家拉取用户数据
			UserSyncImpl userSync = new UserSyncImpl(contextParam);
			if (!userSync.execute()) {
				msg = BaseMessage.getMessage("M00041");
				task.setStatus(SyncTaskStatus.ERROR.value());
				task.setNote(msg);
				updateTask(task);
				return msg;
			}
		} else if (2 == startModel) {
			UserSyncImpl userSync = new UserSyncImpl(contextParam);
			// In mode 2 no org or user pull happens; only the open-id check can fail the task.
			if (!userSync.checkOpenId()) {
				msg = BaseMessage.getMessage("M00041");
				task.setStatus(SyncTaskStatus.ERROR.value());
				task.setNote(msg);
				updateTask(task);
				return msg;
			}
		}

		// 更新任务进度
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在更新云之家差异对比任务信息，请稍等。", "YzjSyncTaskAction_1",
				"bos-org-formplugin", new Object[] {}));

		// 更新同步的数据，更新任务
		task.setStatus(isAutomatic ? SyncTaskStatus.AUTOMATIC_SYNC.value() : SyncTaskStatus.MANUAL_SYNC.value());
		updateTask(task);
		// Only automatic runs refresh synccount and unsynccount here; manual runs keep the values
		// updateTask wrote.
		if (isAutomatic) {
			// 自动任务,更新任务的SyncCount,记录同步数
			updateSyncCount(taskId);
		}

		// 更新任务进度
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在清理云之家差异对比历史报告，请稍等。", "YzjSyncTaskAction_2",
				"bos-org-formplugin", new Object[] {}));

		// 删除超过保留天数的历史任务
		YzjSyncTaskClear.execute(yzjConfig.getKeepSyncTaskCount());

		log.info("结束执行云之家差异对比");
		return resultMsg;
	}

	/**
	 * 同步所有需要同步的数据
	 */
	public static void syncAll(long taskId) {
		// Unlike start, a running task is reported by throwing, and no startTaskProgress call is
		// made.
		String resultMsg = YzjSyncImplUtils.checkTaskRunning();
		if (StringUtils.isNotBlank(resultMsg)) {
			throw new KDBizException(resultMsg);
		}
		try {
			// Only the task id is set; no config is passed to the sync operations.
			SyncContextParam contextParam = new SyncContextParam();
			contextParam.setTaskId(taskId);

			// 开始同步剩余部门
			OrgSyncOperation orgSync = new OrgSyncOperation(contextParam);
			orgSync.sync();

			// 开始同步剩余用户
			UserSyncOperation userSync = new UserSyncOperation(contextParam);
			userSync.sync();
			// Runs only after both passes return without throwing.
			updateSyncCount(taskId);
		} catch (Exception e) {
			// 更新任务失败进度、
			YzjSyncCache.updateTaskFailProgress(e.getMessage());
			throw new KDBizException(e.getMessage());
		} finally {
			YzjSyncCache.removeTaskStatus();
		}

	}

	/**
	 * 根据id 同步指定报告
	 * 
	 * @param taskId
	 * @param reportIds
	 */
	public static void syncByReportId(long taskId, List<Long> reportIds) {
		String resultMsg = YzjSyncImplUtils.checkTaskRunning();
		if (StringUtils.isNotBlank(resultMsg)) {
			throw new KDBizException(resultMsg);
		}

		try {
			SyncContextParam contextParam = new SyncContextParam();
			contextParam.setTaskId(taskId);

			// 开始同步剩余部门
			OrgSyncOperation orgSync = new OrgSyncOperation(contextParam);
			// The same report id list goes to both operations, so each one receives the ids meant
			// for the other as well.
			orgSync.syncByReportId(reportIds);

			// 开始同步剩余用户
			UserSyncOperation userSync = new UserSyncOperation(contextParam);
			userSync.syncByReportId(reportIds);
			updateSyncCount(taskId);
		} catch (Exception e) {
			// 更新任务失败进度、
			YzjSyncCache.updateTaskFailProgress(e.getMessage());
			throw new KDBizException(e.getMessage());
		} finally {
			YzjSyncCache.removeTaskStatus();
		}
	}

	/**
	 * Counts the task's reports with status "1" and treats them as synced. If there are none, the
	 * task row is left untouched. Otherwise synccount becomes that count and unsynccount becomes
	 * normalcount minus it: normalcount 10 and 4 such reports give synccount 4 and unsynccount 6.
	 */
	private static void updateSyncCount(long taskId) {
		String selectProperties = "count(1) total";
		QFilter taskFilter = new QFilter("task", "=", taskId);
		// Status is compared as the string "1", not the int.
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(1));
		QFilter[] filters = new QFilter[] { taskFilter, statusFilter };
		DynamicObjectCollection reportCol = QueryServiceHelper.query("bos_yzj_syncreport",
				selectProperties, filters);
		int updatedCount = 0;
		if (Utils.isListNotEmpty(reportCol)) {
			updatedCount = reportCol.get(0).getInt("total");
		}
		if (updatedCount == 0) {
			return;
		}
		selectProperties = "id,normalcount,synccount,unsynccount";
		QFilter idFilter = new QFilter("id", "=", taskId);
		filters = new QFilter[] { idFilter };
		DynamicObject[] taskArr = BusinessDataServiceHelper.load("bos_yzj_synctask", selectProperties,
				filters);
		if (taskArr == null || taskArr.length == 0) {
			return;
		}
		for (DynamicObject taskObj : taskArr) {
			int normalCount = taskObj.getInt("normalcount");
			taskObj.set("synccount", updatedCount);
			taskObj.set("unsynccount", normalCount - updatedCount);
		}
		SaveServiceHelper.save(taskArr);
	}

	/**
	 * 更新老任务是否为最新的任务的标识设置为否
	 */
	private static void updateOldTaskStatus() {
		log.info("开始更新旧任务的“最新”标志。");
		int oldTaskStatus = SyncTaskStatus.MANUAL_SYNC.value();
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(oldTaskStatus));
		QFilter islastFilter = new QFilter("islatest", "=", Boolean.TRUE);
		// The or is applied to statusFilter itself, so the array holds one combined condition.
		statusFilter.or(islastFilter);
		QFilter[] filters = new QFilter[] { statusFilter };

		String selectProperties = "status,islatest";
		DynamicObject[] taskArr = BusinessDataServiceHelper.load("bos_yzj_synctask", selectProperties,
				filters);
		if (taskArr == null || taskArr.length <= 0) {
			return;
		}
		for (DynamicObject task : taskArr) {
			if (task.getInt("status") == oldTaskStatus) {
				task.set("status", SyncTaskStatus.OUTMODED.value());
			}
			task.set("islatest", Boolean.FALSE);
		}
		SaveServiceHelper.save(taskArr);
		log.info("完成更新旧任务的“最新”标志。");
	}

	/**
	 * 新增任务信息
	 * 
	 * @param startModel
	 * @param isAutomatic
	 * @param yzjConfig
	 * @return
	 *
	 */
	private static long addTask(final int startModel, final boolean isAutomatic, final YzjConfig yzjConfig) {
		// The name and number are the start time to the second with a mode prefix: startModel 1
		// gives "Manual-" plus 14 digits, 2 gives "Account-", and any other value gives
		// "Automatic-".
		log.info("开始记录云之家差异对比任务信息。");
		SyncTask task = new SyncTask();
		Calendar cal = Calendar.getInstance();
		String taskName = DateFormatUtils.format(cal, "yyyyMMddHHmmss");
		if (startModel == 1) {
			taskName = "Manual-" + taskName;
		} else if (startModel == 2) {
			taskName = "Account-" + taskName;
		} else {
			taskName = "Automatic-" + taskName;
		}
		task.setNumber(taskName);
		task.setName(taskName);

		// The executor is the user of the current request context, so this needs a RequestContext
		// to be set.
		long userId = RequestContext.get().getCurrUserId();
		task.setExecutor(userId);
		task.setStartTime(cal.getTime());

		// A failed config still gets a row, stored as ERROR with the config message as its
		// description.
		if (yzjConfig.isSuccess()) {
			task.setStatus(isAutomatic ? SyncTaskStatus.AUTOMATIC_SYNC.value() : SyncTaskStatus.MANUAL_SYNC.value());
		} else {
			task.setStatus(SyncTaskStatus.ERROR.value());
			task.setNote(yzjConfig.getMsg());
		}

		return addTask(task);
	}

	/**
	 * 新增任务信息，并返回任务ID
	 * 
	 * @param task
	 * @return
	 */
	public static long addTask(final SyncTask task) {
		// A caller-supplied id is used only if it is positive and no row already has it; otherwise
		// the save assigns the id.
		DynamicObject taskObj = BusinessDataServiceHelper
				.newDynamicObject("bos_yzj_synctask");
		if (task.getId() > 0 && !QueryServiceHelper.exists("bos_yzj_synctask", task.getId())) {
			taskObj.set("id", task.getId());
		}
		taskObj.set("number", task.getNumber());
		taskObj.set("name", task.getName());
		taskObj.set("executor", task.getExecutor());
		taskObj.set("starttime", task.getStartTime());
		taskObj.set("status", task.getStatus());
		taskObj.set("islatest", Boolean.TRUE);
		taskObj.set("description", task.getNote());

		DynamicObject[] result = SaveServiceHelper.save(new DynamicObject[] { taskObj });
		// Returns the id of the first saved row, or 0 when the save gives back nothing.
		if (result != null && result.length != 0) {
			log.info("完成记录云之家差异对比任务信息。");
			return result[0].getLong("id");
		}
		log.error("记录云之家差异对比任务信息失败。");
		return 0;
	}

	/**
	 * Writes status, note, end time and the counts that countTask fills from the reports.
	 */
	private static void updateTask(SyncTask task) {
		String selectProperties = "id,status,description,endtime,total,normalcount,unsynccount,exceptioncount";
		QFilter idFilter = new QFilter("id", "=", task.getId());
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObject[] taskArr = BusinessDataServiceHelper.load("bos_yzj_synctask", selectProperties,
				filters);
		// If no row matches the id, nothing is counted or saved.
		if (taskArr == null || taskArr.length == 0) {
			return;
		}
		countTask(task);
		for (DynamicObject taskObj : taskArr) {
			taskObj.set("status", task.getStatus());
			taskObj.set("description", task.getNote());
			taskObj.set("endtime", new Date());
			taskObj.set("total", task.getTotal());
			taskObj.set("normalcount", task.getNormalCount());
			// unsynccount is set to the normal count, as if no report had been synced yet.
			taskObj.set("unsynccount", task.getNormalCount());
			taskObj.set("exceptioncount", task.getExceptionCount());
		}
		SaveServiceHelper.save(taskArr);
	}

	/**
	 * total is the number of the task's reports and exceptionCount the number with status "3";
	 * normal is the difference. For example, 12 reports with 2 at status "3" give normal 10. An
	 * empty query leaves all three counts on the SyncTask unchanged.
	 */
	private static void countTask(SyncTask task) {
		String selectProperties = "count(1) total";
		QFilter taskFilter = new QFilter("task", "=", task.getId());
		QFilter[] filters = new QFilter[] { taskFilter };
		DynamicObjectCollection reportCol = QueryServiceHelper.query("bos_yzj_syncreport",
				selectProperties, filters);
		if (Utils.isListEmpty(reportCol)) {
			return;
		}
		int total = reportCol.get(0).getInt("total");
		task.setTotal(total);

		QFilter statusFilter = new QFilter("status", "=", Integer.toString(3));
		filters = new QFilter[] { taskFilter, statusFilter };
		reportCol = QueryServiceHelper.query("bos_yzj_syncreport", selectProperties, filters);
		int exceptionCount = 0;
		if (Utils.isListNotEmpty(reportCol)) {
			exceptionCount = reportCol.get(0).getInt("total");
		}
		task.setExceptionCount(exceptionCount);
		task.setNormalCount(total - exceptionCount);
	}

}
