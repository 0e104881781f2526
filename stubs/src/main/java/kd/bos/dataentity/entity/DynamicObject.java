// Stand-in for the kd.bos host platform: a data entity, property values over a DynamicObjectType.
package kd.bos.dataentity.entity;

import java.math.BigDecimal;
import java.util.Collection;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class DynamicObject {

    private final DynamicObjectType dataEntityType;
    private final Map<String, Object> values = new HashMap<>();
    private final DataEntityState dataEntityState = new DataEntityState();

    public DynamicObject(DynamicObjectType dataEntityType) {
        this.dataEntityType = dataEntityType;
    }

    public DynamicObjectType getDataEntityType() {
        return dataEntityType;
    }

    public DynamicObjectType getDynamicObjectType() {
        return dataEntityType;
    }

    public DataEntityState getDataEntityState() {
        return dataEntityState;
    }

    private DynamicProperty property(String name) {
        DynamicProperty property = dataEntityType == null ? null : dataEntityType.getProperty(name);
        if (property == null) {
            throw new IllegalArgumentException("No property " + name + " in "
                    + (dataEntityType == null ? "an untyped object" : dataEntityType.getName()));
        }
        return property;
    }

    private DynamicProperty property(IDataEntityProperty property) {
        if (property instanceof DynamicProperty) {
            return (DynamicProperty) property;
        }
        return property(property.getName());
    }

    // A property name, or a dotted path through references ("org.id").
    public Object get(String name) {
        DynamicProperty property = dataEntityType == null ? null : dataEntityType.getProperty(name);
        if (property != null) {
            return get(property);
        }
        int dot = name == null ? -1 : name.indexOf('.');
        if (dot > 0) {
            Object head = get(name.substring(0, dot));
            if (head == null) {
                return null;
            }
            if (head instanceof DynamicObject) {
                return ((DynamicObject) head).get(name.substring(dot + 1));
            }
        }
        return get(property(name));
    }

    public Object get(IDataEntityProperty property) {
        DynamicProperty prop = property(property);
        String key = prop.getName();
        if (values.containsKey(key)) {
            return values.get(key);
        }
        Object value;
        if (prop instanceof DynamicCollectionProperty) {
            value = new DynamicObjectCollection(((DynamicCollectionProperty) prop).getItemType(), this);
        } else if (prop.getPropertyType() == LocaleString.class) {
            value = new LocaleString();
        } else {
            return prop.getDefaultValue();
        }
        values.put(key, value);
        return value;
    }

    public void set(String name, Object value) {
        set(property(name), value);
    }

    public void set(IDataEntityProperty property, Object value) {
        DynamicProperty prop = property(property);
        Object stored;
        if (prop instanceof DynamicCollectionProperty) {
            stored = toCollection((DynamicCollectionProperty) prop, value);
        } else {
            stored = prop.convertValue(value);
        }
        Object old = values.containsKey(prop.getName()) ? values.get(prop.getName()) : prop.getDefaultValue();
        values.put(prop.getName(), stored);
        if (!Objects.equals(old, stored)) {
            List<IDataEntityProperty> changed = dataEntityState.getBizChangedProperties();
            if (!changed.contains(prop)) {
                changed.add(prop);
            }
        }
    }

    @SuppressWarnings("unchecked")
    private DynamicObjectCollection toCollection(DynamicCollectionProperty prop, Object value) {
        DynamicObjectCollection rows = new DynamicObjectCollection(prop.getItemType(), this);
        if (value instanceof Collection) {
            rows.addAll((Collection<DynamicObject>) value);
        }
        return rows;
    }

    public String getString(String name) {
        return toStringValue(get(name));
    }

    public long getLong(String name) {
        return toLong(get(name));
    }

    public int getInt(String name) {
        return (int) toLong(get(name));
    }

    public boolean getBoolean(String name) {
        return toBoolean(get(name));
    }

    public BigDecimal getBigDecimal(String name) {
        Object value = get(name);
        if (value == null || value.toString().trim().isEmpty()) {
            return BigDecimal.ZERO;
        }
        return value instanceof BigDecimal ? (BigDecimal) value : new BigDecimal(value.toString().trim());
    }

    public Date getDate(String name) {
        Object value = get(name);
        if (value instanceof Number) {
            return new Date(((Number) value).longValue());
        }
        return (Date) value;
    }

    public DynamicObject getDynamicObject(String name) {
        return (DynamicObject) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(String name) {
        return (DynamicObjectCollection) get(name);
    }

    public DynamicObjectCollection getDynamicObjectCollection(IDataEntityProperty property) {
        return (DynamicObjectCollection) get(property);
    }

    public LocaleString getLocaleString(String name) {
        Object value = get(name);
        if (value == null || value instanceof LocaleString) {
            return (LocaleString) value;
        }
        return new LocaleString(toStringValue(value));
    }

    // The primary key value; null when the type has no primary key.
    public Object getPkValue() {
        DynamicProperty pk = dataEntityType == null ? null : dataEntityType.getPrimaryKey();
        return pk == null ? null : get(pk);
    }

    private static String toStringValue(Object value) {
        if (value == null) {
            return null;
        }
        if (value instanceof LocaleString) {
            return ((LocaleString) value).getLocaleValue();
        }
        if (value instanceof DynamicObject) {
            Object pk = ((DynamicObject) value).getPkValue();
            return pk == null ? null : pk.toString();
        }
        return value.toString();
    }

    private static long toLong(Object value) {
        if (value == null) {
            return 0L;
        }
        if (value instanceof Number) {
            return ((Number) value).longValue();
        }
        if (value instanceof Boolean) {
            return ((Boolean) value) ? 1L : 0L;
        }
        if (value instanceof DynamicObject) {
            return toLong(((DynamicObject) value).getPkValue());
        }
        if (value instanceof Date) {
            return ((Date) value).getTime();
        }
        String text = value.toString().trim();
        return text.isEmpty() ? 0L : new BigDecimal(text).longValue();
    }

    private static boolean toBoolean(Object value) {
        if (value == null) {
            return false;
        }
        if (value instanceof Boolean) {
            return (Boolean) value;
        }
        if (value instanceof Number) {
            return ((Number) value).intValue() != 0;
        }
        String text = value.toString().trim();
        return "1".equals(text) || "true".equalsIgnoreCase(text);
    }

    @Override
    public String toString() {
        return (dataEntityType == null ? "DynamicObject" : dataEntityType.getName()) + values;
    }
}
