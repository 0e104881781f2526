// Stand-in for the kd.bos host platform: the editor of a field (its field, caption and text, enabled rows).
package kd.bos.form.field;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.metadata.IDataEntityProperty;
import kd.bos.form.control.Control;

public class FieldEdit extends Control {
    private String fieldKey;
    private IDataEntityProperty property;
    // What the plugins give the page to show.
    private LocaleString caption;
    private String text;
    private final Map<Integer, Boolean> rowEnable = new HashMap<>();

    public String getFieldKey() {
        return fieldKey;
    }

    public void setFieldKey(String fieldKey) {
        this.fieldKey = fieldKey;
    }

    public IDataEntityProperty getProperty() {
        return property;
    }

    public void setProperty(IDataEntityProperty property) {
        this.property = property;
    }

    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    public void setText(String text) {
        this.text = text;
    }

    /**
     * Empty in this stub; the platform's FieldEdit marks the field required.
     */
    public void setMustInput(boolean mustInput) {
    }

    public void setEnable(String lockedKey, boolean enable, int row) {
        rowEnable.put(row, enable);
    }

    public boolean isEnable(int row) {
        return !Boolean.FALSE.equals(rowEnable.get(row));
    }
}
