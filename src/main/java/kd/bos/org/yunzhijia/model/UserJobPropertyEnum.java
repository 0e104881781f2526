/*
 * Names each job-related difference property with a string key. The main_ or part_ prefix says
 * whether the main position or a part-time one differs, and only the main job has a superior
 * entry.
 */
package kd.bos.org.yunzhijia.model;

/**
 * 人员任职的差异属性，key以main_（主职）或part_（兼职）开头
 */
public enum UserJobPropertyEnum {

	/**
	 * 主职
	 */
	MAIN_JOB("main_job"),

	/**
	 * 兼职
	 */
	PART_JOB("part_job"),

	/**
	 * 主职职位
	 */
	MAIN_POSITION("main_position"),

	/**
	 * 兼职职位
	 */
	PART_POSITION("part_position"),

	/**
	 * 主职部门
	 */
	MAIN_ORG("main_org"),

	/**
	 * 兼职部门
	 */
	PART_ORG("part_org"),

	/**
	 * 主职负责人
	 */
	MAIN_ADMIN("main_admin"),

	/**
	 * 兼职负责人
	 */
	PART_ADMIN("part_admin"),

	/**
	 * 主职上级
	 */
	MAIN_SUPERIOR("main_superior");

	private final String key;

	UserJobPropertyEnum(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
