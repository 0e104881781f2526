/*
 * Per-operation state shared by reference between plugins, validators and OrgValidator. It owns
 * one change data provider, one lazily loaded data provider and one config provider, plus mutable
 * maps that are filled during validation. The getters return the live collections, so a caller
 * that writes to dataEntityMap, errorIds or viewSortedOrgMap changes what every other holder sees.
 */
package kd.bos.org.opplugin.model;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;

/**
 * 组织操作上下文，一次操作内由插件、校验器和事务服务共用
 */
public class OrgOpContext {

    /**
     * 操作编码
     */
    private String operationKey;

    /**
     * Created with the context, so change records and cached reference data live as long as this
     * context does.
     */
    private final OrgChangeDataProvider changeDataProvider = new OrgChangeDataProvider();

    private final OrgDataProvider dataProvider = new OrgDataProvider();

    private final OrgConfigProvider configProvider = new OrgConfigProvider();

    /**
     * 当前的校验错误处理
     */
    private IOrgOpValidatorHandler validatorHandler;

    /**
     * 校验的数据，key:组织ID
     */
    private final Map<Long, ExtendedDataEntity> dataEntityMap = new HashMap<>(64);

    /**
     * 已有校验错误的组织ID
     */
    private final Set<Long> errorIds = new HashSet<>(16);

    /**
     * 每个视图中本次操作的顶层组织，key:视图ID，value: map,key:组织ID，value:组织节点
     */
    private final Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap = new HashMap<>(16);

    public String getOperationKey() {
        return operationKey;
    }

    public void setOperationKey(String operationKey) {
        this.operationKey = operationKey;
    }

    public OrgChangeDataProvider getChangeDataProvider() {
        return changeDataProvider;
    }

    public OrgDataProvider getDataProvider() {
        return dataProvider;
    }

    public OrgConfigProvider getConfigProvider() {
        return configProvider;
    }

    public IOrgOpValidatorHandler getValidatorHandler() {
        return validatorHandler;
    }

    /**
     * Each validator that calls this replaces the previous handler, so the most recent caller
     * decides where errors go.
     */
    public void setValidatorHandler(IOrgOpValidatorHandler validatorHandler) {
        this.validatorHandler = validatorHandler;
    }

    public Map<Long, ExtendedDataEntity> getDataEntityMap() {
        return dataEntityMap;
    }

    public Set<Long> getErrorIds() {
        return errorIds;
    }

    public Map<Long, Map<Object, Map<String, Object>>> getViewSortedOrgMap() {
        return viewSortedOrgMap;
    }
}
