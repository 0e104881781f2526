// Stand-in for the kd.bos host platform: the data model of an open form, a DynamicObject and its entry rows.
package kd.bos.mvc;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.function.Supplier;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicCollectionProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicComplexProperty;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.datamodel.AbstractFormDataModel;
import kd.bos.entity.datamodel.TableValueSetter;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class FormDataModel extends AbstractFormDataModel {
    private final BaseView view;
    private final DynamicObjectType type;
    private final Supplier<DynamicObject> newData;
    // Field name -> the entry holding it, for every field of an entry or sub-entry.
    private final Map<String, DynamicCollectionProperty> entryOfField = new HashMap<>();
    // Entry name -> the entry holding it (sub-entries only).
    private final Map<String, DynamicCollectionProperty> parentOfEntry = new HashMap<>();
    private final Map<String, DynamicCollectionProperty> entries = new HashMap<>();
    private final Map<String, Integer> currentRows = new HashMap<>();
    private DynamicObject dataEntity;
    private int initLevel;
    private boolean dataChanged;

    // newData makes a new data entity of the type (with its defaults).
    public FormDataModel(BaseView view, DynamicObjectType type, Supplier<DynamicObject> newData) {
        this.view = view;
        this.type = type;
        this.newData = newData;
        indexEntries(type, null);
        this.dataEntity = newData.get();
    }

    private void indexEntries(DynamicObjectType owner, DynamicCollectionProperty ownerEntry) {
        for (IDataEntityProperty property : owner.getProperties()) {
            // A header field keeps its name when an entry has a field of the same name (id, seq); on a form
            // without a table (no stored header) the entry's field has it.
            if (ownerEntry != null && (type.getAlias() == null || type.getProperty(property.getName()) == null)) {
                entryOfField.put(property.getName(), ownerEntry);
            }
            if (property instanceof DynamicCollectionProperty) {
                DynamicCollectionProperty entry = (DynamicCollectionProperty) property;
                entries.put(entry.getName(), entry);
                if (ownerEntry != null) {
                    parentOfEntry.put(entry.getName(), ownerEntry);
                }
                indexEntries(entry.getItemType(), entry);
            }
        }
    }

    @Override
    public DynamicObject getDataEntity() {
        return dataEntity;
    }

    // Replaces the data entity (a loaded bill) without events.
    public void setDataEntity(DynamicObject dataEntity) {
        this.dataEntity = dataEntity;
        currentRows.clear();
        dataChanged = false;
    }

    @Override
    public IDataEntityProperty getProperty(String name) {
        DynamicCollectionProperty entry = entryOfField.get(name);
        DynamicObjectType owner = entry == null ? type : entry.getItemType();
        return owner.getProperty(name);
    }

    @Override
    public Object getValue(String name) {
        return getValue(name, -1);
    }

    // An entry field without a row reads the entry's current row; null when that row does not exist.
    @Override
    public Object getValue(String name, int rowIndex) {
        DynamicObject owner = ownerOf(name, rowIndex);
        return owner == null ? null : owner.get(name);
    }

    private DynamicObject ownerOf(String name, int rowIndex) {
        DynamicCollectionProperty entry = entryOfField.get(name);
        if (entry == null) {
            return dataEntity;
        }
        return getEntryRowEntity(entry.getName(), rowIndex < 0 ? getEntryCurrentRowIndex(entry.getName()) : rowIndex);
    }

    @Override
    public void setValue(String name, Object value) {
        setValue(name, value, -1);
    }

    // Sets the value (a ref accepts its pk, loaded into the object) and, outside beginInit/endInit,
    // fires propertyChanged on the plugins when the value changed.
    @Override
    public void setValue(String name, Object value, int rowIndex) {
        DynamicCollectionProperty entry = entryOfField.get(name);
        int row = entry == null ? 0 : rowIndex < 0 ? getEntryCurrentRowIndex(entry.getName()) : rowIndex;
        DynamicObject owner = ownerOf(name, row);
        if (owner == null) {
            throw new IndexOutOfBoundsException("No row " + row + " in entry " + entry.getName());
        }
        DynamicProperty property = owner.getDataEntityType().getProperty(name);
        Object oldValue = owner.get(name);
        owner.set(name, loadRef(property, value));
        Object newValue = owner.get(name);
        if (sameValue(oldValue, newValue) || initLevel > 0) {
            return;
        }
        dataChanged = true;
        ChangeData change = new ChangeData(row, owner, oldValue, newValue);
        view.firePropertyChanged(new PropertyChangedArgs(this, property, new ChangeData[] {change}));
    }

    // The value as set; a ref's pk becomes the stored object (when there is one).
    private static Object loadRef(DynamicProperty property, Object value) {
        if (!(property instanceof DynamicComplexProperty) || value == null || value instanceof DynamicObject
                || value.toString().trim().isEmpty() || "0".equals(value.toString().trim())) {
            return value;
        }
        DynamicObject ref = BusinessDataServiceHelper.loadSingleFromCache(value,
                ((DynamicComplexProperty) property).getComplexType());
        return ref == null ? value : ref;
    }

    private static boolean sameValue(Object a, Object b) {
        if (a instanceof DynamicObject && b instanceof DynamicObject) {
            return Objects.equals(((DynamicObject) a).getPkValue(), ((DynamicObject) b).getPkValue());
        }
        return Objects.equals(a, b);
    }

    // A new data entity; the view then fires afterCreateNewData.
    @Override
    public void createNewData() {
        setDataEntity(newData.get());
        view.fireAfterCreateNewData();
    }

    private DynamicCollectionProperty entry(String entryKey) {
        DynamicCollectionProperty entry = entries.get(entryKey);
        if (entry == null) {
            throw new IllegalArgumentException("No entry " + entryKey + " in " + type.getName());
        }
        return entry;
    }

    // The rows of the entry; a sub-entry's rows are those of its parent entry's current row.
    @Override
    public DynamicObjectCollection getEntryEntity(String entryKey) {
        DynamicCollectionProperty entry = entry(entryKey);
        DynamicCollectionProperty parent = parentOfEntry.get(entryKey);
        DynamicObject owner = parent == null ? dataEntity
                : getEntryRowEntity(parent.getName(), getEntryCurrentRowIndex(parent.getName()));
        return owner == null ? new DynamicObjectCollection(entry.getItemType(), null)
                : owner.getDynamicObjectCollection(entry);
    }

    @Override
    public DynamicObject getEntryRowEntity(String entryKey, int rowIndex) {
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        return rowIndex < 0 || rowIndex >= rows.size() ? null : rows.get(rowIndex);
    }

    @Override
    public int getEntryRowCount(String entryKey) {
        return getEntryEntity(entryKey).size();
    }

    public int getEntryCurrentRowIndex(String entryKey) {
        Integer row = currentRows.get(entryKey);
        return row == null ? 0 : row;
    }

    public void setEntryCurrentRowIndex(String entryKey, int rowIndex) {
        currentRows.put(entryKey, rowIndex);
    }

    // Appends a row with the defaults and makes it the current row.
    @Override
    public int createNewEntryRow(String entryKey) {
        // No beforeAddRow or afterAddRow reaches the plugins here, unlike the platform, which
        // fires them for a new row.
        DynamicObjectCollection rows = getEntryEntity(entryKey);
        rows.add(new DynamicObject(rows.getDynamicObjectType()));
        int row = rows.size() - 1;
        setEntryCurrentRowIndex(entryKey, row);
        markChanged();
        return row;
    }

    @Override
    public int[] batchCreateNewEntryRow(String entryKey, int rowCount) {
        int[] rows = new int[rowCount];
        for (int i = 0; i < rowCount; i++) {
            rows[i] = createNewEntryRow(entryKey);
        }
        return rows;
    }

    // One new row per row of the setter, its values set without events.
    @Override
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter tableValueSetter) {
        List<String> fields = tableValueSetter.getFields();
        for (Object[] values : tableValueSetter.getRows()) {
            DynamicObject row = getEntryRowEntity(entryKey, createNewEntryRow(entryKey));
            for (int i = 0; i < fields.size() && i < values.length; i++) {
                row.set(fields.get(i), loadRef(row.getDataEntityType().getProperty(fields.get(i)), values[i]));
            }
        }
    }

    @Override
    public void deleteEntryRow(String entryKey, int rowIndex) {
        deleteEntryRows(entryKey, new int[] {rowIndex});
    }

    // Fires beforeDeleteRow (a plugin may cancel) and afterDeleteRow around the delete.
    @Override
    public void deleteEntryRows(String entryKey, int[] rowIndexs) {
        DynamicCollectionProperty entry = entry(entryKey);
        if (!view.fireBeforeDeleteRow(entry, rowIndexs)) {
            return;
        }
        removeRows(getEntryEntity(entryKey), rowIndexs);
        int current = getEntryCurrentRowIndex(entryKey);
        int count = getEntryRowCount(entryKey);
        if (current >= count) {
            setEntryCurrentRowIndex(entryKey, Math.max(0, count - 1));
        }
        markChanged();
        view.fireAfterDeleteRow(entry, rowIndexs);
    }

    private static void removeRows(DynamicObjectCollection rows, int[] rowIndexs) {
        int[] sorted = rowIndexs.clone();
        Arrays.sort(sorted);
        for (int i = sorted.length - 1; i >= 0; i--) {
            if (sorted[i] >= 0 && sorted[i] < rows.size() && (i == sorted.length - 1 || sorted[i] != sorted[i + 1])) {
                rows.remove(sorted[i]);
            }
        }
    }

    @Override
    public void deleteEntryData(String entryKey) {
        getEntryEntity(entryKey).clear();
        setEntryCurrentRowIndex(entryKey, 0);
        markChanged();
    }

    // Rows changed on the collection itself: the collection becomes the entry's rows.
    @Override
    public void updateEntryCache(DynamicObjectCollection entryEntity) {
        for (DynamicCollectionProperty entry : entries.values()) {
            if (entry.getItemType() == entryEntity.getDynamicObjectType()) {
                DynamicObjectCollection rows = getEntryEntity(entry.getName());
                if (rows != entryEntity) {
                    List<DynamicObject> copy = new ArrayList<>(entryEntity);
                    rows.clear();
                    rows.addAll(copy);
                }
                return;
            }
        }
    }

    private void markChanged() {
        if (initLevel == 0) {
            dataChanged = true;
        }
    }

    @Override
    public void beginInit() {
        initLevel++;
    }

    @Override
    public void endInit() {
        initLevel = Math.max(0, initLevel - 1);
    }

    @Override
    public boolean getDataChanged() {
        return dataChanged;
    }

    // A model set to unchanged holds no changed marks on its data entity.
    @Override
    public void setDataChanged(boolean dataChanged) {
        this.dataChanged = dataChanged;
        if (!dataChanged) {
            dataEntity.getDataEntityState().getBizChangedProperties().clear();
        }
    }
}
