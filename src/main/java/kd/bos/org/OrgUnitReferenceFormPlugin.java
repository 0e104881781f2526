/*
 * Guards creating an org unit: whenever name or parent changes on a new record, it checks whether
 * an org with that name already sits under that parent in view 1. On a match the user is asked to
 * load that org instead; accepting loads it, restores the parent and locks number, name and
 * parent. Page-cache flags link the property check, the confirm callback and beforeDoOperation. A
 * pending match cancels the next operation, and saving a new record needs a confirm that then
 * re-invokes save.
 */
package kd.bos.org;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.IBillView;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Save;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class OrgUnitReferenceFormPlugin extends AbstractFormPlugin {

    /**
     * Page-cache key set to "1" once the user confirms saving a new record; it is also that
     * confirm's callback id.
     */
    private static final String SAVE_CONFIRM_FLAG = "saveConfirmFlag_reference";
    /**
     * Set to "1" while the load-existing-org confirm is open; cleared on each check and on any
     * confirm reply.
     */
    private static final String IS_ADMIN_ORG_EXISTS = "isAdminOrgExists";

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String proName = args.getProperty().getName();
        if ("name".equals(proName) || "parent".equals(proName)) {
            checkAdminOrgExists();
        }
    }

    private void checkAdminOrgExists() {
        // Cleared first so a stale match from an earlier name or parent does not keep blocking
        // operations.
        this.getPageCache().remove(IS_ADMIN_ORG_EXISTS);
        DynamicObject orgObj = this.getModel().getDataEntity();
        // not allowed operate admin org on edit page
        if (orgObj.getDataEntityState().getFromDatabase()) {
            return;
        }

        String name = orgObj.getString("name");
        if (StringUtils.isBlank(name)) {
            return;
        }

        DynamicObject parentObj = orgObj.getDynamicObject("parent");

        if (parentObj == null) {
            return;
        }

        QFilter viewFilter = new QFilter("view", "=", 1L);
        QFilter nameFilter = new QFilter("org.name", "=", name);
        long parentId = parentObj.getLong("id");
        QFilter parentFilter = new QFilter("parent", "=", parentId);
        QFilter[] filters = new QFilter[] {viewFilter, nameFilter, parentFilter};
        // Asks for at most one match. The org id and parent are put in the page cache because the
        // confirm reply is handled in a later callback.
        try (DataSet ds =
                QueryServiceHelper.queryDataSet("kd.bos.org.OrgUnitReferenceFormPlugin.checkAdminOrgExists",
                    "bos_org_structure", "org,org.number number", filters, "", 1);) {
            if (ds.hasNext()) {
                Row row = ds.next();
                this.getPageCache().put("loadAdminParentOrgId", Long.toString(parentId));
                this.getPageCache().put("loadAdminOrgId", row.getString("org"));
                this.getView().showConfirm(OrgMessage.getMessage("M00028", new Object[] {row.getString("number")}),
                    MessageBoxOptions.OKCancel, new ConfirmCallBackListener("loadAdminOrg"));
                this.getPageCache().put(IS_ADMIN_ORG_EXISTS, "1");
            }
        }
    }

    @Override
    public void confirmCallBack(MessageBoxClosedEvent evt) {
        super.confirmCallBack(evt);
        this.getPageCache().remove(IS_ADMIN_ORG_EXISTS);
        // Cancel on either confirm does nothing more; for the save confirm this leaves the flag
        // unset, so the next save asks again.
        if (evt.getResult().getValue() == MessageBoxResult.Cancel.getValue()) {
            return;
        }
        String callBackId = evt.getCallBackId();
        if ("loadAdminOrg".equals(callBackId)) {
            ((IBillView) this.getView()).load(this.getPageCache().get("loadAdminOrgId"));
            // The loaded record replaces the model data, so the parent cached before loading is
            // set again afterwards.
            this.getModel().setValue("parent", this.getPageCache().get("loadAdminParentOrgId"));
            this.getView().setEnable(Boolean.FALSE, new String[] {"number", "name", "parent"});
        } else if (SAVE_CONFIRM_FLAG.equals(callBackId)) {
            this.getPageCache().put(SAVE_CONFIRM_FLAG, "1");
            // The flag lets the re-invoked save pass beforeDoOperation without asking again.
            this.getView().invokeOperation("save");
        }
    }

    @Override
    public void beforeDoOperation(BeforeDoOperationEventArgs args) {
        // A pending admin-org confirm cancels this operation once and clears the flag.
        if ("1".equals(this.getPageCache().get(IS_ADMIN_ORG_EXISTS))) {
            this.getPageCache().remove(IS_ADMIN_ORG_EXISTS);
            args.setCancel(true);
        }
        if (args.isCancel()) {
            return;
        }

        boolean doOperation = true;
        Object source = args.getSource();
        // Only Save on a new record needs confirming; the first attempt is cancelled while the
        // confirm is shown.
        if (source instanceof Save && !getModel().getDataEntity().getDataEntityState().getFromDatabase()) {// add
            if (!"1".equals(this.getPageCache().get(SAVE_CONFIRM_FLAG))) {
                this.getView().showConfirm(OrgMessage.getMessage("M00030"), MessageBoxOptions.OKCancel,
                    new ConfirmCallBackListener(SAVE_CONFIRM_FLAG));
                args.setCancel(true);
                doOperation = false;
            }
        }

        if (doOperation) {
            super.beforeDoOperation(args);
            // The flag is cleared after one allowed operation, so each later save of a new record
            // asks again.
            this.getPageCache().remove(SAVE_CONFIRM_FLAG);
        }
    }

}
