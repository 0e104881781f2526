/*
 * Mutable parameter for an organization tree query against one view. It names the node to expand,
 * identifies the view by id or number, and carries flags for frozen and disabled organizations and
 * for building the root within range. It also holds custom filters and an organization range.
 * Scalar fields go through getters and setters. The two lists are created empty with the object
 * and have getters only, so callers fill them in place.
 */
package kd.bos.org.model;

import java.util.ArrayList;
import java.util.List;

import kd.bos.orm.query.QFilter;

/**
 * 组织树查询参数：按组织视图查询树的根节点或某个节点的下级节点
 */
public class OrgTreeParam {

    /**
     * 节点（组织）id，0表示从视图的根组织开始
     */
    private long id;
    /**
     * 组织视图id
     */
    private long orgViewId;
    /**
     * 组织视图编码
     */
    private String orgViewNumber;
    /**
     * 是否标记封存的组织
     */
    private boolean markFreeze;
    /**
     * 是否包含封存的组织
     */
    private boolean includeFreeze;
    /**
     * 是否包含禁用的组织
     */
    private boolean includeDisable;
    /**
     * 是否在过滤范围内构建根节点
     */
    private boolean buildRootNodeInRange;
    /**
     * 自定义过滤条件
     */
    private final List<QFilter> customFilterList = new ArrayList<>();
    /**
     * 组织范围，为空表示不限制
     */
    private final List<Long> orgRangeList = new ArrayList<>();

    /**
     * Reads 0 when never set, since the field is a primitive long.
     */
    public long getId() {
        return id;
    }

    public void setId(long id) {
        this.id = id;
    }

    public long getOrgViewId() {
        return orgViewId;
    }

    public void setOrgViewId(long orgViewId) {
        this.orgViewId = orgViewId;
    }

    public String getOrgViewNumber() {
        return orgViewNumber;
    }

    public void setOrgViewNumber(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    public boolean isMarkFreeze() {
        return markFreeze;
    }

    public void setMarkFreeze(boolean markFreeze) {
        this.markFreeze = markFreeze;
    }

    public boolean isIncludeFreeze() {
        return includeFreeze;
    }

    public void setIncludeFreeze(boolean includeFreeze) {
        this.includeFreeze = includeFreeze;
    }

    public boolean isIncludeDisable() {
        return includeDisable;
    }

    public void setIncludeDisable(boolean includeDisable) {
        this.includeDisable = includeDisable;
    }

    /**
     * All four boolean flags start as false until their setters are called.
     */
    public boolean isBuildRootNodeInRange() {
        return buildRootNodeInRange;
    }

    public void setBuildRootNodeInRange(boolean buildRootNodeInRange) {
        this.buildRootNodeInRange = buildRootNodeInRange;
    }

    /**
     * Returns the list itself, not a copy, so filters are added by calling add on the result; it
     * is final and created empty, so it is never null.
     */
    public List<QFilter> getCustomFilterList() {
        return customFilterList;
    }

    /**
     * Also returned without copying and never null, so an unset range is an empty list.
     */
    public List<Long> getOrgRangeList() {
        return orgRangeList;
    }
}
