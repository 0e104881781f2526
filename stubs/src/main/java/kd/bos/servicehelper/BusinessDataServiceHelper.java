// Stand-in for the kd.bos host platform: loads full entity objects (by filter, by pk, through the cache) and makes new ones.
package kd.bos.servicehelper;

import java.util.Arrays;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.orm.StandInOrm;
import kd.bos.orm.query.QFilter;

// Loaded objects are marked fromDatabase with no changed properties; a select string ("a, b, entry.c") limits the
// loaded properties (the pk is always there), and a filter on an entry field gives whole objects with all entry rows.
// The stand-in keeps no cache of objects: the "FromCache" loads read the database as the others do.
public class BusinessDataServiceHelper {

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters) {
        return load(entityName, selectProperties, filters, null);
    }

    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return loadList(entityName, selectProperties, filters, orderBy).toArray(new DynamicObject[0]);
    }

    // One page (page index from 0) of pageSize objects.
    public static DynamicObject[] load(String entityName, String selectProperties, QFilter[] filters,
            String orderBy, int pageIndex, int pageSize) {
        List<Object> pks = StandInOrm.queryPks(entityName, filters, orderBy);
        int from = Math.min(pks.size(), Math.max(0, pageIndex) * pageSize);
        List<Object> page = pks.subList(from, Math.min(pks.size(), from + pageSize));
        return StandInOrm.load(StandInOrm.selectType(entityName, selectProperties), page)
                .toArray(new DynamicObject[0]);
    }

    // One object per distinct pk found, in the order of the pks.
    public static DynamicObject[] load(Object[] pks, DynamicObjectType type) {
        return StandInOrm.load(type, Arrays.asList(pks)).toArray(new DynamicObject[0]);
    }

    // Keyed by the Long pk, in the query's order; null filters give all objects.
    public static Map<Object, DynamicObject> loadFromCache(String entityName, QFilter[] filters) {
        return loadFromCache(entityName, null, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters) {
        return loadFromCache(entityName, selectProperties, filters, null);
    }

    public static Map<Object, DynamicObject> loadFromCache(String entityName, String selectProperties,
            QFilter[] filters, String orderBy) {
        return byPk(loadList(entityName, selectProperties, filters, orderBy));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, String entityName) {
        return loadFromCache(pks, StandInOrm.entityType(entityName));
    }

    public static Map<Object, DynamicObject> loadFromCache(Object[] pks, DynamicObjectType type) {
        return byPk(StandInOrm.load(type, Arrays.asList(pks)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName) {
        return loadSingle(pk, entityName);
    }

    public static DynamicObject loadSingleFromCache(Object pk, DynamicObjectType type) {
        return first(StandInOrm.load(type, Arrays.asList(pk)));
    }

    public static DynamicObject loadSingleFromCache(Object pk, String entityName, String selectProperties) {
        return loadSingle(pk, entityName, selectProperties);
    }

    // The first matching object, or null.
    public static DynamicObject loadSingleFromCache(String entityName, String selectProperties, QFilter[] filters) {
        return first(loadList(entityName, selectProperties, filters, null));
    }

    // Later "FromCache" loads of the entity see the data as it is now. The stand-in keeps no cache of objects, so there
    // is nothing to drop.
    public static void removeCache(String entityName) {
    }

    // The object of that pk, or null.
    public static DynamicObject loadSingle(Object pk, String entityName) {
        return loadSingle(pk, entityName, null);
    }

    public static DynamicObject loadSingle(Object pk, String entityName, String selectProperties) {
        return loadSingleFromCache(pk, StandInOrm.selectType(entityName, selectProperties));
    }

    // An empty object of the entity: default values, empty entries, pk 0, not fromDatabase.
    public static DynamicObject newDynamicObject(String entityName) {
        return new DynamicObject(StandInOrm.entityType(entityName));
    }

    private static List<DynamicObject> loadList(String entityName, String selectProperties, QFilter[] filters,
            String orderBy) {
        return StandInOrm.load(StandInOrm.selectType(entityName, selectProperties),
                StandInOrm.queryPks(entityName, filters, orderBy));
    }

    private static Map<Object, DynamicObject> byPk(List<DynamicObject> objects) {
        Map<Object, DynamicObject> map = new LinkedHashMap<>();
        for (DynamicObject object : objects) {
            map.put(object.getPkValue(), object);
        }
        return map;
    }

    private static DynamicObject first(List<DynamicObject> objects) {
        return objects.isEmpty() ? null : objects.get(0);
    }
}
