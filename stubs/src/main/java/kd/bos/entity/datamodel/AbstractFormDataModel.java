// Stand-in for the kd.bos host platform: base of the form data models; can fill an entry from a table of values.
package kd.bos.entity.datamodel;

public abstract class AbstractFormDataModel implements IDataModel {
    public void batchCreateNewEntryRow(String entryKey, TableValueSetter tableValueSetter) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
