// Stand-in for the kd.bos host platform: runs an entity's operation (validators, plugins, transaction) on objects.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.OperationEngine;
import kd.bos.entity.operate.result.OperationResult;

public class OperationServiceHelper {

    public static OperationResult executeOperate(String operationKey, String entityName,
            DynamicObject[] dataEntities, OperateOption option) {
        return OperationEngine.execute(operationKey, entityName, dataEntities, option);
    }
}
