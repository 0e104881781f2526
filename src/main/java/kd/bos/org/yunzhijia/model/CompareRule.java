/*
 * Immutable pairing of one Yunzhijia data attribute with the matching system entity field and a
 * display label. All three values are fixed at construction and are only read afterwards.
 */
package kd.bos.org.yunzhijia.model;

/**
 * 对比规则：云之家属性与系统属性的对应
 */
public class CompareRule {

	/**
	 * 云之家数据的属性
	 */
	private final String srcFld;

	/**
	 * 系统实体（及备份实体）的属性
	 */
	private final String destFld;

	/**
	 * 属性名称
	 */
	private final String desc;

	public CompareRule(String srcFld, String destFld, String desc) {
		this.srcFld = srcFld;
		this.destFld = destFld;
		this.desc = desc;
	}

	public String getSrcFld() {
		return srcFld;
	}

	public String getDestFld() {
		return destFld;
	}

	public String getDesc() {
		return desc;
	}
}
