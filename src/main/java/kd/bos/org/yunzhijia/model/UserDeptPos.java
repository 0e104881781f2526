/*
 * Mutable carrier for one job position of a user. It records the user, the Yunzhijia department
 * and, when one exists, the matching system org, whether the user heads that department or holds
 * the position as a part job, the job title and the superiors. It also carries the operation,
 * property and note of any difference found. Two constructors fill the Yunzhijia-side fields, and
 * the longer one also sets the system user id, org id and org name.
 */
package kd.bos.org.yunzhijia.model;

import java.util.List;
import java.util.Map;

/**
 * 人员任职信息（部门、职位、负责人、主兼职、上级）
 */
public class UserDeptPos {

	/**
	 * 人员Id（系统人员）
	 */
	private long userId;

	/**
	 * 人员姓名
	 */
	private String name;

	private String openId;

	/**
	 * 云之家部门Id
	 */
	private String yzjOrgId;

	/**
	 * 系统组织Id，没有对应组织时为空
	 */
	private Long erpOrgId;

	private String orgName;

	/**
	 * 是否负责人
	 */
	private boolean inCharge;

	/**
	 * 是否兼职
	 */
	private boolean partJob;

	/**
	 * 职位
	 */
	private String jobTitle;

	/**
	 * 上级（openId与姓名）
	 */
	private List<Map<String, String>> superiorList;

	/**
	 * 差异操作
	 */
	private String operation;

	/**
	 * 差异属性
	 */
	private String property;

	/**
	 * 差异说明
	 */
	private String note;

	/**
	 * Leaves every field at its default: erpOrgId and all reference fields are null, both booleans
	 * are false and userId is 0.
	 */
	public UserDeptPos() {
	}

	/**
	 * Yunzhijia-side constructor: userId stays 0 and erpOrgId stays null, which is the state that
	 * means no system org matches.
	 */
	public UserDeptPos(String name, String openId, String yzjOrgId, boolean inCharge, boolean partJob,
			String jobTitle) {
		this.name = name;
		this.openId = openId;
		this.yzjOrgId = yzjOrgId;
		this.inCharge = inCharge;
		this.partJob = partJob;
		this.jobTitle = jobTitle;
	}

	/**
	 * erpOrgId arrives as a primitive long and is boxed, so a position built this way always has a
	 * non-null system org id. Use the shorter constructor to leave it null.
	 */
	public UserDeptPos(long userId, String name, String openId, String yzjOrgId, long erpOrgId, String orgName,
			boolean inCharge, boolean partJob, String jobTitle) {
		// The shared fields are set through the shorter constructor first, and then the
		// system-side fields.
		this(name, openId, yzjOrgId, inCharge, partJob, jobTitle);
		this.userId = userId;
		this.erpOrgId = erpOrgId;
		this.orgName = orgName;
	}

	public String getYzjOrgId() {
		return yzjOrgId;
	}

	public void setYzjOrgId(String yzjOrgId) {
		this.yzjOrgId = yzjOrgId;
	}

	/**
	 * This returns a Long that can be null, so unboxing it without a check throws
	 * NullPointerException.
	 */
	public Long getErpOrgId() {
		return erpOrgId;
	}

	public void setErpOrgId(Long erpOrgId) {
		this.erpOrgId = erpOrgId;
	}

	public String getOrgName() {
		return orgName;
	}

	public void setOrgName(String orgName) {
		this.orgName = orgName;
	}

	public String getJobTitle() {
		return jobTitle;
	}

	public void setJobTitle(String jobTitle) {
		this.jobTitle = jobTitle;
	}

	public void setOpenId(String openId) {
		this.openId = openId;
	}

	public boolean isInCharge() {
		return inCharge;
	}

	public void setInCharge(boolean inCharge) {
		this.inCharge = inCharge;
	}

	public boolean isPartJob() {
		return partJob;
	}

	public void setPartJob(boolean partJob) {
		this.partJob = partJob;
	}

	public List<Map<String, String>> getSuperiorList() {
		return superiorList;
	}

	/**
	 * The list is stored as passed, not copied, so later changes the caller makes to it show here
	 * as well.
	 */
	public void setSuperiorList(List<Map<String, String>> superiorList) {
		this.superiorList = superiorList;
	}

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

	public String getNote() {
		return note;
	}

	public void setNote(String note) {
		this.note = note;
	}
}
