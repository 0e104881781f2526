// Stand-in for the kd.bos host platform: an entity operation run from a form or list, with its option and selected rows.
package kd.bos.entity.operate;

import kd.bos.dataentity.OperateOption;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.operate.FormOperate;

public class DefaultEntityOperate extends FormOperate {

    private final OperateOption option = OperateOption.create();
    // The list rows the operation runs on; a plugin may fill it before the operation runs.
    private final ListSelectedRowCollection listSelectedData = new ListSelectedRowCollection();

    public OperateOption getOption() {
        return option;
    }

    public ListSelectedRowCollection getListSelectedData() {
        return listSelectedData;
    }
}
