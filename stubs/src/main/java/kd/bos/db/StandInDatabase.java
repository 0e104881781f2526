// Stand-in for the kd.bos host platform: the database behind the stand-in (H2 in memory), its tables made from the
// project's metadata and filled with its preset data.
package kd.bos.db;

import java.sql.Connection;
import java.sql.DriverManager;
import java.sql.PreparedStatement;
import java.sql.SQLException;
import java.sql.Statement;
import java.sql.Timestamp;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.property.EntryProp;
import kd.bos.metadata.MetaFiles;
import kd.bos.orm.StandInOrm;

public final class StandInDatabase {

    // The language of preset texts and of the texts kept in the main tables.
    public static final String DEFAULT_LOCALE = "zh_CN";

    private static final String URL = "jdbc:h2:mem:bos;DB_CLOSE_DELAY=-1";

    // Each thread's connection outside transactions (auto-commit).
    private static final ThreadLocal<Connection> AUTO_COMMIT = new ThreadLocal<>();

    private static final List<Runnable> RESET_LISTENERS = new CopyOnWriteArrayList<>();

    private static final Set<String> TABLES = ConcurrentHashMap.newKeySet();

    private static volatile boolean started;

    private StandInDatabase() {
    }

    // The connection of the thread's open transaction, else the thread's auto-commit connection. The database is made
    // (tables and preset data) at first use.
    public static Connection connection() {
        if (!started) {
            synchronized (StandInDatabase.class) {
                if (!started) {
                    reset();
                }
            }
        }
        Connection connection = TXHandle.currentConnection();
        if (connection != null) {
            return connection;
        }
        try {
            connection = AUTO_COMMIT.get();
            if (connection == null || connection.isClosed()) {
                connection = newConnection();
                AUTO_COMMIT.set(connection);
            }
            return connection;
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // A new connection to the database.
    public static Connection newConnection() {
        try {
            return DriverManager.getConnection(URL);
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage(), e);
        }
    }

    // Drops everything, makes the tables again with the preset data, and clears the stand-in's caches.
    public static synchronized void reset() {
        started = true;
        try (Connection connection = newConnection(); Statement statement = connection.createStatement()) {
            statement.execute("drop all objects");
            TABLES.clear();
            for (Map.Entry<String, Map<String, String>> table : schema().entrySet()) {
                StringBuilder ddl = new StringBuilder("create table ").append(table.getKey()).append(" (");
                String separator = "";
                for (Map.Entry<String, String> column : table.getValue().entrySet()) {
                    ddl.append(separator).append(column.getKey()).append(' ').append(column.getValue());
                    separator = ", ";
                }
                statement.execute(ddl.append(')').toString());
                TABLES.add(table.getKey().toLowerCase(Locale.ROOT));
            }
        } catch (SQLException e) {
            throw new IllegalStateException("Cannot make the stand-in's tables: " + e.getMessage(), e);
        }
        for (String number : MetaFiles.numbers("data")) {
            StandInOrm.save(presetObjects(number));
        }
        for (Runnable listener : RESET_LISTENERS) {
            listener.run();
        }
    }

    // Runs at every reset, after the preset data is back (for the stand-in's caches of data).
    public static void addResetListener(Runnable listener) {
        RESET_LISTENERS.add(listener);
    }

    public static boolean hasTable(String table) {
        return TABLES.contains(table.toLowerCase(Locale.ROOT));
    }

    // Runs an insert, update or delete with its parameters; returns the rows changed.
    public static int update(String sql, Object... params) {
        try (PreparedStatement statement = connection().prepareStatement(sql)) {
            bind(statement, params);
            return statement.executeUpdate();
        } catch (SQLException e) {
            throw new IllegalStateException(e.getMessage() + " [" + sql + "]", e);
        }
    }

    // Sets the parameters: dates as timestamps, booleans as '1'/'0' (as the tables keep them).
    public static void bind(PreparedStatement statement, Object[] params) throws SQLException {
        for (int i = 0; params != null && i < params.length; i++) {
            Object value = params[i];
            if (value instanceof Boolean) {
                value = ((Boolean) value) ? "1" : "0";
            } else if (value instanceof Date && !(value instanceof Timestamp)) {
                value = new Timestamp(((Date) value).getTime());
            }
            statement.setObject(i + 1, value);
        }
    }

    // ---------------------------------------------------------------------------------------------
    // Tables: the union of the columns every entity (and entry, and text table) gives its table.

    private static Map<String, Map<String, String>> schema() {
        Map<String, Map<String, String>> tables = new LinkedHashMap<>();
        for (String number : MetaFiles.numbers("metadata")) {
            DynamicObjectType type = EntityMetadataCache.getDataEntityType(number);
            if (type != null && type.getAlias() != null) {
                addColumns(tables, type, null, null);
            }
        }
        return tables;
    }

    private static void addColumns(Map<String, Map<String, String>> tables, DynamicObjectType type, String fkColumn,
            String fkType) {
        // An entry with no table is a form's own entry: it is not stored.
        if (type.getAlias() == null) {
            return;
        }
        Map<String, String> columns = tables.computeIfAbsent(type.getAlias(), name -> new LinkedHashMap<>());
        String pkType = sqlType(type.getPrimaryKey());
        columns.putIfAbsent(type.getPrimaryKey().getAlias(), pkType + " not null primary key");
        if (fkColumn != null) {
            columns.putIfAbsent(fkColumn, fkType);
        }
        for (IDataEntityProperty p : type.getProperties()) {
            DynamicProperty property = (DynamicProperty) p;
            if (property instanceof EntryProp) {
                addColumns(tables, ((EntryProp) property).getItemType(), ((EntryProp) property).getFkColumn(), pkType);
            } else if (property != type.getPrimaryKey()) {
                columns.putIfAbsent(property.getAlias(), sqlType(property));
                if (property.getPropertyType() == LocaleString.class) {
                    Map<String, String> texts = tables.computeIfAbsent(type.getAlias() + "_l",
                            name -> new LinkedHashMap<>());
                    texts.putIfAbsent("fpkid", "bigint not null primary key");
                    texts.putIfAbsent("fid", pkType);
                    texts.putIfAbsent("flocaleid", "varchar(10)");
                    texts.putIfAbsent(property.getAlias(), "varchar");
                }
            }
        }
    }

    private static String sqlType(DynamicProperty property) {
        Class<?> type = StandInOrm.keyType(property);
        if (type == Long.class) {
            return "bigint default 0";
        }
        if (type == Boolean.class) {
            return "char(1) default '0'";
        }
        if (type == Integer.class) {
            return "int default 0";
        }
        if (type == java.math.BigDecimal.class) {
            return "decimal(28, 10) default 0";
        }
        if (type == Date.class) {
            return "timestamp";
        }
        return "varchar default ''";
    }

    // ---------------------------------------------------------------------------------------------
    // Preset data: data/<entity>.json, rows of property values (refs as pks, texts in the default language,
    // entries as arrays of rows).

    private static DynamicObject[] presetObjects(String number) {
        DynamicObjectType type = EntityMetadataCache.getDataEntityType(number);
        if (type == null) {
            throw new IllegalStateException("data/" + number + ".json has no metadata/" + number + ".json");
        }
        JSONArray rows = MetaFiles.readData(number);
        List<DynamicObject> objects = new ArrayList<>();
        for (int i = 0; rows != null && i < rows.size(); i++) {
            objects.add(presetObject(type, rows.getJSONObject(i)));
        }
        return objects.toArray(new DynamicObject[0]);
    }

    private static DynamicObject presetObject(DynamicObjectType type, JSONObject row) {
        DynamicObject object = new DynamicObject(type);
        for (Map.Entry<String, Object> value : row.entrySet()) {
            DynamicProperty property = type.getProperty(value.getKey());
            if (property == null) {
                throw new IllegalStateException("data of " + type.getName() + ": no property " + value.getKey());
            }
            if (property instanceof EntryProp) {
                DynamicObjectCollection entryRows = object.getDynamicObjectCollection(property);
                JSONArray items = (JSONArray) value.getValue();
                for (int i = 0; i < items.size(); i++) {
                    entryRows.add(presetObject(((EntryProp) property).getItemType(), items.getJSONObject(i)));
                }
            } else if (property.getPropertyType() == LocaleString.class) {
                LocaleString text = new LocaleString();
                text.put(DEFAULT_LOCALE, String.valueOf(value.getValue()));
                object.set(property, text);
            } else {
                object.set(property, value.getValue());
            }
        }
        return object;
    }
}
