/*
 * Unlike the duty tests, this class does not use DutyTestFixture. It resets the database itself
 * and saves two enabled duty groups, one preset and one not. It then opens the duty tree list, the
 * new duty bill from that list, and the duty F7 list the way the host opens them.
 */
package kd.bos.org.duty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.bill.BillView;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The duty tree list, the new duty bill and the duty F7 list, as the host opens them. */
public class OrgDutyFormsTest {
    private long presetGroup;
    private long ownGroup;

    @BeforeEach
    void data() {
        StandInDatabase.reset();
        presetGroup = saveGroup("preset", true);
        ownGroup = saveGroup("own", false);
    }

    /**
     * Saves an enabled duty group with the given preset flag and returns the id of the saved row.
     */
    private static long saveGroup(String name, boolean preset) {
        DynamicObject group = BusinessDataServiceHelper.newDynamicObject("bos_org_dutygroup");
        group.set("name", name);
        group.set("ispreset", preset);
        group.set("enable", true);
        return SaveServiceHelper.save(new DynamicObject[] {group})[0].getLong("id");
    }

    private static ListView openDutyList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_duty");
        return (ListView) StandInHost.openForm(parameter);
    }

    @Test
    void aGroupNodeSetsIspresetFromTheGroup() {
        ListView list = openDutyList();
        // Clicking a group node under root "0" copies that group's ispreset into the list model.
        list.treeNodeClick("treeview", "0", String.valueOf(presetGroup));
        assertEquals(Boolean.TRUE, list.getModel().getValue("ispreset"));
        list.treeNodeClick("treeview", "0", String.valueOf(ownGroup));
        assertEquals(Boolean.FALSE, list.getModel().getValue("ispreset"));
        list.treeNodeClick("treeview", "0", String.valueOf(presetGroup));
        // Clicking the root "0" (whose parent is "") sets ispreset back to false, even right after
        // the preset group.
        list.treeNodeClick("treeview", "", "0");
        assertEquals(Boolean.FALSE, list.getModel().getValue("ispreset"));
    }

    @Test
    void aNewDutyOpensWithTheFocusedGroupOrNoneFromTheRoot() {
        ListView list = openDutyList();
        // Before any group is focused, the new duty bill opens with no group.
        list.itemClick("tblnew");
        assertNull(((BillView) list.getShownForms().get(0)).getModel().getValue("group"));

        list.treeNodeClick("treeview", "0", String.valueOf(ownGroup));
        list.itemClick("tblnew");
        // Once ownGroup is focused, the new bill's group field holds the group object itself, so
        // its id and name can both be read.
        DynamicObject group = (DynamicObject) ((BillView) list.getShownForms().get(1)).getModel().getValue("group");
        assertEquals(ownGroup, group.getLong("id"));
        assertEquals("own", group.getString("name"));
    }

    @Test
    void theF7ListHidesItsTreeButtons() {
        // The F7 uses its own form id over the duty bill and opens as a lookup. Both tree-related
        // controls are explicitly hidden, since getVisible returns FALSE rather than null.
        ListShowParameter parameter = new ListShowParameter();
        parameter.setFormId("bos_org_duty_f7");
        parameter.setBillFormId("bos_org_duty");
        parameter.setLookUp(true);
        ListView f7 = (ListView) StandInHost.openForm(parameter);
        assertEquals(Boolean.FALSE, f7.getVisible("flexpanel_treebtn"));
        assertEquals(Boolean.FALSE, f7.getVisible("iscontainlower"));
    }
}
