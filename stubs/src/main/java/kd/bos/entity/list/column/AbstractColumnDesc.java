// Stand-in for the kd.bos host platform: description of a list column (its field key).
package kd.bos.entity.list.column;

public abstract class AbstractColumnDesc {
    private String fieldKey;

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }
}
