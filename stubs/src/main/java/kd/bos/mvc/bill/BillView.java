// Stand-in for the kd.bos host platform: the host's implementation of a bill page (an entity with a table).
package kd.bos.mvc.bill;

import com.alibaba.fastjson.JSONObject;

import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.IBillView;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.FormDataModel;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class BillView extends BaseView implements IBillView {

    public BillView(FormShowParameter showParameter, String entityId, JSONObject formMeta, BaseView parent) {
        super(showParameter, entityId, formMeta, parent);
    }

    // A bill opened in edit or view mode (the bill status first, else the status) with a pk loads that record; otherwise a new one is made.
    @Override
    protected void loadData() {
        Object pk = pkToLoad();
        if (pk == null) {
            super.loadData();
        } else {
            load(pk);
        }
    }

    private Object pkToLoad() {
        FormShowParameter parameter = getFormShowParameter();
        if (!(parameter instanceof BillShowParameter)) {
            return null;
        }
        BillShowParameter bill = (BillShowParameter) parameter;
        boolean edit = bill.getBillStatus() != null ? bill.getBillStatus() == BillOperationStatus.EDIT
                : parameter.getStatus() != OperationStatus.ADDNEW;
        return edit && bill.getPkId() != null && !"0".equals(bill.getPkId().toString()) ? bill.getPkId() : null;
    }

    // Replaces the model's data with the saved record (a String pk is accepted), then afterLoadData.
    @Override
    public void load(Object pkId) {
        DynamicObject data = BusinessDataServiceHelper.loadSingle(pkId, getEntityId());
        if (data == null) {
            throw new IllegalArgumentException("No " + getEntityId() + " with pk " + pkId);
        }
        ((FormDataModel) getModel()).setDataEntity(data);
        if (getFormShowParameter() instanceof BillShowParameter) {
            ((BillShowParameter) getFormShowParameter()).setPkId(data.getPkValue());
        }
        fireAfterLoadData();
    }

    @Override
    protected void refreshData() {
        Object pk = getModel().getDataEntity().getPkValue();
        if (pk != null && !"0".equals(pk.toString())) {
            load(pk);
        }
    }
}
