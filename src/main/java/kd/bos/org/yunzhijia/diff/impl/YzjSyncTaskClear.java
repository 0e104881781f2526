/*
 * Deletes sync tasks older than a number of days, together with their reports, users, org
 * structures and orgs. execute(int) collects the ids of tasks whose start time is before the
 * cutoff and hands them to execute(List), which deletes them one at a time. Each task's deletes
 * run under one transaction handle; an exception marks that handle for rollback and is swallowed,
 * so the loop carries on with the next id.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;

/**
 * 任务清理
 *
 *
 */
public class YzjSyncTaskClear {

	/**
	 * 每次删除数量
	 */
	private static final int BATCH_PER_COUNT = 1000;

	/**
	 * 删除开始时间早于 keepDays 天前的任务
	 * 
	 * @param keepDays
	 *            保留天数
	 */
	public static void execute(final int keepDays) {

		// keepDays is negated so the cutoff lies that many days back; only tasks that started
		// strictly before it are selected.
		Date date = Utils.getDate(-keepDays);
		QFilter createtimeFilter = new QFilter("starttime", "<", date);
		QFilter[] filters = new QFilter[] { createtimeFilter };
		List<Long> taskIds = new ArrayList<>();
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				YzjSyncTaskClear.class.getName() + ".execute", "bos_yzj_synctask", "id", filters, "")) {
			for (Row row : dataSet) {
				taskIds.add(row.getLong("id"));
			}
		}

		execute(taskIds);
	}

	public static void execute(List<Long> taskIds) {
		// A null or empty list deletes nothing.
		if (Utils.isListEmpty(taskIds)) {
			return;
		}
		for (long taskId : taskIds) {
			delete(taskId);
		}
	}

	/**
	 * 删除任务
	 * 
	 * @param taskId
	 *            任务ID
	 */
	public static void delete(final long taskId) {

		try (TXHandle tx = TX.required()) {
			try {
				// 删除任务
				QFilter idFilter = new QFilter("id", "=", taskId);
				QFilter[] filters = new QFilter[] { idFilter };
				DeleteServiceHelper.delete("bos_yzj_synctask", filters);

				// 删除同步报告
				QFilter taskFilter = new QFilter("task", "=", taskId);
				QFilter[] taskFilters = new QFilter[] { taskFilter };
				DeleteServiceHelper.delete("bos_yzj_syncreport", taskFilters);

				// 删除同步用户
				deleteUser(taskFilters);

				// 删除同步组织架构
				QFilter orgFilter = new QFilter("org.task", "=", taskId);
				QFilter[] orgstruFilters = new QFilter[] { orgFilter };
				DeleteServiceHelper.delete("bos_yzj_orgstructure", orgstruFilters);
				// 删除同步组织
				DeleteServiceHelper.delete("bos_yzj_org", taskFilters);
			} catch (Exception ex) {
				// The exception is not rethrown, so neither the caller nor the loop in
				// execute(List) sees the failure.
				tx.markRollback();
			}
		}

	}

	/**
	 * 分批次删除同步用户
	 * 
	 * @param taskFilters
	 *            过滤条件
	 */
	private static void deleteUser(QFilter[] taskFilters) {
		// Reads at most 1000 user ids for the task, deletes them, then calls itself until a query
		// finds none. For example, 2500 users are removed as 1000, 1000 and 500, and the fourth,
		// empty query ends the recursion.
		try (DataSet ds = QueryServiceHelper.queryDataSet(YzjSyncTaskClear.class.getName() + ".deleteUser",
				"bos_yzj_user", "id", taskFilters, "", BATCH_PER_COUNT)) {
			if (ds.hasNext()) {
				List<Long> ids = new ArrayList<>();
				for (Row row : ds) {
					ids.add(row.getLong("id"));
				}
				QFilter[] filters = new QFilter[] { new QFilter("id", "in", ids) };
				DeleteServiceHelper.delete("bos_yzj_user", filters);
				deleteUser(taskFilters);
			}
		}
	}

}
