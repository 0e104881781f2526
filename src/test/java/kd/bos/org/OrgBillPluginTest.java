/*
 * Checks the bos_org edit form. With multi-org mode set through the app parameter, a new org under
 * the root gets pattern 4, and its accounting flag and tabs follow the pattern chosen. In the mode
 * the reset database starts in, business flags are locked per org, and clearing a flag the root
 * still needs as head of a view with children is reverted with a message.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.param.service.IParameterHelperService;
import kd.bos.service.ServiceSvcFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.parameter.SystemParamServiceHelper;

/** The org edit form locks and shows business flags by mode, follows the pattern and keeps flags of view heads. */
class OrgBillPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    /**
     * Writes orgmanagemode "3" to app "15" at the parameter root org; tests that do not call this
     * run in the mode the reset database starts with.
     */
    static void multiOrgMode() {
        long paramRoot = ((IParameterHelperService) ServiceSvcFactory.getService(IParameterHelperService.class))
                .getParamRootOrgId();
        SystemParamServiceHelper.saveAppParameter("15", paramRoot, 0L, null,
                Collections.singletonMap("orgmanagemode", "3"));
    }

    /**
     * A null pk opens a new bill, and a given pk opens that org in edit status. parent is passed
     * as a custom parameter in both cases, even when it is null.
     */
    static BaseView openOrg(Object pk, Object parent) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_org");
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
        }
        parameter.setCustomParam("parent", parent);
        return StandInHost.openForm(parameter);
    }

    @Test
    void aNewOrgUnderTheRootGetsPatternFourAndFollowsItsPattern() {
        multiOrgMode();
        BaseView view = openOrg(null, OrgTestData.ROOT_ID);
        // the corporate-count check (a licence count) refuses pattern 1
        assertEquals(4L, ((DynamicObject) view.getModel().getValue("orgpattern")).getLong("id"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("fisaccounting"));
        assertEquals(Boolean.FALSE, view.getVisible("tabpageap"));
        assertEquals(Boolean.FALSE, view.getVisible("fispresetbiz1"));
        // Defaults set while the form opens must not mark the model as changed.
        assertFalse(view.getModel().getDataChanged());

        // Accounting is cleared first and then pattern 1 is chosen; the pattern change sets the
        // flag back to true and shows the tabpageap tab.
        view.getModel().setValue("fisaccounting", false);
        view.getModel().setValue("orgpattern", 1L);
        assertEquals(Boolean.TRUE, view.getVisible("tabpageap"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("fisaccounting"));
    }

    @Test
    void businessFlagsAreLockedByModeAndKeptForViewHeads() {
        // Every structure row of the root is rewritten: isleaf is true except for view 15, and
        // isfreeze is true only for view 1. So the root heads view 15, is a leaf in view 16, and
        // its view-1 business is frozen.
        DynamicObject root = OrgTestData.load(BusinessDataServiceHelper.loadSingle(OrgTestData.ROOT_ID, "bos_org"));
        for (DynamicObject row : root.getDynamicObjectCollection("structure")) {
            row.set("isleaf", row.getLong("view") != 15L);
            row.set("isfreeze", row.getLong("view") == 1L);
        }
        SaveServiceHelper.save(new DynamicObject[] {root});
        // A second org with no parent, used to check locking on an org other than the root.
        DynamicObject other = OrgTestData.newOrg("o1", "o1", null);
        SaveServiceHelper.save(new DynamicObject[] {other});

        // single mode: an org other than the root has every business flag locked, the root only accounting
        BaseView otherView = openOrg(other.getPkValue(), null);
        assertEquals(Boolean.FALSE, otherView.getEnable("fisbusinessunit"));
        assertEquals(Boolean.FALSE, otherView.getEnable("fisadministrative"));
        BaseView rootView = openOrg(OrgTestData.ROOT_ID, null);
        assertEquals(Boolean.FALSE, rootView.getEnable("fisaccounting"));
        // the frozen administrative business is locked too, the business unit is not
        assertEquals(Boolean.FALSE, rootView.getEnable("fisadministrative"));
        // null means the plugin never set enablement for this field, unlike the explicit FALSE
        // values above.
        assertEquals(null, rootView.getEnable("fisbusinessunit"));

        // the root heads view 15 with children: its business-unit flag is given back
        rootView.getModel().setValue("fisbusinessunit", false);
        assertEquals(Boolean.TRUE, rootView.getModel().getValue("fisbusinessunit"));
        assertEquals(OrgMessage.getMessage("M00225", "业务单元"), rootView.getMessages().get(0).getText());
        // the root is a leaf of view 16: accounting may be cleared
        rootView.getModel().setValue("fisaccounting", false);
        assertEquals(Boolean.FALSE, rootView.getModel().getValue("fisaccounting"));
        // There is still only one message: clearing accounting on a view-16 leaf raised none.
        assertEquals(1, rootView.getMessages().size());
    }
}
