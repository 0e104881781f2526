// Stand-in for the kd.bos host platform: the state of a DynamicObject (loaded or new, changed properties).
package kd.bos.dataentity.entity;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.metadata.IDataEntityProperty;

public class DataEntityState {

    private boolean fromDatabase;
    private final List<IDataEntityProperty> bizChangedProperties = new ArrayList<>();

    public boolean getFromDatabase() {
        return fromDatabase;
    }

    public void setFromDatabase(boolean fromDatabase) {
        this.fromDatabase = fromDatabase;
    }

    // The properties set to a new value since the object was made or loaded; removing one clears it.
    public List<IDataEntityProperty> getBizChangedProperties() {
        return bizChangedProperties;
    }
}
