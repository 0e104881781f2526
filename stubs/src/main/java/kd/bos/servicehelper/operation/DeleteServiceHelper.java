// Stand-in for the kd.bos host platform: direct deletes (by filter or by pks, no plugins), entries and texts included.
package kd.bos.servicehelper.operation;

import java.util.Arrays;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.StandInOrm;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        StandInOrm.delete(StandInOrm.entityType(entityName), StandInOrm.queryPks(entityName, filters, null));
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        StandInOrm.delete(type, Arrays.asList(pks));
    }
}
