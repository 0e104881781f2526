// Stand-in for the kd.bos host platform: flat queries over the stand-in's entities (rows, one row, exists, data sets).
package kd.bos.servicehelper;

import java.util.List;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.orm.StandInOrm;
import kd.bos.orm.query.QFilter;

public class QueryServiceHelper {

    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters) {
        return query(entityName, selectFields, filters, null);
    }

    // One object per row, its properties named by the aliases (or the paths as written); references give their id.
    public static DynamicObjectCollection query(String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return toObjects(entityName, StandInOrm.query(entityName, selectFields, filters, orderBy, 0));
    }

    // The first row, or null when none matches.
    public static DynamicObject queryOne(String entityName, String selectFields, QFilter[] filters) {
        DynamicObjectCollection rows = toObjects(entityName, StandInOrm.query(entityName, selectFields, filters, null, 1));
        return rows.isEmpty() ? null : rows.get(0);
    }

    public static boolean exists(String entityName, QFilter[] filters) {
        return !StandInOrm.query(entityName, "id", filters, null, 1).getValues().isEmpty();
    }

    public static boolean exists(String entityName, Object pk) {
        return exists(entityName, new QFilter[] {new QFilter("id", "=", pk)});
    }

    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy) {
        return StandInOrm.queryDataSet(entityName, selectFields, filters, orderBy, 0);
    }

    // At most top rows.
    public static DataSet queryDataSet(String algoKey, String entityName, String selectFields, QFilter[] filters,
            String orderBy, int top) {
        return StandInOrm.queryDataSet(entityName, selectFields, filters, orderBy, top);
    }

    private static DynamicObjectCollection toObjects(String entityName, StandInOrm.Rows rows) {
        DynamicObjectType type = new DynamicObjectType(entityName);
        List<String> names = rows.getNames();
        for (int i = 0; i < names.size(); i++) {
            type.addProperty(new DynamicProperty(names.get(i), rows.getTypes().get(i), null));
        }
        DynamicObjectCollection objects = new DynamicObjectCollection(type, null);
        for (Object[] values : rows.getValues()) {
            DynamicObject object = new DynamicObject(type);
            for (int i = 0; i < values.length; i++) {
                object.set(names.get(i), values[i]);
            }
            object.getDataEntityState().getBizChangedProperties().clear();
            objects.add(object);
        }
        return objects;
    }
}
