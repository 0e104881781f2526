/*
 * Carries the input to an org service call and the results written back from it. The input covers
 * identity, parent, pattern, duty, the control-unit and sync flags, and per-view settings keyed by
 * view number. The results are a success flag and a message. The boxed id and parentId can be
 * null, while the primitive fields default to 0 or false, except autoMoveSubOrg, which starts as
 * true.
 */
package kd.bos.org.model;

import java.util.Map;

/**
 * 组织服务参数：调用组织服务（新增、修改、封存、解封、删除职能等）时传入，服务执行后回填结果
 */
public class OrgParam {

    /**
     * 组织id
     */
    private Long id;
    /**
     * 新增组织时指定的组织id
     */
    private long customOrgId;
    /**
     * 编码
     */
    private String number;
    /**
     * 名称
     */
    private String name;
    /**
     * 上级组织id，-1表示不修改上级
     */
    private Long parentId;
    /**
     * 组织形态id
     */
    private long orgPatternId;
    /**
     * 职能（组织视图编码）
     */
    private String duty;
    /**
     * 是否控制单元
     */
    private boolean controlUnit;
    /**
     * 是否自动移动下级组织
     */
    private boolean autoMoveSubOrg = true;
    /**
     * 云之家组织id
     */
    private String yzjOrgId;
    /**
     * 是否来自云之家同步
     */
    private boolean yzjSync;
    /**
     * 多视图参数，key为组织视图编码
     */
    private Map<String, OrgDutyView> multiViewMap;
    /**
     * 是否执行成功
     */
    private boolean success;
    /**
     * 执行失败的提示信息
     */
    private String msg;

    public Long getId() {
        return id;
    }

    /**
     * Being boxed, id can be null as distinct from 0. OrgOperationServicePlugIn.genOrgParam fills
     * it from the org's id field.
     */
    public void setId(Long id) {
        this.id = id;
    }

    public long getCustomOrgId() {
        return customOrgId;
    }

    public void setCustomOrgId(long customOrgId) {
        this.customOrgId = customOrgId;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public Long getParentId() {
        return parentId;
    }

    /**
     * Besides real ids, -1 and null can be stored here. Unboxing a null parent id into long throws
     * NullPointerException.
     */
    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public long getOrgPatternId() {
        return orgPatternId;
    }

    /**
     * 0 is the default, and it is also the value genOrgParam leaves for an org without a pattern.
     */
    public void setOrgPatternId(long orgPatternId) {
        this.orgPatternId = orgPatternId;
    }

    public String getDuty() {
        return duty;
    }

    public void setDuty(String duty) {
        this.duty = duty;
    }

    public boolean isControlUnit() {
        return controlUnit;
    }

    public void setControlUnit(boolean controlUnit) {
        this.controlUnit = controlUnit;
    }

    public void setAutoMoveSubOrg(boolean autoMoveSubOrg) {
        this.autoMoveSubOrg = autoMoveSubOrg;
    }

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public void setYzjSync(boolean yzjSync) {
        this.yzjSync = yzjSync;
    }

    public Map<String, OrgDutyView> getMultiViewMap() {
        return multiViewMap;
    }

    /**
     * Keys are org view numbers. As OrgDutyView's own note says, an empty OrgDutyView means moving
     * the org out of that view.
     */
    public void setMultiViewMap(Map<String, OrgDutyView> multiViewMap) {
        this.multiViewMap = multiViewMap;
    }

    public boolean isSuccess() {
        return success;
    }

    /**
     * Written back by the service after it runs, and false until then.
     */
    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
