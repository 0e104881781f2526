/*
 * A fixed set of organization change kinds; each carries the operation code that getChangeType
 * returns.
 */
package kd.bos.org.utils;

/**
 * 组织变更类型，值为对应的操作编码
 */
public enum OrgChangeType {

    /**
     * 重置根组织
     */
    RESETROOT("resetroot"),

    /**
     * 业务组织冻结
     */
    BIZFREEZE("bizfreeze"),

    /**
     * 业务组织解冻
     */
    BIZUNFREEZE("bizunfreeze");

    private final String changeType;

    OrgChangeType(String changeType) {
        this.changeType = changeType;
    }

    public String getChangeType() {
        return changeType;
    }
}
