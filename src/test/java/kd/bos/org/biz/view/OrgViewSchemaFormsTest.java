/*
 * Exercises the view schema editor and the org unit quick-add form through StandInHost on a reset
 * StandInDatabase, with orgs a and b under the root in views 1 and 15. The org helper saves an
 * admin org and adds, for each given view, a structure row under the parent's row in that view,
 * extending the parent's long number and level and clearing its leaf flag. structure reads a view
 * back as an org-to-parent map, which most tests compare against. Tests select schemas, check
 * nodes in the unit and view trees, press the add, delete and control-unit buttons and save, then
 * query the stored rows.
 */
package kd.bos.org.biz.view;

import static kd.bos.org.OrgTestData.id;
import static kd.bos.org.OrgTestData.insert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.bill.BillShowParameter;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.control.TreeView;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.user.UserConfigServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The view schema editor (bos_org_viewschema_biz) and the quick add of org units (bos_org_viewschema_ou). */
public class OrgViewSchemaFormsTest {
    /**
     * Kept as a string because tree node ids and the keys of the structure map are strings.
     */
    public static final String ROOT = "100000";
    private String orgA;
    private String orgB;

    @BeforeEach
    void data() {
        StandInDatabase.reset();
        // Pattern 1, placed in views 1 and 15.
        orgA = org("a", ROOT, 1L, 1L, 15L);
        orgB = org("b", ROOT, 1L, 1L, 15L);
    }

