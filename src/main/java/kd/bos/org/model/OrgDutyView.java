/*
 * Per-view settings for one org: its parent in that view and a map of other view properties. With
 * the no-arg constructor both fields start as null.
 */
package kd.bos.org.model;

import java.util.Map;

/**
 * 组织在某个视图下的参数：上级组织及视图上的其它属性（如排序码、是否控制单元）。
 * 删除职能时传入空对象，表示把组织移出该视图。
 */
public class OrgDutyView {

    /**
     * 视图上级组织id
     */
    private Long parentId;
    /**
     * 视图上的其它属性
     */
    private Map<String, Object> propertyMap;

    public OrgDutyView() {
    }

    /**
     * The long argument is boxed, so this constructor always yields a non-null parent id.
     */
    public OrgDutyView(long parentId) {
        this.parentId = parentId;
    }

    public Long getParentId() {
        return parentId;
    }

    public void setParentId(Long parentId) {
        this.parentId = parentId;
    }

    public Map<String, Object> getPropertyMap() {
        return propertyMap;
    }

    public void setPropertyMap(Map<String, Object> propertyMap) {
        this.propertyMap = propertyMap;
    }
}
