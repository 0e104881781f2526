// Stand-in for the kd.bos host platform: the runtime metadata of an entity: its entities and fields.
package kd.bos.metadata.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.metadata.AbstractMetadata;

public class EntityMetadata extends AbstractMetadata {

    private final List<EntityItem<?>> items = new ArrayList<>();

    public List<EntityItem<?>> getItems() {
        return items;
    }

    // Null when no item has that id.
    public EntityItem<?> getItemById(String id) {
        for (EntityItem<?> item : items) {
            if (item.getId() != null && item.getId().equals(id)) {
                return item;
            }
        }
        return null;
    }
}
