/*
 * Opens the org form for a new org under 100000 through OrgBillPluginTest.openOrg and drives it by
 * setting field values, invoking save and answering confirmation boxes. The first test stores an
 * administrative org first, so typing its name finds a match. The second uses a name that matches
 * nothing.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.orm.query.QFilter;

/** A new org named like an admin org under the same parent offers that org; the first save asks once more. */
class OrgUnitReferenceFormPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void aMatchingAdminOrgIsLoadedOnOk() {
        // Stored through the org save operation with one row in view 1 under the root; that save
        // must succeed before the form is opened.
        DynamicObject admin = OrgTestData.newOrg("adm", "财务部", OrgTestData.ROOT_ID, 1L);
        admin.set("fisadministrative", true);
        assertTrue(OrgTestData.save(admin).isSuccess());

        // A null id opens a new org, with the root id as parent.
        BaseView view = OrgBillPluginTest.openOrg(null, OrgTestData.ROOT_ID);
        view.getModel().setValue("name", "财务部");
        // M00028 is filled with the matching org's number, so the box names adm.
        assertEquals(OrgMessage.getMessage("M00028", "adm"), view.getConfirms().get(0).getMessage());
        // while the box is open the next operation is cancelled once
        assertFalse(view.invokeOperation("save").isSuccess());
        // The cancelled save adds no second box.
        assertEquals(1, view.getConfirms().size());

        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("adm", view.getModel().getValue("number"));
        // After Yes, the form holds the stored admin org itself, keeps the root as parent, and
        // disables name.
        assertEquals(admin.getPkValue(), view.getModel().getDataEntity().getPkValue());
        assertEquals(OrgTestData.ROOT_ID, ((DynamicObject) view.getModel().getValue("parent")).getLong("id"));
        assertEquals(Boolean.FALSE, view.getEnable("name"));
    }

    @Test
    void theFirstSaveOfANewOrgAsksOnce() {
        BaseView view = OrgBillPluginTest.openOrg(null, OrgTestData.ROOT_ID);
        view.getModel().setValue("number", "n1");
        view.getModel().setValue("name", "新组织");
        // Setting number and name with no matching org raises no box.
        assertTrue(view.getConfirms().isEmpty());
        view.invokeOperation("save");
        // The save stops at confirmation M00030 and stores nothing until Yes is answered.
        assertEquals(OrgMessage.getMessage("M00030"), view.getConfirms().get(0).getMessage());
        assertFalse(QueryServiceHelper.exists("bos_org", new QFilter[] {new QFilter("number", "=", "n1")}));

        view.answerConfirm(MessageBoxResult.Yes);
        assertTrue(QueryServiceHelper.exists("bos_org", new QFilter[] {new QFilter("number", "=", "n1")}));
    }
}
