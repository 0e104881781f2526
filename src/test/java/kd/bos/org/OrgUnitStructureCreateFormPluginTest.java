/*
 * Creates and edits orgs through the org form opened by OrgBillPluginTest.openOrg, then reads
 * their stored structure rows back. The views helper loads an org, asserts that each structure row
 * hangs under 100000, and returns the sorted view ids. Saves of a new org go through a helper that
 * answers Yes to the confirmation the first save raises.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Set;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** Before the save the form builds one structure row per ticked business's default view. */
class OrgUnitStructureCreateFormPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    private static Set<Long> views(Object org) {
        Set<Long> views = new TreeSet<>();
        for (DynamicObject row : BusinessDataServiceHelper.loadSingle(org, "bos_org")
                .getDynamicObjectCollection("structure")) {
            // Every row's viewparent must be the root, whichever view the row is in.
            assertEquals(OrgTestData.ROOT_ID, row.getDynamicObject("viewparent").getLong("id"));
            views.add(row.getDynamicObject("view").getLong("id"));
        }
        return views;
    }

    /**
     * The save pauses on a confirmation, so it completes only after Yes.
     */
    private static void save(BaseView view) {
        view.invokeOperation("save");
        view.answerConfirm(MessageBoxResult.Yes);
    }

    @Test
    void aNewOrgGetsARowPerTickedDefaultView() {
        BaseView view = OrgBillPluginTest.openOrg(null, OrgTestData.ROOT_ID);
        view.getModel().setValue("number", "n1");
        view.getModel().setValue("name", "新组织");
        // With fisadministrative set, the stored org gets rows in views 1, 15 and 16.
        view.getModel().setValue("fisadministrative", true);
        save(view);

        Object pk = view.getModel().getDataEntity().getPkValue();
        assertEquals(new TreeSet<>(Arrays.asList(1L, 15L, 16L)), views(pk));
    }

    @Test
    void selfParentIsRefusedAndDroppingAViewAsksFirst() {
        // Saved already holding rows in views 1, 15 and 16.
        DynamicObject org = OrgTestData.newOrg("n1", "n1", OrgTestData.ROOT_ID, 1L, 15L, 16L);
        org.set("fisadministrative", true);
        assertTrue(OrgTestData.save(org).isSuccess());
        Object pk = org.getPkValue();

        BaseView edit = OrgBillPluginTest.openOrg(pk, null);
        // Making the org its own parent makes the save end with message M00192 and no
        // confirmation.
        edit.getModel().setValue("parent", pk);
        edit.invokeOperation("save");
        assertEquals(OrgMessage.getMessage("M00192"), edit.getMessages().get(edit.getMessages().size() - 1).getText());
        assertTrue(edit.getConfirms().isEmpty());

        edit.getModel().setValue("parent", OrgTestData.ROOT_ID);
        // Clearing fisadministrative while a row exists in view 1 makes the save ask first, with
        // callback id saveConfirmFlag_deleteView.
        edit.getModel().setValue("fisadministrative", false);
        edit.invokeOperation("save");
        // the stand-in's texts carry codes only: the quoted view names (M00072) stay codes too
        assertEquals("saveConfirmFlag_deleteView", edit.getConfirms().get(0).getCallBackId());
        assertTrue(edit.getConfirms().get(0).getMessage().startsWith("M00190"));
        // Nothing is stored while the box is open, so all three rows remain.
        assertEquals(3, views(pk).size());
        edit.answerConfirm(MessageBoxResult.Yes);
        // After Yes, the view 1 row is removed and the rows in views 15 and 16 stay.
        assertEquals(new TreeSet<>(Arrays.asList(15L, 16L)), views(pk));
    }
}
