// Stand-in for the kd.bos host platform: builds the filter-grid columns of an entity type.
package kd.bos.entity;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;

public class EntityTypeUtil {

    // One column per header field of the entity (entries and the primary key left out): {fieldName, fieldCaption}.
    public List<Map<String, Object>> getFilterColumns(MainEntityType entityType) {
        List<Map<String, Object>> columns = new ArrayList<>();
        for (IDataEntityProperty property : entityType.getProperties()) {
            if (property instanceof DynamicCollectionProperty || property == entityType.getPrimaryKey()) {
                continue;
            }
            LocaleString caption = property.getDisplayName();
            Map<String, Object> column = new HashMap<>();
            column.put("fieldName", property.getName());
            column.put("fieldCaption", caption == null ? property.getName() : caption.getLocaleValue());
            columns.add(column);
        }
        return columns;
    }
}
