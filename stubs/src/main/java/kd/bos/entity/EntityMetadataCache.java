// Stand-in for the kd.bos host platform: entity types by entity number, read from the metadata.
package kd.bos.entity;

import java.math.BigDecimal;
import java.util.Date;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.property.BasedataProp;
import kd.bos.entity.property.EntryProp;
import kd.bos.entity.property.OrgProp;
import kd.bos.metadata.MetaFiles;

public class EntityMetadataCache {

    private static final Map<String, MainEntityType> TYPES = new ConcurrentHashMap<>();

    // The type of the entity of that number (base data: BasedataEntityType, others: BillEntityType);
    // null when the project has no metadata of that number.
    public static MainEntityType getDataEntityType(String entityNumber) {
        MainEntityType type = TYPES.get(entityNumber);
        if (type == null) {
            JSONObject meta = MetaFiles.read(entityNumber);
            if (meta == null) {
                return null;
            }
            type = "basedata".equals(meta.getString("entityType")) ? new BasedataEntityType() : new BillEntityType();
            type.setName(entityNumber);
            type.setDBRouteKey("basedata");
            fill(type, meta.getString("table"), meta.getString("pkColumn"), "fid", meta.getJSONArray("properties"));
            // The base-data controllers bound to the entity (class names).
            JSONArray controllers = meta.getJSONArray("controllers");
            for (int i = 0; controllers != null && i < controllers.size(); i++) {
                ((BasedataEntityType) type).getBasedataControllersProp().add(controllers.getString(i));
            }
            MainEntityType old = TYPES.putIfAbsent(entityNumber, type);
            type = old == null ? type : old;
        }
        return type;
    }

    // The model type of a form's own fields that belong to no entity (a list form's fields): no table.
    public static MainEntityType getFormModelType(String formNumber, JSONArray properties) {
        MainEntityType type = new BillEntityType();
        type.setName(formNumber);
        fill(type, null, null, "fid", properties);
        return type;
    }

    // Table, primary key "id" and the declared properties of a type (an entity or an entry).
    private static void fill(EntityType type, String table, String pkColumn, String defaultPkColumn,
            JSONArray properties) {
        type.setAlias(table);
        String column = pkColumn == null ? defaultPkColumn : pkColumn;
        DynamicProperty pk = simple("id", Long.class, 0L, column);
        for (int i = 0; properties != null && i < properties.size(); i++) {
            // An entity may declare "id" of its own type (such as a string pk).
            if ("id".equals(properties.getJSONObject(i).getString("name"))) {
                pk = property(properties.getJSONObject(i));
                pk.setAlias(column);
            }
        }
        type.addProperty(pk);
        type.setPrimaryKey(pk);
        for (int i = 0; properties != null && i < properties.size(); i++) {
            if (!"id".equals(properties.getJSONObject(i).getString("name"))) {
                type.addProperty(property(properties.getJSONObject(i)));
            }
        }
    }

    private static DynamicProperty property(JSONObject spec) {
        String name = spec.getString("name");
        String kind = spec.getString("type");
        String column = spec.getString("column");
        Object defaultValue = spec.get("default");
        switch (kind) {
            case "localestring":
                return simple(name, LocaleString.class, null, columnOf(name, column));
            case "boolean":
                return simple(name, Boolean.class, defaultValue == null ? Boolean.FALSE : defaultValue, columnOf(name, column));
            case "int":
                return simple(name, Integer.class, defaultValue == null ? 0 : defaultValue, columnOf(name, column));
            case "long":
                return simple(name, Long.class, defaultValue == null ? 0L : defaultValue, columnOf(name, column));
            case "decimal":
                return simple(name, BigDecimal.class, defaultValue == null ? BigDecimal.ZERO : defaultValue,
                        columnOf(name, column));
            case "date":
                return simple(name, Date.class, null, columnOf(name, column));
            case "ref": {
                // A reference to bos_org is an org field.
                String refEntity = spec.getString("refEntity");
                BasedataProp ref = "bos_org".equals(refEntity) ? new OrgProp(name, refEntity)
                        : new BasedataProp(name, refEntity);
                ref.setAlias(column == null ? "f" + name.toLowerCase() + "id" : column);
                return ref;
            }
            case "mulref": {
                // Rows (fpkid, fid, fbasedataid) of its own table, one per referenced object.
                EntityType item = new EntityType();
                item.setName(name);
                fill(item, spec.getString("table"), "fpkid", "fpkid", null);
                BasedataProp ref = new BasedataProp("fbasedataid", spec.getString("refEntity"));
                ref.setAlias("fbasedataid");
                item.addProperty(ref);
                return new EntryProp(name, item, "fid");
            }
            case "entry":
            case "subentry": {
                EntityType item = new EntityType();
                item.setName(name);
                String seqColumn = spec.getString("seqColumn");
                fill(item, spec.getString("table"), spec.getString("pkColumn"), "fentryid", null);
                item.addProperty(simple("seq", Integer.class, 0, seqColumn == null ? "fseq" : seqColumn));
                JSONArray children = spec.getJSONArray("properties");
                for (int i = 0; children != null && i < children.size(); i++) {
                    item.addProperty(property(children.getJSONObject(i)));
                }
                String fkColumn = spec.getString("fkColumn");
                return new EntryProp(name, item, fkColumn == null ? "fid" : fkColumn);
            }
            default:
                // "string" and "combo" (a string with its allowed values)
                return simple(name, String.class, defaultValue == null ? "" : defaultValue.toString(),
                        columnOf(name, column));
        }
    }

    private static String columnOf(String name, String column) {
        return column == null ? "f" + name.toLowerCase() : column;
    }

    private static DynamicProperty simple(String name, Class<?> javaType, Object defaultValue, String column) {
        DynamicProperty property = new DynamicProperty(name, javaType, null);
        property.setDefaultValue(property.convertValue(defaultValue));
        property.setAlias(column);
        return property;
    }
}
