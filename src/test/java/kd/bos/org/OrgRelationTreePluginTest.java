/*
 * Drives the org relation tree form against a database that is reset and reseeded before each
 * test. Each test selects a stored relation type in the tree, fills the left and right grids
 * through org pickers, and clicks save. Results are checked by querying the relation table for
 * that type. The tests also cover unsaved deletes left behind when switching types, grid focus
 * after left rows are deleted, the combo items of the new-type form, refusal of a left org with no
 * partner, and deletion of types.
 */
package kd.bos.org;

import static kd.bos.org.OrgTestData.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.field.ComboEdit;
import kd.bos.form.MessageBoxResult;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The relation tree loads a type's relations, adds orgs, saves them, offers the businesses to a new type
 * and deletes a type.
 */
class OrgRelationTreePluginTest {
    /**
     * Ids of the relation type and the two orgs, which data() rebuilds before every test.
     */
    private long type;
    private long bu;
    private long dept;

    @BeforeEach
    void data() {
        StandInDatabase.reset();
        // The type relates fromtype "15" to totype "01". The new-type combo lists these codes as
        // business unit and administrative org, matching the flags set on bu and dept below.
        type = id("bos_org_typerelation", "number", "t1", "name", "协作", "fromtype",
                "15", "totype", "01", "isvisible", true);
        bu = id("bos_org", "number", "bu", "name", "业务单元", "fisbusinessunit", true,
                "enable", true);
        dept = id("bos_org", "number", "dept", "name", "部门", "fisadministrative", true,
                "enable", true);
        // Each org gets a leaf structure row at level 2 under org 100000, in its own view: bu in
        // view 15, dept in view 1.
        for (long[] orgView : new long[][] {{bu, 15L}, {dept, 1L}}) {
            id("bos_org_structure", "org", orgView[0], "view", orgView[1], "parent",
                    100000L, "level", 2, "isleaf", true);
        }
    }

    private BaseView openOnType() {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_orgrelation_tree");
        BaseView view = StandInHost.openForm(parameter);
        // Clicking the type's tree node selects it. After that the header shows its number and its
        // relations fill the grids.
        view.treeNodeClick("treeviewap", "0", String.valueOf(type));
        return view;
    }

    /**
     * Adds one org through the picker that the item opens. The newest shown form is taken as the
     * picker, its tree is clicked on the org's node under 100000, the listed row whose id equals
     * the org is selected and returned, and the picker is closed. The row index comes from indexOf
     * over the listed ids, so the org must be listed or -1 is passed.
     */
    private static void pick(BaseView view, String item, long org) {
        view.itemClick(item);
        ListView f7 = (ListView) view.getShownForms().get(view.getShownForms().size() - 1);
        f7.treeNodeClick(f7.getTreeView().getKey(), "100000", String.valueOf(org));
        f7.selectRows(f7.getListRows().stream().map(r -> r.getLong("id")).collect(java.util.stream.Collectors.toList())
                .indexOf(org));
        f7.returnDataToParent(f7.getSelectedRows());
        f7.close();
    }

    /**
     * Reads the stored relations of this test's type only, with the three fields the assertions
     * check.
     */
    private DynamicObjectCollection relations() {
        return QueryServiceHelper.query("bos_org_orgrelation", "fromorg,toorg,isdefaultfromorg",
                new QFilter[] {new QFilter("typerelation", "=", type)});
    }

    @Test
    void addedOrgsAreSavedAsRelationsOfTheType() {
        BaseView view = openOnType();
        assertEquals("t1", view.getModel().getValue("number"));
        // the to-org tab lists the to-orgs on the left, their from-orgs on the right
        pick(view, "leftadd", dept);
        pick(view, "rightadd", bu);
        // Sets isdefaultfromorg on row 0 before saving; the stored relation must carry it.
        view.getModel().setValue("isdefaultfromorg", true, 0);
        view.itemClick("bar_save");

        List<DynamicObject> saved = relations();
        assertEquals(1, saved.size());
        assertEquals(bu, saved.get(0).getLong("fromorg"));
        assertEquals(dept, saved.get(0).getLong("toorg"));
        assertTrue(saved.get(0).getBoolean("isdefaultfromorg"));
        // A fresh form opened on the type reloads from the database and shows one partner row.
        assertEquals(1, openOnType().getModel().getEntryRowCount("rightentry"));
    }

    @Test
    void savingANewPartnerKeepsTheConditionsOfTheLoadedRelations() {
        // This relation and its condition row are stored directly. The save below adds a second
        // partner and must leave the condition row in place.
        long relation = id("bos_org_orgrelation", "typerelation", type, "fromorg", bu, "toorg", dept);
        id("bos_org_relationcond", "orgrelation", relation, "bizobject", "bos_org", "condition", "{}");
        long bu2 = id("bos_org", "number", "bu2", "name", "业务单元2", "fisbusinessunit", true, "enable", true);
        id("bos_org_structure", "org", bu2, "view", 15L, "parent", 100000L, "level", 2, "isleaf", true);
        BaseView view = openOnType();
        pick(view, "rightadd", bu2);
        view.itemClick("bar_save");
        // The loaded relation plus the new bu2 partner give two relations.
        assertEquals(2, relations().size());
        assertTrue(QueryServiceHelper.exists("bos_org_relationcond",
                new QFilter[] {new QFilter("orgrelation", "=", relation)}));
    }

