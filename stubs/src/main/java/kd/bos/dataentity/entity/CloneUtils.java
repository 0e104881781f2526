// Stand-in for the kd.bos host platform: copies a DynamicObject into a (possibly other) type.
package kd.bos.dataentity.entity;

import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;

public class CloneUtils {

    private final boolean clearPrimaryKeyValue;

    // The stand-in keeps no non-database properties, so onlyDbProperty changes nothing.
    public CloneUtils(boolean onlyDbProperty, boolean clearPrimaryKeyValue) {
        this.clearPrimaryKeyValue = clearPrimaryKeyValue;
    }

    // A new object of the given type holding the source's values of the properties both types have;
    // entries are copied row by row, references are shared, texts per language are copied.
    public Object clone(DynamicObjectType type, DynamicObject source) {
        DynamicObject target = new DynamicObject(type);
        DynamicObjectType sourceType = source.getDynamicObjectType();
        for (IDataEntityProperty property : type.getProperties()) {
            DynamicProperty sourceProperty = sourceType.getProperty(property.getName());
            if (sourceProperty == null) {
                continue;
            }
            if (clearPrimaryKeyValue && property == type.getPrimaryKey()) {
                continue;
            }
            Object value = source.get(sourceProperty);
            if (property instanceof DynamicCollectionProperty) {
                DynamicObjectType itemType = ((DynamicCollectionProperty) property).getItemType();
                DynamicObjectCollection rows = target.getDynamicObjectCollection(property);
                for (DynamicObject row : (DynamicObjectCollection) value) {
                    rows.add((DynamicObject) clone(itemType, row));
                }
                continue;
            }
            if (value instanceof LocaleString) {
                LocaleString copy = new LocaleString();
                copy.putAll((LocaleString) value);
                value = copy;
            }
            target.set(property, value);
        }
        target.getDataEntityState().setFromDatabase(!clearPrimaryKeyValue && source.getDataEntityState().getFromDatabase());
        target.getDataEntityState().getBizChangedProperties().clear();
        return target;
    }
}
