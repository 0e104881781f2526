// Stand-in for the kd.bos host platform: an item of entity metadata (an entity or a field) under its parent.
package kd.bos.metadata.entity;

import kd.bos.metadata.AbstractElement;

// T: the runtime type or property the item stands for.
public abstract class EntityItem<T> extends AbstractElement {

    private String parentId;

    public void setParentId(String parentId) {
        this.parentId = parentId;
    }

    public String getParentId() {
        return parentId;
    }
}
