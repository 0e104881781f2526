// Stand-in for the kd.bos host platform: base of the form data models; can fill an entry from a table of values.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public abstract void batchCreateNewEntryRow(String entryKey, TableValueSetter tableValueSetter);
}
