// Stand-in for the kd.bos host platform: a simple property of a DynamicObjectType.
package kd.bos.dataentity.metadata.dynamicobject;

import java.math.BigDecimal;
import java.sql.Timestamp;
import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DynamicProperty implements IDataEntityProperty {

    private String name;
    private Class<?> propertyType;
    private Object defaultValue;
    private LocaleString displayName;
    private String alias;

    public DynamicProperty(String name, Class<?> propertyType, Object defaultValue) {
        this.name = name;
        this.propertyType = propertyType;
        this.defaultValue = defaultValue;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public Class<?> getPropertyType() {
        return propertyType;
    }

    public Object getDefaultValue() {
        return defaultValue;
    }

    public void setDefaultValue(Object defaultValue) {
        this.defaultValue = defaultValue;
    }

    @Override
    public LocaleString getDisplayName() {
        return displayName;
    }

    public void setDisplayName(LocaleString displayName) {
        this.displayName = displayName;
    }

    // The column name of the property.
    public String getAlias() {
        return alias;
    }

    public void setAlias(String alias) {
        this.alias = alias;
    }

    // The value DynamicObject.set stores: coerced to the declared type where the type is known.
    public Object convertValue(Object value) {
        Class<?> type = propertyType;
        if (value == null || type == null || type == Object.class || type.isInstance(value)) {
            return value;
        }
        if (type == LocaleString.class) {
            return new LocaleString(value.toString());
        }
        if (value instanceof DynamicObject) {
            value = ((DynamicObject) value).getPkValue();
            if (value == null || type.isInstance(value)) {
                return value;
            }
        }
        if (type == String.class) {
            return value instanceof LocaleString ? ((LocaleString) value).getLocaleValue() : value.toString();
        }
        if (type == Boolean.class || type == boolean.class) {
            return toBoolean(value);
        }
        if (value instanceof String && ((String) value).trim().isEmpty()) {
            return defaultValue;
        }
        if (type == Long.class || type == long.class) {
            return value instanceof Number ? ((Number) value).longValue() : Long.valueOf(value.toString().trim());
        }
        if (type == Integer.class || type == int.class) {
            return value instanceof Number ? ((Number) value).intValue()
                    : value instanceof Boolean ? (((Boolean) value) ? 1 : 0) : Integer.valueOf(value.toString().trim());
        }
        if (type == BigDecimal.class) {
            return new BigDecimal(value.toString().trim());
        }
        if (type == Date.class || type == Timestamp.class) {
            if (value instanceof Date) {
                return value;
            }
            if (value instanceof Number) {
                return new Date(((Number) value).longValue());
            }
            // Text such as "2024-01-31" or "2024-01-31 08:00:00".
            String text = value.toString().trim();
            return Timestamp.valueOf(text.length() == 10 ? text + " 00:00:00" : text);
        }
        return value;
    }

    static Boolean toBoolean(Object value) {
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
        return name;
    }
}
