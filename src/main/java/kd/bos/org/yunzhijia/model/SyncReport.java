/*
 * Plain mutable record of one difference report row in bos_yzj_syncreport. It ties a Yunzhijia
 * data id and a system data id to a task, a data type key and a numeric status, and holds its
 * detail entries in a list that callers add to through getEntryList.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.List;

/**
 * 差异报告（bos_yzj_syncreport）
 */
public class SyncReport {

	/**
	 * This is a primitive long, so it reads 0 until setTaskId is called.
	 */
	private long taskId;

	/**
	 * 状态：0 待同步，1 已同步，3 异常，4 忽略
	 */
	private int status;

	/**
	 * 数据类型，取值为DifferenceType.getKey()
	 */
	private String dataType;

	private String syncObject;

	/**
	 * Both data ids are held as text: the Yunzhijia id matches the String keys of
	 * SyncOutterObject, while a system id taken from SyncInnerObject's Long keys must be turned
	 * into text first.
	 */
	private String yzjDataId;

	private String erpDataId;

	/**
	 * 修改人Id
	 */
	private String modifier;

	/**
	 * 修改时间（毫秒数）
	 */
	private String modifyTime;

	/**
	 * The list is final and created here, so getEntryList never returns null and every caller adds
	 * to the same list.
	 */
	private final List<SyncReportEntry> entryList = new ArrayList<>();

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public String getDataType() {
		return dataType;
	}

	public void setDataType(String dataType) {
		this.dataType = dataType;
	}

	public String getSyncObject() {
		return syncObject;
	}

	public void setSyncObject(String syncObject) {
		this.syncObject = syncObject;
	}

	public String getYzjDataId() {
		return yzjDataId;
	}

	public void setYzjDataId(String yzjDataId) {
		this.yzjDataId = yzjDataId;
	}

	public String getErpDataId() {
		return erpDataId;
	}

	public void setErpDataId(String erpDataId) {
		this.erpDataId = erpDataId;
	}

	public String getModifier() {
		return modifier;
	}

	public void setModifier(String modifier) {
		this.modifier = modifier;
	}

	public String getModifyTime() {
		return modifyTime;
	}

	public void setModifyTime(String modifyTime) {
		this.modifyTime = modifyTime;
	}

	public List<SyncReportEntry> getEntryList() {
		return entryList;
	}
}
