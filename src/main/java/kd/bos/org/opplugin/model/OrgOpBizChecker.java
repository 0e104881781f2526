/*
 * Holds an operation code and a map of property change records per organization and per view. Both
 * are set at construction and kept by reference.
 */
package kd.bos.org.opplugin.model;

import java.util.Map;

/**
 * 组织操作业务检查参数，交给登记的业务检查器
 */
public class OrgOpBizChecker {

    /**
     * 组织操作
     */
    private final String operation;

    /**
     * 组织视图变更数据，key:组织ID，value: map,key:视图ID，value:属性变更数据
     */
    private final Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewChangedMap;

    public OrgOpBizChecker(String operation, Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewChangedMap) {
        this.operation = operation;
        this.orgViewChangedMap = orgViewChangedMap;
    }
}