    // An admin org under the parent in the given views.
    public static String org(String number, String parent, long pattern, long... views) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", number);
        org.set("enable", true);
        org.set("orgpattern", pattern);
        org.set("fisadministrative", true);
        // The org is marked as a business unit only when view 15 is among its views.
        org.set("fisbusinessunit", java.util.Arrays.stream(views).anyMatch(view -> view == 15L));
        long id = SaveServiceHelper.save(new DynamicObject[] {org})[0].getLong("id");
        for (long view : views) {
            DynamicObject row = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
            row.set("org", id);
            row.set("view", view);
            // The parent must already have a row in the same view, so orgs are built parent first.
            DynamicObject parentRow = BusinessDataServiceHelper.loadSingle(QueryServiceHelper.queryOne(
                    "bos_org_structure", "id", new QFilter[] {new QFilter("org", "=", Long.parseLong(parent)),
                            new QFilter("view", "=", view)}).get("id"), "bos_org_structure");
            row.set("parent", Long.parseLong(parent));
            // For example, a parent long number of root gives root!a for org a, one level below
            // the parent.
            row.set("longnumber", parentRow.getString("longnumber") + "!" + number);
            row.set("level", parentRow.getInt("level") + 1);
            parentRow.set("isleaf", false);
            // The new row and the parent that stops being a leaf are saved in one call.
            SaveServiceHelper.save(new DynamicObject[] {row, parentRow});
        }
        return String.valueOf(id);
    }

    // org id -> parent id of the view's structure rows
    static Map<String, String> structure(Object viewId) {
        Map<String, String> rows = new HashMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_structure", "org,parent",
                new QFilter[] {new QFilter("view", "=", viewId)})) {
            // Keys are org ids and values parent ids, both as strings. The root row's parent reads
            // as "0", and a repeated org would overwrite its earlier entry.
            rows.put(row.getString("org"), row.getString("parent"));
        }
        return rows;
    }

    static BaseView openEditor() {
        BillShowParameter parameter = new BillShowParameter();
        parameter.setFormId("bos_org_viewschema_biz");
        // No pk and no status are set; each test picks its schema through the schema tree.
        return StandInHost.openForm(parameter);
    }

    @Test
    void aNewSchemaWithAddedOrgsIsSavedWithItsStructure() {
        String orgA1 = org("a1", orgA, 1L, 1L, 15L);
        String orgB1 = org("b1", orgB, 1L, 1L, 15L);
        BaseView editor = openEditor();
        // Selects schema 16 in the schema tree so that bar_new starts a new schema of that tree
        // type.
        editor.treeNodeClick("schematree", "16\\16", "16");
        editor.itemClick("bar_new");
        // The new schema's id is read before saving and used afterwards to load it and query its
        // structure.
        Object viewId = editor.getModel().getValue("id");
        editor.getModel().setValue("number", "nv1");
        editor.getModel().setValue("name", "new view");

        // Checking the root alone and adding it by order gives the new view its root, which later
        // adds need as a checked target.
        editor.treeNodeCheck("bizunittree", "", ROOT, true);
        editor.click("btn_orderadd");
        // by level: a1 stays under a
        editor.treeNodeCheck("bizunittree", ROOT, orgA, true);
        editor.expandTreeNode("bizunittree", ROOT, orgA);
        editor.treeNodeCheck("bizunittree", orgA, orgA1, true);
        // The checked view-tree node is the parent that the next add places the checked units
        // under.
        editor.treeNodeCheck("bizviewtree", "", ROOT, true);
        editor.click("btn_leveladd");
        // by order: b1 goes beside b under the chosen parent
        editor.treeNodeCheck("bizunittree", ROOT, orgB, true);
        editor.expandTreeNode("bizunittree", ROOT, orgB);
        editor.treeNodeCheck("bizunittree", orgB, orgB1, true);
        editor.treeNodeCheck("bizviewtree", "", ROOT, true);
        // By order, b1 is placed under the checked root rather than under b, as the expected map
        // shows.
        editor.click("btn_orderadd");
        editor.itemClick("bar_save");

        assertEquals("nv1", BusinessDataServiceHelper.loadSingle(viewId, "bos_org_viewschema").getString("number"));
        Map<String, String> expected = new HashMap<>();
        expected.put(ROOT, "0");
        expected.put(orgA, ROOT);
        expected.put(orgB, ROOT);
        expected.put(orgA1, orgA);
        expected.put(orgB1, ROOT);
        // Five rows: the root with parent "0", a, b and b1 under the root, and only a1 under a.
        assertEquals(expected, structure(viewId));
    }

    @Test
    void addingAnOrgAlreadyInTheViewAgainKeepsItsSuborgs() {
        // c, c1 and c11 are in views 15 and 16, so view 16 already holds c's subtree when the
        // editor opens.
        String orgC = org("c", ROOT, 1L, 15L, 16L);
        String orgC1 = org("c1", orgC, 1L, 15L, 16L);
        String orgC11 = org("c11", orgC1, 1L, 15L, 16L);
        BaseView editor = openEditor();
        editor.treeNodeClick("schematree", "16\\16", "16");
        // c is added again under the root, alone, by level and then by order: c1 and c11 stay below it
        for (String button : new String[] {"btn_leveladd", "btn_orderadd"}) {
            // c is expanded in the view tree first, so its children are loaded when it is added
            // again.
            editor.expandTreeNode("bizviewtree", ROOT, orgC);
            editor.treeNodeCheck("bizunittree", ROOT, orgC, true);
            editor.treeNodeCheck("bizviewtree", "", ROOT, true);
            editor.click(button);
            editor.itemClick("bar_save");
            // The button name is the assertion message, so a failure names the add mode.
            assertEquals(orgC, structure(16L).get(orgC1), button);
            assertEquals(orgC1, structure(16L).get(orgC11), button);
        }
    }

    @Test
    void newAfterViewingASchemaAndTogglingADisplayOptionAsksNothing() {
        BaseView editor = openEditor();
        editor.treeNodeClick("schematree", "16\\16", "16");
        // Only a display option changes here, which must not count as an unsaved edit: bar_new
        // then asks no confirm.
        editor.getModel().setValue("isshowdisablednode", true);
        editor.itemClick("bar_new");
        assertTrue(editor.getConfirms().isEmpty());
    }

    @Test
    void controlUnitsAreClearedAndSetOnTheCheckedOrgsOfTheView() {
        String orgC = org("c", ROOT, 1L, 15L, 16L);
        BaseView editor = openEditor();
        editor.treeNodeClick("schematree", "16\\16", "16");
        editor.treeNodeCheck("bizviewtree", ROOT, orgC, true);
        editor.click("btn_delctrlunit");
        // Each change of control units needs a Yes to its confirm; clearing it on c leaves the
        // root's flag set.
        editor.answerConfirm(MessageBoxResult.Yes);
        assertEquals(false, ctrlUnit(orgC));
        assertEquals(true, ctrlUnit(ROOT));

        editor.treeNodeCheck("bizviewtree", ROOT, orgC, true);
        editor.click("btn_setctrlunit");
        editor.answerConfirm(MessageBoxResult.Yes);
        assertEquals(true, ctrlUnit(orgC));
    }

    /**
     * Reads the isctrlunit flag of the org's row in view 16 only.
     */
    private static Object ctrlUnit(String org) {
        return QueryServiceHelper.queryOne("bos_org_structure", "isctrlunit", new QFilter[] {
                new QFilter("org", "=", Long.parseLong(org)), new QFilter("view", "=", 16L)}).get("isctrlunit");
    }

    @Test
    void quickAddPutsTheAdminOrgsOfAPatternIntoTheUnitView() {
        // c has pattern 8 and sits only in view 1, so it starts outside view 15.
        String orgC = org("c", ROOT, 8L, 1L);
        long user = RequestContext.get().getCurrUserId();
        // The tip setting is set to "0" before the list opens, and the last check makes sure the
        // list page left it unchanged.
        UserConfigServiceHelper.setSetting(user, "OrgUnitRapidAdd", "0");
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org");
        ListView list = (ListView) StandInHost.openForm(parameter);
        list.treeNodeClick("treeview", ROOT, orgA);
        list.itemClick("bar_orgunit");
        // bar_orgunit opens the quick-add form as the first form the list shows.
        BaseView quickAdd = (BaseView) list.getShownForms().get(0);

        // The pattern is given as a comma-wrapped value, ",8,".
        quickAdd.getModel().setValue("orgpattern", ",8,");
        quickAdd.treeNodeCheck("bizviewtree", ROOT, orgA, true);
        quickAdd.click("btn_leveladd");
        quickAdd.itemClick("bar_save");
        // c is placed under the checked a, and b keeps the root as its parent.
        assertEquals(orgA, structure(15L).get(orgC));
        assertEquals(ROOT, structure(15L).get(orgB));

        assertEquals(1, list.getListRows().size());
        quickAdd.close();
        // The list shows one row while the quick add is open and two after it closes, so closing
        // it refreshes the list.
        assertEquals(2, list.getListRows().size());
        // the tips were not touched on this list page: the user's closed tips stay closed
        assertEquals("0", UserConfigServiceHelper.getSetting(user, "OrgUnitRapidAdd"));
    }

    @Test
    void aReferencedSchemaIsKeptAndTheRootOfTheUnitViewCannotBeRemoved() {
        // A schema nv2 of tree type 16 with its own root row and org d, plus a change record that
        // points at it.
        long viewId = id("bos_org_viewschema", "number", "nv2", "name", "nv2", "treetype", "16", "treetypeid", 16L,
                "enable", true);
        insert("bos_org_structure", "org", Long.parseLong(ROOT), "view", viewId, "longnumber", "root", "level", 1);
        org("d", ROOT, 1L, viewId);
        DynamicObject record = BusinessDataServiceHelper.newDynamicObject("bos_org_changerecord");
        record.getDynamicObjectCollection("entryentity").addNew().set("view", viewId);
        SaveServiceHelper.save(new DynamicObject[] {record});

        BaseView editor = openEditor();
        editor.treeNodeClick("schematree", "16\\16", String.valueOf(viewId));
        editor.itemClick("bar_delete");
        // While the change record refers to the schema, delete only shows one message and the
        // schema stays.
        assertEquals(1, editor.getMessages().size());
        assertTrue(QueryServiceHelper.exists("bos_org_viewschema", viewId));

        DeleteServiceHelper.delete("bos_org_changerecord", null);
        editor.itemClick("bar_delete");
        // With the reference gone, the same delete removes the schema and every structure row of
        // its view.
        assertFalse(QueryServiceHelper.exists("bos_org_viewschema", viewId));
        assertTrue(structure(viewId).isEmpty());

        editor.treeNodeClick("schematree", "15\\15", "15");
        editor.treeNodeCheck("bizviewtree", "", ROOT, true);
        // Removing the root of view 15 is refused with M00154, and the save after it still leaves
        // three rows: the root, a and b.
        editor.click("btn_deletenode");
        assertEquals("M00154", editor.getMessages().get(editor.getMessages().size() - 1).getText());
        editor.itemClick("bar_save");
        assertEquals(3, structure(15L).size());
    }

    @Test
    void aSearchedOrgDeepInTheLazyTreeIsSelectedAndCanBeRemoved() {
        String orgA1 = org("a1", orgA, 1L, 1L, 15L);
        BaseView editor = openEditor();
        // The search must load the lazy tree down to a1 and focus it, so that btn_deletenode acts
        // on a1.
        editor.searchEnter("viewsearchap", "a1");
        assertEquals(orgA1, editor.<TreeView>getControl("bizviewtree").getTreeState().getFocusNodeId());

        editor.click("btn_deletenode");
        editor.itemClick("bar_save");
        assertFalse(structure(15L).containsKey(orgA1));
        // Only a1 is removed; its parent a stays in the view.
        assertTrue(structure(15L).containsKey(orgA));
    }
}