    @Test
    void aDeleteLeftBySwitchingWithoutSavingIsNotSavedWithAnotherType() {
        long relation = id("bos_org_orgrelation", "typerelation", type, "fromorg", bu, "toorg", dept);
        long other = id("bos_org_typerelation", "number", "t2", "name", "协作2", "fromtype",
                "15", "totype", "01", "isvisible", true);
        BaseView view = openOnType();
        // The left row is deleted on screen but not saved before another type is selected.
        view.getModel().deleteEntryRow("leftentry", 0);
        view.treeNodeClick("treeviewap", "0", String.valueOf(other));
        // Switching type with unsaved changes asks for confirmation. After Yes the form is on t2,
        // and the save below stores t2's pair.
        view.answerConfirm(MessageBoxResult.Yes);
        pick(view, "leftadd", dept);
        pick(view, "rightadd", bu);
        view.itemClick("bar_save");
        // The t1 relation deleted on screen still exists after t2 is saved.
        assertTrue(QueryServiceHelper.exists("bos_org_orgrelation", relation));
    }

    @Test
    void afterLeftRowsAreDeletedTheRightGridShowsARowStillThere() {
        // to-orgs to0..to3 are the left rows, each with its from-org from0..from3 on the right
        for (int i = 0; i < 4; i++) {
            // Each pass creates orgs fromN and toN carrying only a number, so to-org toN pairs
            // with from-org fromN.
            id("bos_org_orgrelation", "typerelation", type, "fromorg", id("bos_org", "number", "from" + i),
                    "toorg", id("bos_org", "number", "to" + i));
        }
        BaseView view = openOnType();
        // the last rows deleted: the row above them
        view.getModel().deleteEntryRows("leftentry", new int[] {2, 3});
        assertShowsPartnersOf(view, 1);
        // the first row deleted: the new first row
        view.getModel().deleteEntryRow("leftentry", 0);
        assertShowsPartnersOf(view, 0);
    }

    /**
     * Checks that the left grid's focus is on leftRow and that the right grid shows only that
     * row's partner, found by turning "to" into "from" in the left org's number. After rows 2 and
     * 3 of to0..to3 are deleted, focus row 1 holds to1, so the right row must be from1. After row
     * 0 is then deleted, to1 moves to row 0.
     */
    private static void assertShowsPartnersOf(BaseView view, int leftRow) {
        assertEquals(leftRow, view.<EntryGrid>getControl("leftentry").getEntryState().getFocusRow());
        assertEquals(1, view.getModel().getEntryRowCount("rightentry"));
        assertEquals(((DynamicObject) view.getModel().getValue("leftorg", leftRow)).getString("number")
                .replace("to", "from"), ((DynamicObject) view.getModel().getValue("rightorg", 0)).getString("number"));
    }

    @Test
    void theNewTypeFormOffersTheBusinessesOnBothSides() {
        BaseView view = openOnType();
        // img_new opens the type form, which is the last form shown.
        view.click("img_new");
        BaseView typeForm = (BaseView) view.getShownForms().get(view.getShownForms().size() - 1);
        for (String side : new String[] {"fromtype", "totype"}) {
            // Each combo's items are joined as value:caption, so both sides must list exactly
            // these three items in this order.
            assertEquals("01:行政组织,15:业务单元,16:核算组织,", typeForm.<ComboEdit>getControl(side).getComboItems()
                    .stream().map(i -> i.getValue() + ":" + i.getCaption().getLocaleValue() + ",")
                    .collect(Collectors.joining()));
        }
    }

    @Test
    void aLeftOrgWithoutPartnerIsRefusedAndMarkedRed() {
        BaseView view = openOnType();
        pick(view, "leftadd", dept);
        // Saving a left org with no right partner stores nothing. It ends with an error message
        // and gives the left row the background #FD6C6A.
        view.itemClick("bar_save");
        assertTrue(relations().isEmpty());
        assertEquals("error", view.getMessages().get(view.getMessages().size() - 1).getKind());
        assertEquals("#FD6C6A", view.<EntryGrid>getControl("leftentry").getRowBackcolor(0));
    }

    @Test
    void aTypeUsedByAnOrgFieldRelationIsNotDeleted() {
        // Only an entity row with this id is inserted. Deleting the type numbered test_bu_dept
        // must then be refused with a message naming test_orgrelationbill.dept.
        OrgTestData.insert("bos_entityobject", "id", "test_orgrelationbill");
        long used = id("bos_org_typerelation", "number", "test_bu_dept", "name", "用",
                "fromtype", "15", "totype", "01", "isvisible", true);
        BaseView view = openOnType();
        view.treeNodeClick("treeviewap", "0", String.valueOf(used));
        view.click("img_del");
        // The refusal comes as a message, not a confirmation box.
        assertTrue(view.getConfirms().isEmpty());
        assertTrue(view.getMessages().get(view.getMessages().size() - 1).getText().contains("test_orgrelationbill.dept"));
    }

    @Test
    void deletingATypeRemovesItsRelationsUnlessPreset() {
        BaseView view = openOnType();
        pick(view, "leftadd", dept);
        pick(view, "rightadd", bu);
        view.itemClick("bar_save");
        // Selects the saved type again before deleting it. After Yes, both the type and its
        // relations are gone.
        view.treeNodeClick("treeviewap", "0", String.valueOf(type));
        view.click("img_del");
        view.answerConfirm(MessageBoxResult.Yes);
        assertFalse(QueryServiceHelper.exists("bos_org_typerelation", type));
        assertTrue(relations().isEmpty());

        // This type id is not created by the test. Clicking delete on it raises no confirmation,
        // and the type still exists afterwards.
        view.treeNodeClick("treeviewap", "0", "585511977942548480");
        view.click("img_del");
        assertTrue(view.getConfirms().isEmpty());
        assertTrue(QueryServiceHelper.exists("bos_org_typerelation", 585511977942548480L));
    }
}
