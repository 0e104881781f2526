/*
 * Drives the bos_org business unit list opened through StandInHost: tree clicks that filter the
 * rows, the include-child switch, tree search, export, and the toolbar buttons with the forms they
 * show. Each test resets StandInDatabase and builds the tree ROOT → a → a1 and ROOT → b. The rows
 * helper sorts row ids so that assertions ignore the order the list shows. The toolbar test is one
 * sequence in which each step works on the state left by the step before, such as the disabled b,
 * the renamed a and the count of forms shown so far.
 */
package kd.bos.orgview.orgunit;

import static kd.bos.org.biz.view.OrgViewSchemaFormsTest.ROOT;
import static kd.bos.org.biz.view.OrgViewSchemaFormsTest.org;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.MessageBoxResult;
import kd.bos.list.IListColumn;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The org tree list (bos_org list) of the business unit view. */
public class OrgUnitTreeListTest {
    /**
     * Org ids are kept as strings, the form in which tree node ids and row ids are compared here.
     */
    private String orgA;
    private String orgA1;
    private String orgB;

    @BeforeEach
    void data() {
        StandInDatabase.reset();
        // a and b hang under ROOT and a1 under a, so the tree has one grandchild for the
        // include-child checks.
        orgA = org("a", ROOT, 1L, 15L);
        orgA1 = org("a1", orgA, 1L, 15L);
        orgB = org("b", ROOT, 1L, 15L);
    }

    /**
     * Opens the list as the host does, from a list show parameter whose bill form is bos_org.
     */
    private static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org");
        return (ListView) StandInHost.openForm(parameter);
    }

    /**
     * Row ids are sorted in natural string order, so a comparison with sorted(...) ignores the
     * order of the list's rows.
     */
    private static List<String> rows(ListView list) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : list.getListRows()) {
            ids.add(row.getString("id"));
        }
        ids.sort(null);
        return ids;
    }

    /**
     * Sorts the expected ids the same way rows() sorts the actual ones, so both sides of an
     * assertion share one order.
     */
    private static List<String> sorted(String... ids) {
        List<String> list = new ArrayList<>(java.util.Arrays.asList(ids));
        list.sort(null);
        return list;
    }

    @Test
    void aClickedNodeListsItselfAndItsChildren() {
        // an admin org only in view 01 is no row of the business unit list
        org("x", ROOT, 1L, 1L);
        ListView list = openList();
        assertEquals(ROOT, list.getTreeModel().getRoot().getId());

        // Clicking a lists a and its child a1, while b has no children and lists alone.
        list.treeNodeClick("treeview", ROOT, orgA);
        assertEquals(sorted(orgA, orgA1), rows(list));
        list.treeNodeClick("treeview", ROOT, orgB);
        assertEquals(sorted(orgB), rows(list));
        // The root is clicked with an empty parent id and lists every org of this view, without x.
        list.treeNodeClick("treeview", "", ROOT);
        assertEquals(sorted(ROOT, orgA, orgA1, orgB), rows(list));
        // With chkincludechild off, the root lists only itself and its direct children, so the
        // grandchild a1 drops out.
        list.getModel().setValue("chkincludechild", false);
        assertEquals(sorted(ROOT, orgA, orgB), rows(list));
    }

    @Test
    void toolbarSearchAndTreeActionsOfTheList() {
        ListView list = openList();
        assertEquals("业务单元", list.getFormShowParameter().getCaption());
        assertEquals("[number, name, fisadministrative, fisbusinessunit, fisaccounting]", list.getListColumns()
                .stream().map(IListColumn::getListFieldKey).collect(Collectors.toList()).toString());
        // the export follows the org sort fields (number), not the row ids
        assertEquals("[a, a1, b, root]", list.export().stream().map(r -> r.get("number"))
                .collect(Collectors.toList()).toString());
        // Expanding a loads its child a1 into the tree.
        list.expandTreeNode("treeview", ROOT, orgA);
        assertNotNull(list.findTreeNode(orgA1));
        // After the search b is the only row, so selecting row 0 selects b for the disable below.
        list.searchEnter("treesearchap", "b");
        assertEquals(sorted(orgB), rows(list));

        list.selectRows(0);
        // The disabled b leaves the tree while disabled orgs are hidden, and turning on
        // isshowdisabled shows it again.
        list.itemClick("tbldisable");
        assertNull(list.findTreeNode(orgB));
        list.getModel().setValue("isshowdisabled", true);
        assertNotNull(list.findTreeNode(orgB));

        // the edited org comes back from its bill: the focused node is renamed in place
        list.treeNodeClick("treeview", ROOT, orgA);
        // The row index of a is looked up by id because the row order is not fixed; the number
        // hyperlink opens a's bill.
        list.billListHyperLinkClick(list.getListRows().stream().map(r -> r.getString("id"))
                .collect(Collectors.toList()).indexOf(orgA), "number");
        BaseView bill = (BaseView) list.getShownForms().get(0);
        Map<String, Object> edited = new HashMap<>();
        // The returned map holds the edited node under the key TreeNode: parent ROOT, id of a,
        // text a2.
        edited.put("TreeNode", new TreeNode(ROOT, orgA, "a2"));
        bill.returnDataToParent(edited);
        bill.close();
        assertEquals("a2", list.findTreeNode(orgA).getText());

        // a1 is a leaf, so sort gives message M00048 and no form; the root has children and opens
        // bos_org_sort as the second shown form.
        list.treeNodeClick("treeview", ROOT, orgA1);
        list.itemClick("tblsort");
        assertEquals("M00048", list.getMessages().get(0).getText(), "a leaf has no children to sort");
        list.treeNodeClick("treeview", "", ROOT);
        list.itemClick("tblsort");
        BaseView sort = (BaseView) list.getShownForms().get(1);
        assertEquals("bos_org_sort", sort.getEntityId());
        sort.returnDataToParent("save");
        sort.close();
        list.itemClick("tblorgchange");
        // The change record page id is the list's page id followed directly by
        // bos_org_changerecord, with no separator, and it is the third shown form.
        assertEquals(list.getPageId() + "bos_org_changerecord", list.getShownForms().get(2).getPageId());
        // health check of all orgs (nothing selected) reports an overlong long number
        DynamicObject row = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne("bos_org_structure",
                "id", new QFilter[] {new QFilter("org", "=", Long.parseLong(orgB))}).get("id"), "bos_org_structure");
        // b's structure row gets a long number of 1001 characters, written straight to the
        // database, so the health check has one bad row to report.
        row.set("longnumber", String.join("", Collections.nCopies(1001, "b")));
        SaveServiceHelper.save(new DynamicObject[] {row});
        list.selectRows();
        list.itemClick("tblhealthcheck");
        assertEquals("healthcheck", list.getConfirms().get(0).getCallBackId());
        list.answerConfirm(MessageBoxResult.Yes);
        // The health check result is the second message, after M00048 from the leaf sort, and its
        // text begins with the count of bad rows.
        assertTrue(list.getMessages().get(1).getText().startsWith("有1条"));
    }
}
