/*
 * Opens the bos_org_changerecord wizard on a reset StandInDatabase, either as a new record or as a
 * saved record opened as base data in EDIT status with a view custom param. A new record must list
 * the root's views with their sync flags and show the old root number and the subscribed events.
 * Its next step is refused until the new root has a number and name that are filled, not already
 * used and free of the long-number and long-name separators. After a save, the check tab polls the
 * record's check report rows and turns the form to VIEW once they carry a status. A saved record
 * shows its new root or a failure text, and a record still running does not open at all.
 */
package kd.bos.org.change;

import static kd.bos.org.OrgTestData.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.db.StandInDatabase;
import kd.bos.form.container.Tab;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The reset-root wizard lists the views and the old root, checks the new root and saves the record's rows. */
class OrgResetRootFormPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    private static BaseView open(Object pk) {
        // a saved record opens from the list as base data
        BillShowParameter parameter = pk == null ? new BillShowParameter() : new BaseShowParameter();
        parameter.setFormId("bos_org_changerecord");
        // Without a pk the form starts blank; with one, the saved record is loaded by it.
        if (pk != null) {
            parameter.setPkId(pk);
            parameter.setStatus(OperationStatus.EDIT);
            parameter.setCustomParam("status", "view");
        }
        return StandInHost.openForm(parameter);
    }

    private static String lastMessage(BaseView view) {
        // The newest message is the last one, and each next-step check is read from it.
        return view.getMessages().get(view.getMessages().size() - 1).getText();
    }

    @Test
    void aNewRecordIsCheckedSavedAndShownWithItsRows() {
        // An event for the resetroot operation of bos_org and a subscription to it whose
        // parameters ask for a check report. The wizard's events field shows the subscription's
        // name.
        long event = id("evt_event", "entity", "bos_org", "opernumber",
                "resetroot");
        id("evt_subscription", "name", "检查凭证", "event", event,
                "serviceconfig", "{\"type\":\"class\",\"value\":{\"operateparamsconf\":\"[0/ischeckreport/true]\"}}");

        BaseView view = open(null);
        assertEquals(3, view.getModel().getEntryRowCount("viewentry"));
        // Three view rows, with the sync flag set on the third.
        assertEquals(Boolean.TRUE, view.getModel().getValue("issyn", 2));
        assertEquals("root", view.getModel().getValue("oldorgnumber"));
        assertEquals("检查凭证", view.getModel().getValue("events"));

        // The tab is activated first so that btnnext validates the new root's number and name.
        view.<Tab>getControl("guidecontent").activeTab("tabpageap1");
        view.click("btnnext");
        assertEquals("编码或名称为空，请填写。", lastMessage(view));
        view.getModel().setValue("newrootorgnumber", "root");
        view.getModel().setValue("newrootorgname", "控股");
        view.click("btnnext");
        assertEquals("组织编码已存在，请重新填写。", lastMessage(view));
        view.getModel().setValue("newrootorgnumber", "group");
        // With a valid number and name, pressing next must add no message.
        int shown = view.getMessages().size();
        view.click("btnnext");
        assertEquals(shown, view.getMessages().size());

        assertTrue(view.invokeOperation("save").isSuccess());
        DynamicObject record = BusinessDataServiceHelper.loadSingle(view.getModel().getDataEntity().getPkValue(),
                "bos_org_changerecord");
        assertEquals(3, record.getDynamicObjectCollection("entryentity").size());
        assertEquals(100000L, record.getDynamicObjectCollection("entryentity").get(0).getDynamicObject("org")
                .getLong("id"));
        // One check report row, matching the single subscription.
        assertEquals(1, record.getDynamicObjectCollection("checkrptentry").size());

        // the check tab polls the check status of the saved rows
        view.<Tab>getControl("guidecontent").activeTab("tabpageap3");
        view.pollProgress();
        // Gives the report row a check status and saves it so the later polls see it; after two
        // more polls the form is in VIEW and shows the check result.
        record.getDynamicObjectCollection("checkrptentry").get(0).set("checkstatus", "1");
        SaveServiceHelper.save(new DynamicObject[] {record});
        view.pollProgress();
        view.pollProgress();
        assertEquals(OperationStatus.VIEW, view.getFormShowParameter().getStatus());
        assertEquals(Boolean.TRUE, view.getVisible("flexcheckresult"));

        BaseView saved = open(record.getPkValue());
        // The record has no row for a new root, so the number field shows the failure text
        // instead.
        assertEquals("重置根组织失败，未生成新根组织。", saved.getModel().getValue("newrootorgnumber"));
        assertEquals(3, saved.getModel().getEntryRowCount("viewentry"));
    }

    @Test
    void withoutAViewFifteenRootTheViewsOfTheGlobalRootAreListed() {
        // With structure row 100015 removed, the list falls back to the views of the global root:
        // two rows, with the sync flag set on the second.
        DeleteServiceHelper.delete("bos_org_structure", new QFilter[] {new QFilter("id", "=", 100015L)});
        BaseView view = open(null);
        assertEquals(2, view.getModel().getEntryRowCount("viewentry"));
        assertEquals(Boolean.TRUE, view.getModel().getValue("issyn", 1));
    }

    @Test
    void theNewRootIsCheckedForSeparatorsAndASavedRecordShowsItsRoot() {
        BaseView view = open(null);
        view.<Tab>getControl("guidecontent").activeTab("savestep");
        view.getModel().setValue("newrootorgnumber", "a!b");
        view.getModel().setValue("newrootorgname", "控股");
        view.click("btnnext");
        assertEquals("组织编码不能包含长编码分隔符“!”。", lastMessage(view));
        view.getModel().setValue("newrootorgnumber", "group");
        LocaleString name = new LocaleString("控股");
        name.put("en_US", "holding_co");
        view.getModel().setValue("newrootorgname", name);
        view.click("btnnext");
        // The name is checked per language: the en_US value with the separator is refused even
        // though the default text is valid.
        assertEquals("“English”语种的组织名称不能包含长名称分隔符“_”。", lastMessage(view));

        // a record whose reset made a new root (its row has no view), and one still running
        long record = id("bos_org_changerecord", "executionstatus", "C");
        DynamicObject done = BusinessDataServiceHelper.loadSingle(record, "bos_org_changerecord");
        // The entry row has an org but no view, which the form reads as the new root, so its
        // number root is shown.
        done.getDynamicObjectCollection("entryentity").addNew().set("org", 100000L);
        SaveServiceHelper.save(new DynamicObject[] {done});
        BaseView saved = open(record);
        assertEquals("root", saved.getModel().getValue("newrootorgnumber"));
        assertEquals(OperationStatus.VIEW, saved.getFormShowParameter().getStatus());
        assertEquals(Boolean.TRUE, saved.getVisible("flexcheckresult"));
        // A record in status B must not open, so open returns null.
        assertNull(open(id("bos_org_changerecord", "executionstatus", "B")));
    }
}
