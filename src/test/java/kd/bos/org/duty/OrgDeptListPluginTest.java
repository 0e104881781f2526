/*
 * Drives the bos_org_dept form opened by StandInHost. The tests click tree nodes, entry rows and
 * toolbar items and answer confirms, then check the model, stored relations, messages, page cache
 * and the forms it shows. The setup adds two bos_org_orgrelation rows from the unit, to dept2 and
 * to dept1, with only dept1 as default. It also gives dept2 the duty "sales". The tree control is
 * "treeviewap", and the unit's departments are listed in the entry "entryentity".
 */
package kd.bos.org.duty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The dept management form (business-unit tree, the unit's depts, default, remove, its dialogs). */
class OrgDeptListPluginTest extends DutyTestFixture {

    @BeforeEach
    void data() {
        // Saved in the order dept2, dept1, yet the form lists dept1 first, so the entry order does
        // not follow save order.
        save(relation("bos_org_orgrelation", unit, dept2, false));
        save(relation("bos_org_orgrelation", unit, dept1, true));
        dutyRelation(dept2, named("bos_org_duty", "sales"));
    }

    private static BaseView open() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_dept");
        return StandInHost.openForm(parameter);
    }

    /**
     * Filters on toorg alone, which finds a single relation only because each department has one
     * relation in this data.
     */
    private static boolean isDefault(long toOrg) {
        return QueryServiceHelper.queryOne("bos_org_orgrelation", "isdefaulttoorg",
                new QFilter[] {new QFilter("toorg", "=", toOrg)}).getBoolean("isdefaulttoorg");
    }

    @Test
    void aUnitsDeptsAreListedMadeDefaultAndRemoved() {
        BaseView view = open();
        TreeView tree = view.getControl("treeviewap");
        // The form opens focused on the root org with an empty list; departments appear only once
        // a unit node is clicked.
        assertEquals(String.valueOf(ROOT), tree.getTreeState().getFocusNodeId());
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));

        // treeNodeClick takes the parent node id and then the clicked node id. Row 0 shows the
        // fixture's fullname "full d1" from dept1's structure row, and row 1 shows dept2's duty.
        view.treeNodeClick("treeviewap", String.valueOf(ROOT), String.valueOf(unit));
        DynamicObjectCollection rows = view.getModel().getEntryEntity("entryentity");
        assertEquals(2, rows.size());
        assertEquals(dept1, rows.get(0).getLong("org.id"));
        assertTrue(rows.get(0).getBoolean("isdefaulttoorg"));
        assertEquals("full d1", rows.get(0).getString("fullname"));
        assertEquals("sales", rows.get(1).getString("duty.name"));

        // Setting the default on row 1 stores it at once, with no save click, and clears dept1
        // both in the table and in row 0 of the model.
        view.getModel().setValue("isdefaulttoorg", true, 1);
        assertTrue(isDefault(dept2));
        assertFalse(isDefault(dept1));
        assertFalse(rows.get(0).getBoolean("isdefaulttoorg"));

        // Removal needs a selected row and a Yes to the confirm. It deletes the stored relation,
        // so one row is left in the list and one in the table.
        view.entryRowClick("entryentity", 0);
        view.itemClick("tbldel");
        assertEquals("确定要移除选中的行政组织吗？", view.getConfirms().get(0).getMessage());
        view.answerConfirm(MessageBoxResult.Yes);
        assertEquals("移除成功。", view.getMessages().get(0).getText());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
        assertEquals(1, QueryServiceHelper.query("bos_org_orgrelation", "id", null).size());

        // Clicking the root empties the list again. Searching "bu" then moves focus to the unit
        // and loads its one remaining department.
        view.treeNodeClick("treeviewap", "", String.valueOf(ROOT));
        assertEquals(0, view.getModel().getEntryRowCount("entryentity"));
        view.searchEnter("searchap", "bu");
        assertEquals(String.valueOf(unit), tree.getTreeState().getFocusNodeId());
        assertEquals(1, view.getModel().getEntryRowCount("entryentity"));
    }

    @Test
    void theSearchTreeHoldsLoadedChildrenUnderTheirParentOnce() {
        // sub sits under the unit in view 15. After the unit's children are loaded and the list is
        // refreshed, the JSON tree in the page cache holds the unit once, with sub once beneath
        // it.
        long sub = org("sub", unit, 15L);
        BaseView view = open();
        view.treeNodeClick("treeviewap", String.valueOf(ROOT), String.valueOf(unit));
        view.itemClick("btrefresh");
        TreeNode root = SerializationUtils.fromJsonString(view.getPageCache().get("root_node_cache_key"),
                TreeNode.class);
        assertEquals(1, root.getChildren().size());
        assertEquals(1, root.getChildren().get(0).getChildren().size());
        assertEquals(String.valueOf(sub), root.getChildren().get(0).getChildren().get(0).getId());
    }

    @Test
    void newEditAndSearchOpenTheirForms() {
        BaseView view = open();
        // Edit with nothing selected only shows a prompt. The two forms checked below are read by
        // index in the order they were shown: the scope form carries the focused root id as
        // orgNodeId, and the list is of the unit–department relation bill.
        view.itemClick("edit");
        assertEquals("请先选择操作数据行。", view.getMessages().get(0).getText());
        view.itemClick("tblnew");
        view.itemClick("btn_search");
        IFormView scope = view.getShownForms().get(0);
        assertEquals("bos_org_deptscopeset", scope.getFormShowParameter().getFormId());
        assertEquals(String.valueOf(ROOT), scope.getFormShowParameter().getCustomParam("orgNodeId"));
        assertEquals("bos_org_orgrelation_dept",
                ((kd.bos.list.ListShowParameter) view.getShownForms().get(1).getFormShowParameter()).getBillFormId());
    }

    @Test
    void buttonsAreHiddenWithoutPermission() {
        // After denying that permission item, tblnew is explicitly hidden. tbldel must stay
        // visible or never have been set, which getVisible reports as null.
        PermissionServiceHelper.denyPermission("bos_org_dept", "0=KX5+RHU1BB");
        BaseView view = open();
        assertEquals(Boolean.FALSE, view.getVisible("tblnew"));
        assertTrue(view.getVisible("tbldel") == null || view.getVisible("tbldel"));
    }
}
