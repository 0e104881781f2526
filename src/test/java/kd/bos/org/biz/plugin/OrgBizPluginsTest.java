/*
 * Drives the bos_org_biz bill, its delete operation and its list through StandInHost against a
 * StandInDatabase that is reset before each test. newBiz opens an add-new bill with a number, a
 * name and the user-defined flag. Saving it must create an enabled default view schema in status C
 * with a structure row for the root org, and later saves must carry number changes to that schema.
 * Delete is run through OperationServiceHelper while another org and a change record still use the
 * business, and again once they are removed. The list must hide its new and delete buttons, open
 * rows in VIEW status and, as a lookup, leave out a business saved with visiable false.
 */
package kd.bos.org.biz.plugin;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A new business through its bill, its delete, the read-only list and the lookups. */
class OrgBizPluginsTest {
    /**
     * The org id that each new business's default schema is expected to hold as its structure
     * root.
     */
    private static final long ROOT = 100000L;

    @BeforeEach
    void reset() {
        // Without the reset, slots and businesses saved by an earlier test would shift the
        // expected ffieldname values and the list row counts.
        StandInDatabase.reset();
    }

    private static BillView newBiz(String number) {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_org_biz");
        parameter.setStatus(OperationStatus.ADDNEW);
        BillView bill = (BillView) StandInHost.openForm(parameter);
        bill.getModel().setValue("fnumber", number);
        bill.getModel().setValue("fname", "biz " + number);
        // Every business built through this helper is user-defined and is not yet saved when
        // returned.
        bill.getModel().setValue("fuserdefine", true);
        return bill;
    }

    /**
     * A one-condition equality filter, used here for treetypeid, view and id lookups.
     */
    private static QFilter[] ofBiz(String field, long bizId) {
        return new QFilter[] {new QFilter(field, "=", bizId)};
    }

    @Test
    void aNewBusinessGetsASlotAndItsDefaultViewSchemaWithTheRoot() {
        BillView bill = newBiz("zz");
        // The slot field is filled as soon as the bill opens, before any save: on a fresh database
        // the first slot is fispresetbiz1.
        assertEquals("fispresetbiz1", bill.getModel().getValue("ffieldname"));
        assertTrue(bill.invokeOperation("save").isSuccess());
        long bizId = bill.getModel().getDataEntity().getLong("id");

        // The generated schema is found through its treetypeid, which holds the new business id.
        DynamicObject schema = QueryServiceHelper.queryOne("bos_org_viewschema",
                "id,number,name,isdefault,status,enable", ofBiz("treetypeid", bizId));
        assertEquals("zz", schema.getString("number"));
        assertEquals("biz zz", schema.getString("name"));
        // isdefault, enable and status C together are the state a save must give the generated
        // schema.
        assertTrue(schema.getBoolean("isdefault") && schema.getBoolean("enable") && "C".equals(schema.getString("status")));
        assertEquals(ROOT, QueryServiceHelper.queryOne("bos_org_structure", "org",
                ofBiz("view", schema.getLong("id"))).getLong("org"));
        // The first business is saved by now and holds its slot, so a second new bill is given the
        // next one, fispresetbiz2.
        assertEquals("fispresetbiz2", newBiz("yy").getModel().getValue("ffieldname"));

        // Saving the same bill again with a changed number must rename the existing schema, found
        // by its id, rather than add another one.
        bill.getModel().setValue("fnumber", "zz2");
        assertTrue(bill.invokeOperation("save").isSuccess());
        assertEquals("zz2", QueryServiceHelper.queryOne("bos_org_viewschema", "number", ofBiz("id", schema.getLong("id")))
                .getString("number"));
    }

    @Test
    void aNumericNumberOfAUserBusinessIsNotSaved() {
        BillView bill = newBiz("123");
        assertFalse(bill.invokeOperation("save").isSuccess());
        // The refused save leaves its reason as the bill's first message, and no row with that
        // number reaches the database.
        assertEquals("纯数字编码为系统预置数据保留，请修改编码。", bill.getMessages().get(0).getText());
        assertFalse(QueryServiceHelper.exists("bos_org_biz", new QFilter[] {new QFilter("fnumber", "=", "123")}));
    }

