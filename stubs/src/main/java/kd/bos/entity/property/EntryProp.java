// Stand-in for the kd.bos host platform: an entry (or sub-entry, or multi-reference) whose rows live in their own table.
package kd.bos.entity.property;

import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;

public class EntryProp extends DynamicCollectionProperty {

    // The column of the row table holding the parent's pk.
    private final String fkColumn;

    public EntryProp(String name, DynamicObjectType itemType, String fkColumn) {
        super(name, itemType);
        this.fkColumn = fkColumn;
    }

    public String getFkColumn() {
        return fkColumn;
    }
}
