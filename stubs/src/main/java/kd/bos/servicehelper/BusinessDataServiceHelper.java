// Stand-in for the kd.bos host platform: loads full entity objects (by filter, by pk, through the cache) and makes new ones.
package kd.bos.servicehelper;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.query.QFilter;

public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy, int pageIndex, int pageSize) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject loadSingle(Object pk, String entityName) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static DynamicObject newDynamicObject(String entityName) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