    @Test
    void deleteIsRefusedWhileOtherOrgsOrReferencesUseTheBusiness() {
        BillView bill = newBiz("zz");
        bill.invokeOperation("save");
        long bizId = bill.getModel().getDataEntity().getLong("id");
        long viewId = QueryServiceHelper.queryOne("bos_org_viewschema", "id", ofBiz("treetypeid", bizId)).getLong("id");
        // Puts a second org into the business's view, so the view holds more than its root row.
        DynamicObject other = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "other");
        other.set("org", SaveServiceHelper.save(new DynamicObject[] {org})[0]);
        other.set("view", viewId);
        SaveServiceHelper.save(new DynamicObject[] {other});

        // A change record whose entry points at the business is a second blocker for delete, this
        // time a reference.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_org_changerecord");
        record.getDynamicObjectCollection("entryentity").addNew().set("biz", bizId);
        SaveServiceHelper.save(new DynamicObject[] {record});

        List<String> errors = new ArrayList<>();
        delete(bizId).getAllErrorInfo().forEach(error -> errors.add(error.getMessage()));
        // One error per blocker, in order: the extra org in the view (code M00133), then the
        // reference from bos_org_changerecord.
        assertEquals(2, errors.size());
        assertTrue(errors.get(0).startsWith("M00133"), errors.get(0));
        assertTrue(errors.get(1).contains("bos_org_changerecord"), errors.get(1));

        // Clears both blockers; the root's row in the view is left for the delete itself to
        // remove.
        DeleteServiceHelper.delete("bos_org_changerecord", null);
        DeleteServiceHelper.delete("bos_org_structure", new QFilter[] {new QFilter("id", "=", other.getPkValue())});
        assertTrue(delete(bizId).isSuccess());
        // Once unblocked, delete must remove the schema and every structure row of its view, the
        // root row included.
        assertEquals(0, QueryServiceHelper.query("bos_org_viewschema", "id", ofBiz("treetypeid", bizId)).size());
        assertEquals(0, QueryServiceHelper.query("bos_org_structure", "id", ofBiz("view", viewId)).size());
    }

    private static OperationResult delete(long bizId) {
        // Loads the business fresh and runs delete without options, returning the OperationResult
        // so its error list can be read instead of an exception.
        return OperationServiceHelper.executeOperate("delete", "bos_org_biz",
                new DynamicObject[] {BusinessDataServiceHelper.loadSingle(bizId, "bos_org_biz")}, null);
    }

    @Test
    void theListIsReadOnlyAndLookupsSeeVisibleBusinessesOnly() {
        // Saved directly through SaveServiceHelper, without the bill, with both visiable and
        // basemaintain false.
        DynamicObject hidden = BusinessDataServiceHelper.newDynamicObject("bos_org_biz");
        hidden.set("fnumber", "hid");
        hidden.set("visiable", false);
        hidden.set("basemaintain", false);
        SaveServiceHelper.save(new DynamicObject[] {hidden});

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_biz");
        ListView list = (ListView) StandInHost.openForm(parameter);
        assertEquals(Boolean.FALSE, list.getVisible("tblnew"));
        assertEquals(Boolean.FALSE, list.getVisible("tbldel"));
        // The plain list and the lookup both expect three rows, but only the lookup is checked for
        // leaving out hid.
        assertEquals(3, list.getListRows().size());
        // Double-clicking the first row opens its bill, which must come up in VIEW status because
        // the list is read-only.
        list.listRowDoubleClick(0);
        assertEquals(OperationStatus.VIEW, ((BillView) list.getShownForms().get(0)).getFormShowParameter().getStatus());

        ListShowParameter lookup = new ListShowParameter();
        lookup.setBillFormId("bos_org_biz");
        lookup.setLookUp(true);
        List<String> numbers = new ArrayList<>();
        ((ListView) StandInHost.openForm(lookup)).getListRows().forEach(row -> numbers.add(row.getString("fnumber")));
        assertEquals(3, numbers.size());
        assertFalse(numbers.contains("hid"));
    }
}
