// Stand-in for the kd.bos host platform: an operation of a form, known by its key.
package kd.bos.form.operate;

import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.IFormView;

public abstract class AbstractOperate {
    private String operateKey;
    private IFormView view;

    public String getOperateKey() {
        return operateKey;
    }

    public void setOperateKey(String operateKey) {
        this.operateKey = operateKey;
    }

    public IFormView getView() {
        return view;
    }

    public void setView(IFormView view) {
        this.view = view;
    }

    // Runs the operation of this key on its view.
    public OperationResult invokeOperation() {
        return view.invokeOperation(operateKey);
    }
}
