// Stand-in for the kd.bos host platform: a data entity handed to validators, with its row index and bill pk.
package kd.bos.entity;

import kd.bos.dataentity.entity.DynamicObject;

public class ExtendedDataEntity {

    private DynamicObject dataEntity;
    private final int dataEntityIndex;
    private final Object billPkId;

    public ExtendedDataEntity(DynamicObject dataEntity, int dataEntityIndex, Object billPkId) {
        this.dataEntity = dataEntity;
        this.dataEntityIndex = dataEntityIndex;
        this.billPkId = billPkId;
    }

    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
    }

    public int getDataEntityIndex() {
        return dataEntityIndex;
    }

    public Object getBillPkId() {
        return billPkId;
    }
}
