// Stand-in for the kd.bos host platform: direct deletes (by filter or by pks, no plugins).
package kd.bos.servicehelper.operation;

import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class DeleteServiceHelper {

    public static void delete(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static void delete(DynamicObjectType type, Object[] pks) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
