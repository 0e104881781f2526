/*
 * One detail line of a difference report: the operation code, the property compared, its values on
 * the Yunzhijia and system sides as text, and a note. All fields are set by callers and stay null
 * until set.
 */
package kd.bos.org.yunzhijia.model;

/**
 * 差异报告分录
 */
public class SyncReportEntry {

	/**
	 * 操作：add、edit、move、freeze、unfreeze、delete、enable、disable、manual
	 */
	private String operation;

	private String property;

	private String yzjValue;

	private String erpValue;

	/**
	 * 说明
	 */
	private String note;

	public String getOperation() {
		return operation;
	}

	public void setOperation(String operation) {
		this.operation = operation;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getYzjValue() {
		return yzjValue;
	}

	public void setYzjValue(String yzjValue) {
		this.yzjValue = yzjValue;
	}

	public String getErpValue() {
		return erpValue;
	}

	public void setErpValue(String erpValue) {
		this.erpValue = erpValue;
	}

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
