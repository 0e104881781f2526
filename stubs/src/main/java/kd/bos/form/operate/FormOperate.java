// Stand-in for the kd.bos host platform: an operation run on a form page.
package kd.bos.form.operate;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.control.EntryGrid;

public class FormOperate extends AbstractOperate {

    // Moves the rows selected in the entry's grid to the top or the bottom, keeping their order; they
    // stay selected.
    protected OperationResult moveSelectedRows(String entryKey, boolean toTop) {
        EntryGrid grid = getView().getControl(entryKey);
        DynamicObjectCollection rows = getView().getModel().getEntryEntity(entryKey);
        int[] selected = grid.getSelectRows().clone();
        Arrays.sort(selected);
        List<DynamicObject> moved = new ArrayList<>();
        List<DynamicObject> others = new ArrayList<>(rows);
        for (int index : selected) {
            moved.add(rows.get(index));
        }
        others.removeAll(moved);
        rows.clear();
        rows.addAll(toTop ? moved : others);
        rows.addAll(toTop ? others : moved);
        int first = toTop ? 0 : others.size();
        int[] newSelection = new int[moved.size()];
        for (int i = 0; i < newSelection.length; i++) {
            newSelection[i] = first + i;
        }
        grid.getEntryState().setSelectedRows(newSelection);
        getView().getModel().setDataChanged(true);
        OperationResult result = new OperationResult();
        result.setSuccess(true);
        return result;
    }
}
