// Stand-in for the kd.bos host platform: an entry shown as cards; knows the editors of its fields.
package kd.bos.form.cardentry;

import java.util.ArrayList;
import java.util.List;

import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.FieldEdit;

public class CardEntry extends EntryGrid {
    private final List<FieldEdit> fieldEdits = new ArrayList<>();

    public List<FieldEdit> getFieldEdits() {
        return fieldEdits;
    }
}
