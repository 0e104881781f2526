// Stand-in for the kd.bos host platform: moves the selected rows of an entry to the bottom.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public class SetEntryBottom extends FormOperate {
    private final String entryKey;

    public SetEntryBottom(String entryKey, IFormView view) {
        this.entryKey = entryKey;
        setView(view);
    }

    @Override
    public OperationResult invokeOperation() {
        return moveSelectedRows(entryKey, false);
    }
}
