/*
 * Turns SyncReport models into bos_yzj_syncreport objects, each with one entryentity row per
 * SyncReportEntry, and writes them all with a single save. The single-report overload wraps its
 * argument in a list. A null report, an empty list or a list of only nulls saves nothing.
 */
package kd.bos.org.yunzhijia.diff.impl;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 保存差异报告到bos_yzj_syncreport实体中
 */
public class YzjSyncReport {

	/**
	 * 保存一条差异报告
	 *
	 * @param report 差异报告，为空时不保存
	 */
	public static void add(SyncReport report) {
		if (report != null) {
			// The report is wrapped in a one-element list so both overloads share the same
			// conversion and save path.
			add(Collections.singletonList(report));
		}
	}

	/**
	 * 保存差异报告
	 *
	 * @param reportList 差异报告
	 */
	public static void add(List<SyncReport> reportList) {
		if (reportList == null || reportList.isEmpty()) {
			return;
		}
		List<DynamicObject> reportObjList = new ArrayList<>(reportList.size());
		for (SyncReport report : reportList) {
			// A null item is skipped, so it does not stop the other reports from being saved.
			if (report == null) {
				continue;
			}
			DynamicObject reportObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_syncreport");
			reportObj.set("task", report.getTaskId());
			reportObj.set("datatype", report.getDataType());
			reportObj.set("syncobject", report.getSyncObject());
			reportObj.set("yzjdataid", report.getYzjDataId());
			reportObj.set("erpdataid", report.getErpDataId());
			// The status combo is stored as text: 0 pending, 1 synced, 3 error, 4 ignored.
			reportObj.set("status", String.valueOf(report.getStatus()));
			// Modifier and modify time arrive as text (user id, epoch milliseconds); blank leaves
			// them empty.
			if (StringUtils.isNotBlank(report.getModifier())) {
				// Text that is not a number makes parseLong throw, and the exception ends the call
				// before anything is saved.
				reportObj.set("modifier", Long.parseLong(report.getModifier().trim()));
			}
			if (StringUtils.isNotBlank(report.getModifyTime())) {
				reportObj.set("modifytime", new Date(Long.parseLong(report.getModifyTime().trim())));
			}

			DynamicObjectCollection entryCol = reportObj.getDynamicObjectCollection("entryentity");
			// New entry rows are built from the collection's own type so that they match the
			// entryentity schema.
			DynamicObjectType entryType = entryCol.getDynamicObjectType();
			for (SyncReportEntry reportEntry : report.getEntryList()) {
				DynamicObject entryObj = new DynamicObject(entryType);
				entryObj.set("operation", reportEntry.getOperation());
				entryObj.set("property", reportEntry.getProperty());
				entryObj.set("yzjvalue", reportEntry.getYzjValue());
				entryObj.set("erpvalue", reportEntry.getErpValue());
				entryObj.set("description", reportEntry.getNote());
				entryCol.add(entryObj);
			}
			reportObjList.add(reportObj);
		}
		// Reached when every item was null, so save is never called with an empty array.
		if (reportObjList.isEmpty()) {
			return;
		}
		// All reports go through one save call.
		SaveServiceHelper.save(reportObjList.toArray(new DynamicObject[reportObjList.size()]));
	}
}
