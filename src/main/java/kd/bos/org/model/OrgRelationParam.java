/*
 * Mutable holder for the inputs of an organization collaboration-relation query: the organization,
 * the relation type code, the functions on the target and source sides, and the direct
 * collaboration side. There is no logic; each field has a plain getter and setter, and the string
 * fields stay null until set.
 */
package kd.bos.org.model;

/**
 * 组织协作关系查询参数
 */
public class OrgRelationParam {

    /**
     * 组织id
     */
    private long orgId;
    /**
     * 协作关系类型编码
     */
    private String number;
    /**
     * 目标方组织职能
     */
    private String toViewType;
    /**
     * 来源方组织职能
     */
    private String fromViewType;
    /**
     * 直接业务协作类型（fromorg/toorg）
     */
    private String directViewType;

    /**
     * orgId is a primitive long, so a parameter whose organization was never set reads as 0, not
     * null.
     */
    public long getOrgId() {
        return orgId;
    }

    public void setOrgId(long orgId) {
        this.orgId = orgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getToViewType() {
        return toViewType;
    }

    public void setToViewType(String toViewType) {
        this.toViewType = toViewType;
    }

    public String getFromViewType() {
        return fromViewType;
    }

    public void setFromViewType(String fromViewType) {
        this.fromViewType = fromViewType;
    }

    public String getDirectViewType() {
        return directViewType;
    }

    public void setDirectViewType(String directViewType) {
        this.directViewType = directViewType;
    }
}
