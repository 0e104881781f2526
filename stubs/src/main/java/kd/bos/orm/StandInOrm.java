// Stand-in for the kd.bos host platform: the data engine behind the ORM services (entity queries, loads, saves and
// deletes as SQL on the stand-in's database).
package kd.bos.orm;

import java.lang.reflect.Array;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.WeakHashMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import kd.bos.algo.DataSet;
import kd.bos.algo.ListDataSet;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.db.StandInDatabase;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.property.EntryProp;
import kd.bos.orm.query.QFilter;

public final class StandInOrm {

    // References are loaded with their own fields this many levels deep; deeper ones hold only their id.
    private static final int REF_DEPTH = 2;

    private static final DynamicProperty LONG_KEY = new DynamicProperty("id", Long.class, 0L);

    private static final Pattern FUNCTION = Pattern.compile("(\\w+)\\s*\\((.*)\\)");

    // Types made for partly loaded objects, mapped to the full type they were cut from.
    private static final Map<DynamicObjectType, DynamicObjectType> FULL_TYPES = new WeakHashMap<>();

    // The type of referenced objects, per full entity type.
    private static final Map<DynamicObjectType, DynamicObjectType> REF_TYPES = new ConcurrentHashMap<>();

    private StandInOrm() {
    }

    // ---------------------------------------------------------------------------------------------
    // Flat queries

    // The rows of a flat query: output names (aliases or the paths as written), then one value array per row.
    public static final class Rows {

        private final List<String> names = new ArrayList<>();
        private final List<Class<?>> types = new ArrayList<>();
        private final List<Object[]> values = new ArrayList<>();

        public List<String> getNames() {
            return names;
        }

        public List<Class<?>> getTypes() {
            return types;
        }

        public List<Object[]> getValues() {
            return values;
        }
    }

    // Select "path [alias], ..." of an entity with its filters (ANDed, null ones ignored) and order;
    // paths through entries give one row per matching entry row; top <= 0 means all rows.
    public static Rows query(String entityName, String selectFields, QFilter[] filters, String orderBy, int top) {
        Select select = new Select(entityType(entityName));
        List<String> columns = new ArrayList<>();
        Rows rows = new Rows();
        for (String item : splitList(selectFields)) {
            String[] parts = item.split("\\s+");
            String expression = parts[0];
            String name = parts.length > 1 ? parts[parts.length - 1] : expression;
            Matcher function = FUNCTION.matcher(expression);
            if (function.matches()) {
                String argument = function.group(2).trim();
                boolean literal = "*".equals(argument) || argument.matches("\\d+");
                columns.add(function.group(1) + "(" + (literal ? argument : select.field(argument).sql) + ")");
                rows.types.add("count".equalsIgnoreCase(function.group(1)) ? Long.class
                        : select.field(argument).valueType());
            } else {
                Field field = select.field(expression);
                columns.add(field.sql);
                rows.types.add(field.valueType());
            }
            rows.names.add(name);
        }
        String sql = select.sql(columns, filters, orderBy);
        run(sql, select.params, resultSet -> {
            while (resultSet.next() && (top <= 0 || rows.values.size() < top)) {
                Object[] row = new Object[columns.size()];
                for (int i = 0; i < row.length; i++) {
                    row[i] = readValue(rows.types.get(i), resultSet.getObject(i + 1));
                }
                rows.values.add(row);
            }
        });
        return rows;
    }

    public static DataSet queryDataSet(String entityName, String selectFields, QFilter[] filters, String orderBy,
            int top) {
        Rows rows = query(entityName, selectFields, filters, orderBy, top);
        return new ListDataSet(rows.getNames(), rows.getValues());
    }

    // The pks of the matching objects of an entity, each once, in the order asked for.
    public static List<Object> queryPks(String entityName, QFilter[] filters, String orderBy) {
        DynamicObjectType type = entityType(entityName);
        Select select = new Select(type);
        String sql = select.sql(Collections.singletonList("t0." + column(type.getPrimaryKey())), filters, orderBy);
        Set<Object> pks = new LinkedHashSet<>();
        run(sql, select.params, resultSet -> {
            while (resultSet.next()) {
                pks.add(key(type.getPrimaryKey(), resultSet.getObject(1)));
            }
        });
        return new ArrayList<>(pks);
    }

