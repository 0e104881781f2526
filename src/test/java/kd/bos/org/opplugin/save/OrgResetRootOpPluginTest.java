/*
 * Runs the resetroot operation on bos_org and then on bos_org_changerecord, and reads back the
 * structure rows and change-record entries they leave. The first test saves a child of the current
 * root and builds a parentless org in views 1, 15 and 16. It points every structure row of the old
 * root at that org and runs resetroot on both orgs together. It then expects the new root id, one
 * extra level on the old root and its descendants, and three change-record entries. The second
 * test leaves view 16 off the new root and expects two refusals, with view 1 still holding exactly
 * one parentless row.
 */
package kd.bos.org.opplugin.save;

import static kd.bos.org.OrgTestData.ROOT_ID;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.run;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * resetroot on bos_org makes a new root with the old root (and its subtree) under it; the reset-root change
 * operation then records the new parents and the new root on the change record.
 */
class OrgResetRootOpPluginTest {

    @BeforeEach
    void reset() {
        // Both tests count and query saved rows, such as the single parentless view-1 row, so each
        // one starts from a reset store and cannot see the other's orgs.
        StandInDatabase.reset();
    }

    @Test
    void resetRootThenRecordTheChange() {
        // sales sits under the current root in views 1 and 15, so its paths show later that the
        // reset re-paths descendants and not only the old root.
        DynamicObject sales = newOrg("sales", "销售", ROOT_ID, 1L, 15L);
        assertTrue(save(sales).isSuccess());
        // The new root has no parent and joins views 1, 15 and 16, so the old root, which has a
        // view-16 row, can hang under it in each of its views.
        DynamicObject group = newOrg("group", "控股", null, 1L, 15L, 16L);
        DynamicObject oldRoot = BusinessDataServiceHelper.loadSingle(ROOT_ID, "bos_org");
        // The new parent reaches the operation through the old root's own rows: every view row is
        // pointed at group before the call.
        for (DynamicObject row : oldRoot.getDynamicObjectCollection("structure")) {
            row.set("viewparent", group);
        }
        OperationResult result = run("resetroot", null, group, oldRoot);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertEquals(group.getLong("id"), OrgUnitServiceHelper.getRootOrgId());
        DynamicObject rootRow = row(oldRoot, 16L);
        assertEquals(group.getPkValue(), rootRow.getDynamicObject("viewparent").getPkValue());
        // The old root's path gains group's number as a prefix and its level becomes 2; sales goes
        // from root!sales to group!root!sales at level 3.
        assertEquals("group!root", rootRow.getString("longnumber"));
        assertEquals(2, rootRow.getInt("level"));
        assertEquals("group!root!sales", row(sales, 15L).getString("longnumber"));
        assertEquals(3, row(sales, 1L).getInt("level"));

        // The change record as the reset-root form saves it: one row per view, biz only where it is synced.
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_org_changerecord");
        DynamicObjectCollection entries = record.getDynamicObjectCollection("entryentity");
        // Only the view-1 entry carries an org and a biz value; the view-15 entry holds nothing
        // but its view.
        DynamicObject synced = entries.addNew();
        synced.set("view", 1L);
        synced.set("org", ROOT_ID);
        synced.set("biz", 1L);
        entries.addNew().set("view", 15L);
        result = OperationServiceHelper.executeOperate("resetroot", "bos_org_changerecord",
                new DynamicObject[] {record}, null);
        assertTrue(result.isSuccess(), messages(result).toString());
        entries = BusinessDataServiceHelper.loadSingle(record.getPkValue(), "bos_org_changerecord")
                .getDynamicObjectCollection("entryentity");
        // Two entries go in and three come back. The operation sets group as parent on the view-1
        // entry and leaves the view-15 entry without one. It appends a third entry whose org is
        // group and whose view is empty.
        assertEquals(3, entries.size());
        assertEquals(group.getPkValue(), entries.get(0).getDynamicObject("parent").getPkValue());
        assertNull(entries.get(1).getDynamicObject("parent"));
        assertEquals(group.getPkValue(), entries.get(2).getDynamicObject("org").getPkValue());
        assertNull(entries.get(2).getDynamicObject("view"));
    }

    @Test
    void aNewRootIsRefusedWhenTheRootItReplacesIsRefused() {
        // the new root lacks view 16, so the old root cannot hang under it there
        DynamicObject group = newOrg("group", "控股", null, 1L, 15L);
        DynamicObject oldRoot = BusinessDataServiceHelper.loadSingle(ROOT_ID, "bos_org");
        for (DynamicObject row : oldRoot.getDynamicObjectCollection("structure")) {
            row.set("viewparent", group);
        }
        // Both codes must be present. M00164 is the code OrgSaveOpServicePluginTest gets for a
        // parent outside a view, and M00132 the one it gets for a second parentless org.
        List<String> messages = messages(run("resetroot", null, group, oldRoot));
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("M00164")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("M00132")), messages.toString());
        // Exactly one view-1 structure row still has parent 0, so the refused reset did not add a
        // second root.
        assertEquals(1, QueryServiceHelper.query("bos_org_structure", "org",
                new QFilter[] {new QFilter("view", "=", 1L), new QFilter("parent", "=", 0L)}).size());
    }
}
