/*
 * Tests the duty relation tree list and the relation bill's duty F7, on top of the fixture orgs.
 * The setup adds group "g" with duties d1 and d2 and one relation from the unit to d1. In the
 * tree, group nodes have the id "group_" plus the group id, and duty nodes use the bare duty id.
 * New relations are made by picking orgs in the F7 that tblnew opens, and the tests check the list
 * rows, the shown forms, the messages and the stored relations.
 */
package kd.bos.org.duty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The duty relation tree list (group and duty nodes, new relations through the admin-org F7) and its import form. */
class OrgDutyRelationListPluginTest extends DutyTestFixture {
    private long group;
    private long duty1;
    private long duty2;

    @BeforeEach
    void data() {
        group = named("bos_org_dutygroup", "g");
        duty1 = duty("d1", group);
        duty2 = duty("d2", group);
        dutyRelation(unit, duty1);
    }

    /**
     * Saves a duty named name under the given group and returns its id.
     */
    private static long duty(String name, long group) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_org_duty");
        row.set("name", name);
        row.set("group", group);
        return save(row);
    }

    private static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_dutyrelation");
        return (ListView) StandInHost.openForm(parameter);
    }

    @Test
    void newRelationsOfADutyAreSavedThroughTheOrgF7() {
        ListView list = openList();
        String groupNode = "group_" + group;
        // A group node lists the relations of all its duties, here the single unit–d1 row; duty2's
        // node lists none.
        list.treeNodeClick("treeview", "0", groupNode);
        assertEquals(1, list.getListRows().size());
        list.treeNodeClick("treeview", groupNode, String.valueOf(duty2));
        assertEquals(0, list.getListRows().size());

        // From a duty node, tblnew opens an org F7 as the first shown form. The unit, which the
        // fixture gives only view 15, is not offered, while dept1 is.
        list.itemClick("tblnew");
        ListView f7 = (ListView) list.getShownForms().get(0);
        List<Long> offered = new ArrayList<>();
        f7.getListRows().forEach(row -> offered.add(row.getLong("id")));
        assertTrue(offered.contains(dept1) && !offered.contains(unit));
        // Rows are selected by their index in the offered ids. Returning them and closing the F7
        // makes the list save one relation per chosen org for duty2, show a success message, and
        // list both new rows.
        f7.selectRows(offered.indexOf(dept1), offered.indexOf(dept2));
        f7.returnDataToParent(f7.getSelectedRows());
        f7.close();

        assertEquals("新增成功。", list.getMessages().get(0).getText());
        assertEquals(2, list.getListRows().size());
        assertEquals(2, QueryServiceHelper.query("bos_org_dutyrelation", "id",
                new QFilter[] {new QFilter("orgduty", "=", duty2)}).size());
    }

    @Test
    void aNewRelationNeedsADutyNode() {
        ListView list = openList();
        // A group node is not a leaf, so tblnew only shows a message and opens no form.
        list.treeNodeClick("treeview", "0", "group_" + group);
        list.itemClick("tblnew");
        assertEquals("请从左树的叶子节点中，选择业务属性。", list.getMessages().get(0).getText());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void goneOrFrozenRelationsDoNotOpen() {
        ListView list = openList();
        // The unit, the org of the only listed relation, gets a frozen view-1 structure row, so
        // opening that relation shows the frozen message.
        DynamicObject structure = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        structure.set("org", unit);
        structure.set("view", 1L);
        structure.set("isfreeze", true);
        SaveServiceHelper.save(new DynamicObject[] {structure});
        list.listRowDoubleClick(0);
        assertEquals("部门已封存，不允许修改。", list.getMessages().get(0).getText());

        // All stored relations are deleted while the list still shows row 0. Double-clicking it
        // again shows the gone-data message, and neither case opens a form.
        DeleteServiceHelper.delete("bos_org_dutyrelation", null);
        list.listRowDoubleClick(0);
        assertEquals("数据已不存在，请刷新页面。", list.getMessages().get(1).getText());
        assertTrue(list.getShownForms().isEmpty());
    }

    @Test
    void theImportF7KeepsToTheGroupOfTheChosenDuty() {
        // Duty d3 in another group is added after the bill form opens, and with no duty chosen the
        // orgduty F7 offers all three duties.
        kd.bos.bill.BillShowParameter parameter = new kd.bos.bill.BillShowParameter();
        parameter.setFormId("bos_org_dutyrelation");
        BaseView form = StandInHost.openForm(parameter);
        duty("d3", named("bos_org_dutygroup", "other"));
        assertEquals(3, ((ListView) form.f7Click("orgduty", 0)).getListRows().size());

        // Once d1 is chosen, the F7 offers only the duties of d1's group, through exactly one tree
        // filter.
        form.getModel().setValue("orgduty", duty1);
        ListView f7 = (ListView) form.f7Click("orgduty", 0);
        List<Long> offered = new ArrayList<>();
        f7.getListRows().forEach(row -> offered.add(row.getLong("id")));
        assertEquals(2, offered.size());
        assertTrue(offered.contains(duty1) && offered.contains(duty2));
        assertEquals(1, f7.getListShowParameter().getTreeFilterParameter().getQFilters().size());
    }
}
