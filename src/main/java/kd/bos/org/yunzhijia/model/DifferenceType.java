/*
 * Lists the two kinds of difference report, each carrying the string key stored as a report's data
 * type.
 */
package kd.bos.org.yunzhijia.model;

/**
 * 差异报告的数据类型
 */
public enum DifferenceType {

	/**
	 * 组织
	 */
	ORG("org"),

	/**
	 * 人员
	 */
	USER("user");

	private final String key;

	DifferenceType(String key) {
		this.key = key;
	}

	public String getKey() {
		return key;
	}
}
