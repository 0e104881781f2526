// Stand-in for the kd.bos host platform: direct saves (insert or update by pk, no plugins) and the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.StandInOrm;

public class SaveServiceHelper {

    // Inserts or updates each object by its pk (new pks given where 0), with its entry rows; a partly loaded object
    // writes only its loaded properties. Returns the same objects, marked fromDatabase.
    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        StandInOrm.save(dataEntities);
        return dataEntities;
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        return save(dataEntities);
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        return OperationServiceHelper.executeOperate("save", entityName, dataEntities, option);
    }
}