    // ---------------------------------------------------------------------------------------------
    // Objects

    // The full type of an entity; fails for an entity the project has no metadata of.
    public static DynamicObjectType entityType(String entityName) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(entityName);
        if (type == null) {
            throw new IllegalArgumentException("No metadata for entity " + entityName);
        }
        return type;
    }

    // The type of the entity cut down to the selected properties ("a, b, entry.c"; blank or "*" = all);
    // the pk and the entries' pk and seq are always there.
    public static DynamicObjectType selectType(String entityName, String selectProperties) {
        DynamicObjectType full = entityType(entityName);
        List<String> items = splitList(selectProperties);
        if (items.isEmpty() || items.contains("*")) {
            return full;
        }
        List<String> paths = new ArrayList<>();
        for (String item : items) {
            paths.add(item.split("\\s+")[0]);
        }
        return cut(full, paths);
    }

    private static DynamicObjectType cut(DynamicObjectType full, List<String> paths) {
        Map<String, List<String>> selected = new LinkedHashMap<>();
        for (String path : paths) {
            int dot = path.indexOf('.');
            DynamicProperty property = findProperty(full, dot < 0 ? path : path.substring(0, dot));
            if (property == null) {
                continue;
            }
            List<String> subPaths = selected.computeIfAbsent(property.getName(), name -> new ArrayList<>());
            if (dot > 0 && property instanceof DynamicCollectionProperty) {
                subPaths.add(path.substring(dot + 1));
            } else if (property instanceof DynamicCollectionProperty) {
                subPaths.add("*");
            }
        }
        DynamicObjectType type = newTypeLike(full);
        for (IDataEntityProperty property : full.getProperties()) {
            List<String> subPaths = selected.get(property.getName());
            boolean entrySeq = "seq".equals(property.getName()) && !(full instanceof MainEntityType);
            if (property == full.getPrimaryKey() || entrySeq) {
                type.addProperty((DynamicProperty) property);
            } else if (subPaths != null && property instanceof EntryProp) {
                EntryProp entry = (EntryProp) property;
                DynamicObjectType itemType = subPaths.contains("*") ? entry.getItemType()
                        : cut(entry.getItemType(), subPaths);
                EntryProp copy = new EntryProp(entry.getName(), itemType, entry.getFkColumn());
                copy.setAlias(entry.getAlias());
                type.addProperty(copy);
            } else if (subPaths != null) {
                type.addProperty((DynamicProperty) property);
            }
        }
        return type;
    }

    // Full type of an object type (itself unless it was cut for a partial load).
    private static DynamicObjectType fullType(DynamicObjectType type) {
        synchronized (FULL_TYPES) {
            DynamicObjectType full = FULL_TYPES.get(type);
            return full == null ? type : full;
        }
    }

    private static DynamicObjectType newTypeLike(DynamicObjectType full) {
        DynamicObjectType type;
        try {
            type = full.getClass().newInstance();
        } catch (ReflectiveOperationException e) {
            type = new DynamicObjectType();
        }
        type.setName(full.getName());
        type.setAlias(full.getAlias());
        type.setDBRouteKey(full.getDBRouteKey());
        type.setPrimaryKey(full.getPrimaryKey());
        synchronized (FULL_TYPES) {
            FULL_TYPES.put(type, fullType(full));
        }
        return type;
    }

    // The objects of those pks (each once, in that order; missing ones left out), loaded as stored:
    // fromDatabase set, no changed properties, entries with all their rows, references with their fields.
    public static List<DynamicObject> load(DynamicObjectType type, Collection<?> pks) {
        Set<Object> ids = new LinkedHashSet<>();
        for (Object pk : pks) {
            Object id = key(type.getPrimaryKey(), pk);
            if (!isEmptyKey(id)) {
                ids.add(id);
            }
        }
        Map<Object, DynamicObject> loaded = load(type, ids, 0);
        List<DynamicObject> objects = new ArrayList<>(loaded.size());
        for (Object id : ids) {
            DynamicObject object = loaded.get(id);
            if (object != null) {
                objects.add(object);
            }
        }
        return objects;
    }

    private static Map<Object, DynamicObject> load(DynamicObjectType type, Collection<Object> ids, int depth) {
        Map<Object, DynamicObject> objects = new LinkedHashMap<>();
        if (ids.isEmpty() || type.getAlias() == null) {
            return objects;
        }
        List<DynamicProperty> columns = new ArrayList<>();
        List<DynamicProperty> locales = new ArrayList<>();
        List<EntryProp> entries = new ArrayList<>();
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof EntryProp) {
                entries.add((EntryProp) property);
            } else if (property != type.getPrimaryKey() && property.getAlias() != null) {
                columns.add(property);
                if (property.getPropertyType() == LocaleString.class) {
                    locales.add(property);
                }
            }
        }
        StringBuilder sql = new StringBuilder("select ").append(column(type.getPrimaryKey()));
        for (DynamicProperty property : columns) {
            sql.append(", ").append(column(property));
        }
        sql.append(" from ").append(type.getAlias()).append(" where ").append(column(type.getPrimaryKey()));
        List<Object> params = new ArrayList<>(ids);
        sql.append(" in (").append(marks(params.size())).append(')');
        Map<DynamicComplexProperty, Map<Object, List<DynamicObject>>> refs = new LinkedHashMap<>();
        run(sql.toString(), params, resultSet -> {
            while (resultSet.next()) {
                DynamicObject object = new DynamicObject(type);
                Object id = key(type.getPrimaryKey(), resultSet.getObject(1));
                object.set(type.getPrimaryKey(), id);
                for (int i = 0; i < columns.size(); i++) {
                    DynamicProperty property = columns.get(i);
                    Object value = resultSet.getObject(i + 2);
                    if (property instanceof DynamicComplexProperty) {
                        Object refId = key(property, value);
                        if (!isEmptyKey(refId)) {
                            refs.computeIfAbsent((DynamicComplexProperty) property, p -> new LinkedHashMap<>())
                                    .computeIfAbsent(refId, r -> new ArrayList<>()).add(object);
                        }
                    } else if (property.getPropertyType() == LocaleString.class) {
                        if (value != null) {
                            LocaleString text = new LocaleString();
                            text.put(StandInDatabase.DEFAULT_LOCALE, value.toString());
                            object.set(property, text);
                        }
                    } else if (value != null) {
                        object.set(property, readValue(property.getPropertyType(), value));
                    }
                }
                objects.put(id, object);
            }
        });
        loadLocales(type, locales, objects);
        loadRefs(refs, depth);
        for (EntryProp entry : entries) {
            loadEntry(entry, objects);
        }
        for (DynamicObject object : objects.values()) {
            object.getDataEntityState().setFromDatabase(true);
            object.getDataEntityState().getBizChangedProperties().clear();
        }
        return objects;
    }

    private static void loadLocales(DynamicObjectType type, List<DynamicProperty> locales,
            Map<Object, DynamicObject> objects) {
        if (locales.isEmpty() || objects.isEmpty()) {
            return;
        }
        StringBuilder sql = new StringBuilder("select fid, flocaleid");
        for (DynamicProperty property : locales) {
            sql.append(", ").append(column(property));
        }
        List<Object> params = new ArrayList<>(objects.keySet());
        sql.append(" from ").append(type.getAlias()).append("_l where fid in (").append(marks(params.size()))
                .append(')');
        run(sql.toString(), params, resultSet -> {
            while (resultSet.next()) {
                DynamicObject object = objects.get(key(type.getPrimaryKey(), resultSet.getObject(1)));
                String locale = resultSet.getString(2);
                for (int i = 0; i < locales.size(); i++) {
                    String text = resultSet.getString(i + 3);
                    if (text != null) {
                        ((LocaleString) object.get(locales.get(i))).put(locale, text);
                    }
                }
            }
        });
    }

    private static void loadRefs(Map<DynamicComplexProperty, Map<Object, List<DynamicObject>>> refs, int depth) {
        for (Map.Entry<DynamicComplexProperty, Map<Object, List<DynamicObject>>> byProperty : refs.entrySet()) {
            DynamicComplexProperty property = byProperty.getKey();
            DynamicObjectType refType = property.getComplexType();
            Map<Object, DynamicObject> loaded = refType == null || depth >= REF_DEPTH ? Collections.emptyMap()
                    : load(refTypeOf(refType), byProperty.getValue().keySet(), depth + 1);
            for (Map.Entry<Object, List<DynamicObject>> byId : byProperty.getValue().entrySet()) {
                DynamicObject ref = loaded.get(byId.getKey());
                for (DynamicObject owner : byId.getValue()) {
                    owner.set(property, ref != null ? ref : byId.getKey());
                }
            }
        }
    }

    // The type of a referenced object: the entity's own fields, no entries.
    private static DynamicObjectType refTypeOf(DynamicObjectType full) {
        return REF_TYPES.computeIfAbsent(full, type -> {
            List<String> paths = new ArrayList<>();
            for (IDataEntityProperty property : type.getProperties()) {
                if (!(property instanceof DynamicCollectionProperty)) {
                    paths.add(property.getName());
                }
            }
            return cut(type, paths);
        });
    }

    private static void loadEntry(EntryProp entry, Map<Object, DynamicObject> parents) {
        if (parents.isEmpty() || entry.getItemType().getAlias() == null) {
            return;
        }
        DynamicObjectType itemType = entry.getItemType();
        DynamicProperty seq = itemType.getProperty("seq");
        List<Object> params = new ArrayList<>(parents.keySet());
        String sql = "select " + column(itemType.getPrimaryKey()) + ", " + entry.getFkColumn() + " from "
                + itemType.getAlias() + " where " + entry.getFkColumn() + " in (" + marks(params.size()) + ") order by "
                + (seq == null ? "" : column(seq) + ", ") + column(itemType.getPrimaryKey());
        Map<Object, Object> parentOfRow = new LinkedHashMap<>();
        run(sql, params, resultSet -> {
            while (resultSet.next()) {
                parentOfRow.put(resultSet.getObject(1), resultSet.getObject(2));
            }
        });
        Map<Object, DynamicObject> rows = load(itemType, parentOfRow.keySet(), 0);
        for (Map.Entry<Object, Object> link : parentOfRow.entrySet()) {
            DynamicObject row = rows.get(link.getKey());
            parents.get(link.getValue()).getDynamicObjectCollection(entry).add(row);
        }
    }

    // Inserts or updates each object by its pk (a new pk when it has none), with its entry rows (rows no longer in an
    // entry are deleted); only the properties of the object's type are written. Marks them as loaded.
    public static void save(DynamicObject[] objects) {
        inTransaction(() -> {
            for (DynamicObject object : objects) {
                save(object, null, null);
            }
        });
    }

    private static void save(DynamicObject object, String fkColumn, Object fkValue) {
        DynamicObjectType type = object.getDynamicObjectType();
        DynamicProperty pkProperty = type.getPrimaryKey();
        Object pk = key(pkProperty, object.get(pkProperty));
        if (isEmptyKey(pk)) {
            pk = ORM.create().genLongId(type.getName());
            object.set(pkProperty, pk);
        }
        List<String> columns = new ArrayList<>();
        List<Object> values = new ArrayList<>();
        List<DynamicProperty> locales = new ArrayList<>();
        List<EntryProp> entries = new ArrayList<>();
        if (fkColumn != null) {
            columns.add(fkColumn);
            values.add(fkValue);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof EntryProp) {
                entries.add((EntryProp) property);
            } else if (property != pkProperty && property.getAlias() != null && !property.getAlias().equals(fkColumn)) {
                columns.add(property.getAlias());
                values.add(dbValue(property, object.get(property)));
                if (property.getPropertyType() == LocaleString.class) {
                    locales.add(property);
                }
            }
        }
        String pkColumn = column(pkProperty);
        boolean exists = count("select count(1) from " + type.getAlias() + " where " + pkColumn + " = ?", pk) > 0;
        if (!exists) {
            // A new object of a partly loaded type: the properties it lacks get their defaults.
            for (IDataEntityProperty p : fullType(type).getProperties()) {
                DynamicProperty property = (DynamicProperty) p;
                if (!(property instanceof EntryProp) && property.getAlias() != null
                        && !columns.contains(property.getAlias()) && !property.getAlias().equals(pkColumn)) {
                    columns.add(property.getAlias());
                    values.add(dbValue(property, property.getDefaultValue()));
                }
            }
        }
        StringBuilder sql = new StringBuilder();
        if (exists) {
            sql.append("update ").append(type.getAlias()).append(" set ");
            for (int i = 0; i < columns.size(); i++) {
                sql.append(i == 0 ? "" : ", ").append(columns.get(i)).append(" = ?");
            }
            sql.append(" where ").append(pkColumn).append(" = ?");
        } else {
            sql.append("insert into ").append(type.getAlias()).append(" (").append(pkColumn);
            for (String column : columns) {
                sql.append(", ").append(column);
            }
            sql.append(") values (?").append(columns.isEmpty() ? "" : ", " + marks(columns.size())).append(')');
            values.add(0, pk);
        }
        if (!exists || !columns.isEmpty()) {
            if (exists) {
                values.add(pk);
            }
            StandInDatabase.update(sql.toString(), values.toArray());
        }
        for (DynamicProperty property : locales) {
            saveLocale(type.getAlias(), property, pk, (LocaleString) object.get(property));
        }
        for (EntryProp entry : entries) {
            saveEntry(entry, pk, object.getDynamicObjectCollection(entry));
        }
        object.getDataEntityState().setFromDatabase(true);
        object.getDataEntityState().getBizChangedProperties().clear();
    }

    private static void saveLocale(String table, DynamicProperty property, Object pk, LocaleString text) {
        String column = column(property);
        for (Map.Entry<String, String> byLocale : text.entrySet()) {
            int updated = StandInDatabase.update("update " + table + "_l set " + column
                    + " = ? where fid = ? and flocaleid = ?", byLocale.getValue(), pk, byLocale.getKey());
            if (updated == 0) {
                StandInDatabase.update("insert into " + table + "_l (fpkid, fid, flocaleid, " + column
                        + ") values (?, ?, ?, ?)", ORM.create().genLongId(table), pk, byLocale.getKey(),
                        byLocale.getValue());
            }
        }
    }

    private static void saveEntry(EntryProp entry, Object parentPk, DynamicObjectCollection rows) {
        DynamicObjectType itemType = entry.getItemType();
        // An entry with no table is a form's own entry: its rows are not stored.
        if (itemType.getAlias() == null) {
            return;
        }
        Set<Object> kept = new HashSet<>();
        DynamicProperty seq = itemType.getProperty("seq");
        for (int i = 0; i < rows.size(); i++) {
            DynamicObject row = rows.get(i);
            if (seq != null) {
                row.set(seq, i + 1);
            }
            save(row, entry.getFkColumn(), parentPk);
            kept.add(key(itemType.getPrimaryKey(), row.getPkValue()));
        }
        List<Object> removed = new ArrayList<>();
        run("select " + column(itemType.getPrimaryKey()) + " from " + itemType.getAlias() + " where "
                + entry.getFkColumn() + " = ?", Collections.singletonList(parentPk), resultSet -> {
                    while (resultSet.next()) {
                        Object rowPk = key(itemType.getPrimaryKey(), resultSet.getObject(1));
                        if (!kept.contains(rowPk)) {
                            removed.add(rowPk);
                        }
                    }
                });
        deleteRows(fullType(itemType), removed);
    }

    // Deletes the objects of those pks with their entry rows and texts.
    public static void delete(DynamicObjectType type, Collection<?> pks) {
        List<Object> ids = new ArrayList<>();
        for (Object pk : pks) {
            ids.add(key(type.getPrimaryKey(), pk));
        }
        inTransaction(() -> deleteRows(fullType(type), ids));
    }

    private static void deleteRows(DynamicObjectType type, List<Object> ids) {
        if (ids.isEmpty()) {
            return;
        }
        String marks = marks(ids.size());
        for (IDataEntityProperty property : type.getProperties()) {
            if (property instanceof EntryProp && ((EntryProp) property).getItemType().getAlias() != null) {
                EntryProp entry = (EntryProp) property;
                DynamicObjectType itemType = entry.getItemType();
                List<Object> rowIds = new ArrayList<>();
                run("select " + column(itemType.getPrimaryKey()) + " from " + itemType.getAlias() + " where "
                        + entry.getFkColumn() + " in (" + marks + ")", ids, resultSet -> {
                            while (resultSet.next()) {
                                rowIds.add(resultSet.getObject(1));
                            }
                        });
                deleteRows(itemType, rowIds);
            }
        }
        if (StandInDatabase.hasTable(type.getAlias() + "_l")) {
            StandInDatabase.update("delete from " + type.getAlias() + "_l where fid in (" + marks + ")", ids.toArray());
        }
        StandInDatabase.update("delete from " + type.getAlias() + " where " + column(type.getPrimaryKey()) + " in ("
                + marks + ")", ids.toArray());
    }

    // Runs the work in the thread's transaction (or a new one), rolled back when it fails.
    public static void inTransaction(Runnable work) {
        try (TXHandle tx = TX.required()) {
            try {
                work.run();
            } catch (RuntimeException | Error e) {
                tx.markRollback();
                throw e;
            }
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Values

    // The value stored in (or compared with) the column of a property: pks and references as Long (0 = none),
    // booleans as '1'/'0', texts as String, dates as Timestamp.
    public static Object dbValue(DynamicProperty property, Object value) {
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
        }
        Class<?> type = property.getPropertyType();
        if (property instanceof DynamicComplexProperty || type == Long.class) {
            return key(property, value);
        }
        if (value == null) {
            return type == Boolean.class ? "0" : null;
        }
        if (type == Boolean.class) {
            return Boolean.TRUE.equals(property.convertValue(value)) ? "1" : "0";
        }
        if (type == String.class || type == LocaleString.class) {
            if (value instanceof Boolean) {
                return ((Boolean) value) ? "1" : "0";
            }
            return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
        }
        Object converted = property.convertValue(value);
        if (converted instanceof Date && !(converted instanceof Timestamp)) {
            return new Timestamp(((Date) converted).getTime());
        }
        return converted;
    }

    private static Object readValue(Class<?> type, Object value) {
        if (type == Boolean.class) {
            return value != null && ("1".equals(value.toString().trim()) || "true".equalsIgnoreCase(value.toString()));
        }
        if (type == Integer.class && value instanceof Number) {
            return ((Number) value).intValue();
        }
        if (type == Long.class && value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (type == String.class && value == null) {
            // A text the row never had reads as empty, as a new object's does.
            return "";
        }
        return value;
    }

    // A pk or reference value in the type of the pk it stands for: Long (0 = none), or String ("" = none).
    private static Object key(DynamicProperty property, Object value) {
        DynamicProperty pk = keyProperty(property);
        Object key = pk.convertValue(value);
        if (key == null) {
            return pk.getPropertyType() == String.class ? "" : 0L;
        }
        return key instanceof String ? ((String) key).trim() : key;
    }

    private static boolean isEmptyKey(Object key) {
        return key == null || Long.valueOf(0L).equals(key) || "".equals(key);
    }

    // The type of the pk a pk or reference property holds.
    public static Class<?> keyType(DynamicProperty property) {
        return keyProperty(property).getPropertyType();
    }

    // The pk property of the referenced type for a reference (a Long pk when the type is unknown), else the property.
    private static DynamicProperty keyProperty(DynamicProperty property) {
        if (property instanceof DynamicComplexProperty) {
            DynamicObjectType refType = ((DynamicComplexProperty) property).getComplexType();
            return refType == null || refType.getPrimaryKey() == null ? LONG_KEY : refType.getPrimaryKey();
        }
        return property;
    }

    // ---------------------------------------------------------------------------------------------
    // SQL

    private interface ResultReader {
        void read(ResultSet resultSet) throws SQLException;
    }

    private static void run(String sql, List<?> params, ResultReader reader) {
        DB.query(DBRoute.basedata, sql, params.toArray(), resultSet -> {
            reader.read(resultSet);
            return null;
        });
    }

    private static long count(String sql, Object... params) {
        long[] count = new long[1];
        run(sql, Arrays.asList(params), resultSet -> {
            if (resultSet.next()) {
                count[0] = resultSet.getLong(1);
            }
        });
        return count[0];
    }

    private static String column(DynamicProperty property) {
        return property.getAlias();
    }

    private static String marks(int count) {
        StringBuilder marks = new StringBuilder();
        for (int i = 0; i < count; i++) {
            marks.append(i == 0 ? "?" : ", ?");
        }
        return marks.toString();
    }

    private static List<String> splitList(String text) {
        List<String> items = new ArrayList<>();
        if (text != null) {
            for (String item : text.split(",")) {
                if (!item.trim().isEmpty()) {
                    items.add(item.trim());
                }
            }
        }
        return items;
    }

    // A property by name, else by column name; null when the type has neither.
    private static DynamicProperty findProperty(DynamicObjectType type, String name) {
        DynamicProperty property = type.getProperty(name);
        if (property == null) {
            for (IDataEntityProperty candidate : type.getProperties()) {
                String alias = ((DynamicProperty) candidate).getAlias();
                if (alias != null && alias.equalsIgnoreCase(name)) {
                    return (DynamicProperty) candidate;
                }
            }
        }
        return property;
    }

    // A resolved path: its SQL expression and the property it ends at.
    private static final class Field {

        private final String sql;
        private final DynamicProperty property;

        private Field(String sql, DynamicProperty property) {
            this.sql = sql;
            this.property = property;
        }

        private boolean isReference() {
            return property instanceof DynamicComplexProperty;
        }

        private Class<?> valueType() {
            Class<?> type = property.getPropertyType();
            return isReference() ? keyType(property) : type == LocaleString.class ? String.class : type;
        }
    }

    // One SQL select over an entity: the joins its paths need (left joins through references, entries and texts)
    // and the parameters in the order they appear.
    private static final class Select {

        private final List<String> joins = new ArrayList<>();
        private final List<Object> params = new ArrayList<>();
        private final Map<String, String> aliases = new HashMap<>();
        private final Map<String, DynamicObjectType> types = new HashMap<>();

        private Select(DynamicObjectType root) {
            aliases.put("", "t0");
            types.put("", root);
        }

        private String sql(List<String> columns, QFilter[] filters, String orderBy) {
            List<Object> whereParams = new ArrayList<>();
            List<String> conditions = new ArrayList<>();
            for (int i = 0; filters != null && i < filters.length; i++) {
                if (filters[i] != null) {
                    conditions.add(condition(filters[i], whereParams));
                }
            }
            List<String> orders = new ArrayList<>();
            for (String item : splitList(orderBy)) {
                String[] parts = item.split("\\s+");
                orders.add(field(parts[0]).sql + (parts.length > 1 && "desc".equalsIgnoreCase(parts[1]) ? " desc" : ""));
            }
            StringBuilder sql = new StringBuilder("select ").append(String.join(", ", columns)).append(" from ")
                    .append(types.get("").getAlias()).append(" t0");
            for (String join : joins) {
                sql.append(join);
            }
            if (!conditions.isEmpty()) {
                sql.append(" where (").append(String.join(") and (", conditions)).append(')');
            }
            if (!orders.isEmpty()) {
                sql.append(" order by ").append(String.join(", ", orders));
            }
            params.addAll(whereParams);
            return sql.toString();
        }

        // A path of property names ("structure.view.number"); "x.id" of a reference reads its own column.
        private Field field(String path) {
            String[] names = path.trim().split("\\.");
            String prefix = "";
            for (int i = 0; i < names.length; i++) {
                DynamicObjectType type = types.get(prefix);
                String alias = aliases.get(prefix);
                DynamicProperty property = findProperty(type, names[i]);
                if (property == null) {
                    throw new IllegalArgumentException("No property " + names[i] + " in " + type.getName()
                            + " (path " + path + ")");
                }
                boolean last = i == names.length - 1;
                String next = prefix.isEmpty() ? property.getName() : prefix + "." + property.getName();
                if (last && property instanceof EntryProp) {
                    throw new IllegalArgumentException("Path " + path + " ends at an entry");
                }
                if (property instanceof EntryProp) {
                    EntryProp entry = (EntryProp) property;
                    join(next, entry.getItemType(), " left join " + entry.getItemType().getAlias() + " %s on %s."
                            + entry.getFkColumn() + " = " + alias + "." + column(type.getPrimaryKey()));
                } else if (property instanceof DynamicComplexProperty) {
                    DynamicObjectType refType = ((DynamicComplexProperty) property).getComplexType();
                    if (last || refType == null) {
                        return new Field(alias + "." + column(property), property);
                    }
                    if (i == names.length - 2 && findProperty(refType, names[i + 1]) == refType.getPrimaryKey()) {
                        return new Field(alias + "." + column(property), property);
                    }
                    join(next, refType, " left join " + refType.getAlias() + " %s on %s." + column(refType.getPrimaryKey())
                            + " = " + alias + "." + column(property));
                } else if (!last) {
                    throw new IllegalArgumentException("Path " + path + " goes through the simple property "
                            + names[i]);
                } else if (property.getPropertyType() == LocaleString.class) {
                    String textAlias = aliases.get(next + "#l");
                    if (textAlias == null) {
                        textAlias = "t" + aliases.size();
                        aliases.put(next + "#l", textAlias);
                        joins.add(" left join " + type.getAlias() + "_l " + textAlias + " on " + textAlias + ".fid = "
                                + alias + "." + column(type.getPrimaryKey()) + " and " + textAlias + ".flocaleid = ?");
                        params.add(currentLocale());
                    }
                    return new Field("coalesce(" + textAlias + "." + column(property) + ", " + alias + "."
                            + column(property) + ")", property);
                } else {
                    return new Field(alias + "." + column(property), property);
                }
                prefix = next;
            }
            throw new IllegalArgumentException("Empty path");
        }

        private void join(String path, DynamicObjectType type, String sqlFormat) {
            if (!aliases.containsKey(path)) {
                String alias = "t" + aliases.size();
                aliases.put(path, alias);
                types.put(path, type);
                joins.add(String.format(sqlFormat, alias, alias));
            }
        }

        // A filter and the filters joined to it, left to right.
        private String condition(QFilter filter, List<Object> whereParams) {
            String sql = compare(filter.getProperty(), filter.getCP(), filter.getValue(), whereParams);
            for (QFilter.QFilterNest nest : filter.getNests()) {
                sql = "(" + sql + ") " + ("or".equalsIgnoreCase(nest.getOp()) ? "or" : "and") + " ("
                        + condition(nest.getFilter(), whereParams) + ")";
            }
            return sql;
        }

        private String compare(String path, String cp, Object value, List<Object> whereParams) {
            Field field = field(path);
            String op = cp == null ? "=" : cp.trim().toLowerCase(Locale.ROOT).replaceAll("\\s+", " ");
            boolean number = keyType(field.property) == Long.class;
            String empty = number ? field.sql + " is null or " + field.sql + " = 0"
                    : field.property.getPropertyType() == String.class || field.property.getPropertyType() == LocaleString.class
                            ? field.sql + " is null or trim(" + field.sql + ") = ''" : field.sql + " is null";
            switch (op) {
                case "is null":
                    return empty;
                case "is not null":
                    return "not (" + empty + ")";
                case "in":
                case "not in": {
                    List<Object> values = new ArrayList<>();
                    for (Object item : items(value)) {
                        values.add(dbValue(field.property, item));
                    }
                    if (values.isEmpty()) {
                        return "in".equals(op) ? "1 = 0" : "1 = 1";
                    }
                    whereParams.addAll(values);
                    return field.sql + " " + op + " (" + marks(values.size()) + ")";
                }
                case "like":
                case "not like":
                    whereParams.add(value == null ? null : value.toString());
                    return field.sql + " " + op + " ?";
                case "=":
                case "==":
                    if (value == null || number && dbValue(field.property, value).equals(0L)) {
                        return empty;
                    }
                    break;
                case "!=":
                case "<>":
                    if (value == null || number && dbValue(field.property, value).equals(0L)) {
                        return "not (" + empty + ")";
                    }
                    op = "<>";
                    break;
                case ">":
                case ">=":
                case "<":
                case "<=":
                    break;
                default:
                    throw new IllegalArgumentException("Unknown compare " + cp + " in a filter on " + path);
            }
            whereParams.add(dbValue(field.property, value));
            return field.sql + " " + op + " ?";
        }
    }

    private static Collection<?> items(Object value) {
        if (value instanceof Collection) {
            return (Collection<?>) value;
        }
        if (value instanceof Object[]) {
            return Arrays.asList((Object[]) value);
        }
        if (value != null && value.getClass().isArray()) {
            List<Object> items = new ArrayList<>();
            for (int i = 0; i < Array.getLength(value); i++) {
                items.add(Array.get(value, i));
            }
            return items;
        }
        return value == null ? Collections.emptyList() : Collections.singletonList(value);
    }

    private static String currentLocale() {
        RequestContext context = RequestContext.get();
        return context == null || context.getLang() == null ? StandInDatabase.DEFAULT_LOCALE : context.getLang().name();
    }
}
