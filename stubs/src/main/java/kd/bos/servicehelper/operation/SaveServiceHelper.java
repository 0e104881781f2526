// Stand-in for the kd.bos host platform: direct saves (insert or update by pk, no plugins) and the save operation.
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;

public class SaveServiceHelper {

    public static DynamicObject[] save(DynamicObject[] dataEntities) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject[] save(DynamicObject[] dataEntities, OperateOption option) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static OperationResult saveOperate(String entityName, DynamicObject[] dataEntities,
            OperateOption option) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
