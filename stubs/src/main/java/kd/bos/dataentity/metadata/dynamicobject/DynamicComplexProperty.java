// Stand-in for the kd.bos host platform: a reference property whose value is a DynamicObject.
package kd.bos.dataentity.metadata.dynamicobject;

import kd.bos.dataentity.entity.DynamicObject;

public class DynamicComplexProperty extends DynamicProperty {

    private DynamicObjectType complexType;

    public DynamicComplexProperty(String name, DynamicObjectType complexType) {
        super(name, DynamicObject.class, null);
        this.complexType = complexType;
    }

    public DynamicObjectType getComplexType() {
        return complexType;
    }

    public void setComplexType(DynamicObjectType complexType) {
        this.complexType = complexType;
    }

    // A raw id becomes an object of the referenced type holding only that id; 0 or blank is no reference.
    @Override
    public Object convertValue(Object value) {
        if (value == null || value instanceof DynamicObject) {
            return value;
        }
        String text = value.toString().trim();
        if (text.isEmpty() || "0".equals(text)) {
            return null;
        }
        DynamicObjectType type = getComplexType();
        if (type == null || type.getPrimaryKey() == null) {
            return value;
        }
        DynamicObject ref = new DynamicObject(type);
        ref.set(type.getPrimaryKey(), value);
        return ref;
    }
}
