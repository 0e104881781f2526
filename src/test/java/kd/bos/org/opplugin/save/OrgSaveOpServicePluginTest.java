/*
 * Saves orgs through the bos_org save operation and reads back their structure rows for each view.
 * Setup saves sales under the root and east under sales, both in views 1 and 15. One test follows
 * renumbering, re-parenting and leaving a view through the long numbers, levels, leaf flags and
 * parents of descendants. The others expect refusal codes for bad views, bad parents, duplicate
 * full names and pattern choices. The pattern rule is invoked directly on OrgPatternValidator by
 * reflection.
 */
package kd.bos.org.opplugin.save;

import static kd.bos.org.OrgTestData.ROOT_ID;
import static kd.bos.org.OrgTestData.load;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Method;
import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * The bos_org save operation builds the structure rows of new and changed orgs, and refuses the saves the
 * view, pattern, structure and full-name rules forbid.
 */
class OrgSaveOpServicePluginTest {

    /**
     * Saved again before every test, so each test starts from a three-level tree (root, sales,
     * east) in views 1 and 15.
     */
    private DynamicObject sales;
    private DynamicObject east;

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
        sales = newOrg("sales", "销售", ROOT_ID, 1L, 15L);
        east = newOrg("east", "华东", sales, 1L, 15L);
        assertTrue(save(sales, east).isSuccess());
    }

    @Test
    void saveBuildsTheStructureAndRepathsDescendants() {
        DynamicObject eastRow = row(east, 1L);
        assertEquals(sales.getPkValue(), eastRow.getDynamicObject("viewparent").getPkValue());
        // The long number joins the numbers on the view path with '!', and the level counts its
        // segments: root!sales!east gives 3.
        assertEquals("root!sales!east", eastRow.getString("longnumber"));
        assertEquals(3, eastRow.getInt("level"));
        // Only the ending is checked: the parent's and the org's own names joined by '_'; whatever
        // precedes it is left open.
        assertTrue(eastRow.getString("fullname").endsWith("销售_华东"), eastRow.getString("fullname"));
        assertTrue(eastRow.getBoolean("isleaf"));
        // Gaining east made sales a non-leaf, while east, with no children, stays a leaf.
        assertFalse(row(sales, 1L).getBoolean("isleaf"));
        DynamicObject stored = load(sales);
        assertTrue(stored.getBoolean("fisbusinessunit") && stored.getBoolean("isbizorg"));

        // A new number re-paths the child; a new parent moves the child and makes the old parent a leaf.
        stored.set("number", "sales2");
        assertTrue(save(stored).isSuccess());
        // east was not saved again, yet its view-15 path follows its parent's new number, sales2.
        assertEquals("root!sales2!east", row(east, 15L).getString("longnumber"));
        DynamicObject movedEast = load(east);
        for (DynamicObject row : movedEast.getDynamicObjectCollection("structure")) {
            // Moving east directly under the root in every view puts it at level 2 and leaves
            // sales childless, so sales turns back into a leaf.
            row.set("viewparent", ROOT_ID);
        }
        assertTrue(save(movedEast).isSuccess());
        assertEquals("root!east", row(east, 1L).getString("longnumber"));
        assertEquals(2, row(east, 1L).getInt("level"));
        assertTrue(row(sales, 1L).getBoolean("isleaf"));

        // An org leaving a view hands its children in that view up to its own former parent.
        DynamicObject north = newOrg("north", "华北", east, 1L, 15L);
        assertTrue(save(north).isSuccess());
        DynamicObject leaving = load(east);
        // Only the view-15 row is dropped. north, east's child in that view, is handed up to
        // east's former parent, the root, while its view-1 path still runs through east.
        leaving.getDynamicObjectCollection("structure").removeIf(row -> row.getLong("view") == 15L);
        assertTrue(save(leaving).isSuccess());
        assertEquals(ROOT_ID, row(north, 15L).getDynamicObject("viewparent").getPkValue());
        assertEquals("root!north", row(north, 15L).getString("longnumber"));
        assertEquals("root!east!north", row(north, 1L).getString("longnumber"));
    }

    @Test
    void viewRulesRefuseTheSave() {
        // Refused in turn: an org with no view, view 1 listed twice, and the unlisted view id 999.
        assertRefused("M00002", newOrg("none", "无视图", ROOT_ID));
        assertRefused("M00177", newOrg("twice", "重复视图", ROOT_ID, 1L, 1L));
        assertRefused("M00016", newOrg("unknown", "未知视图", ROOT_ID, 999L));
    }

    @Test
    void structureRulesRefuseTheSave() {
        // outside names east as parent in view 16, which east never joined; root2 is parentless
        // although the tree already has a root.
        assertRefused("M00164", newOrg("outside", "不在视图", east, 16L));
        assertRefused("M00132", newOrg("root2", "第二个根", null, 1L));
        // east made its own parent in every view.
        DynamicObject self = load(east);
        for (DynamicObject row : self.getDynamicObjectCollection("structure")) {
            row.set("viewparent", east.getPkValue());
        }
        assertRefused("M00165", self);
        // sales placed under its own child east, which would close a loop.
        DynamicObject cycle = load(sales);
        for (DynamicObject row : cycle.getDynamicObjectCollection("structure")) {
            row.set("viewparent", east.getPkValue());
        }
        assertRefused("M00166", cycle);
        // east's path is unchanged afterwards, so none of the refused saves wrote a row.
        assertEquals("root!sales!east", row(east, 1L).getString("longnumber"), "nothing saved");
    }

    @Test
    void fullNameDuplicatesRefuseTheSave() {
        // east2 repeats east's name under the same parent, so the message quotes the full name
        // they share, ending 销售_华东.
        OperationResult result = save(newOrg("east2", "华东", sales, 1L));
        assertTrue(messages(result).get(0).contains("销售_华东"), messages(result).toString());
        // The two new orgs share a full name within one save: one message, one saved pk. A
        // duplicate is caught inside a batch as well as against stored orgs.
        result = save(newOrg("north1", "华北", sales, 1L), newOrg("north2", "华北", sales, 1L));
        assertEquals(1, messages(result).size(), messages(result).toString());
        assertEquals(1, result.getSuccessPkIds().size());
    }

    // The pattern rules lie behind the edition licence, which the stand-in refuses: run what follows it.
    @Test
    void patternRulesBehindTheEditionLicence() throws Exception {
        // sales, in views 1 and 15, got pattern 1; team, in view 1 only, gets pattern 4, so the
        // default depends on the views chosen.
        assertEquals(1L, load(sales).getLong("orgpattern"), "default pattern with view 15");
        assertEquals(4L, load(saved(newOrg("team", "小组", ROOT_ID, 1L))).getLong("orgpattern"));
        // The rule is looked up with getDeclaredMethod and opened with setAccessible, so it can be
        // called directly rather than through a save.
        Method rule = OrgPatternValidator.class.getDeclaredMethod("validateInGalaxy", DynamicObject.class,
                DynamicObject.class);
        rule.setAccessible(true);
        // Three cases, three codes: sales with pattern 7, the root with pattern 4, east with
        // pattern 1.
        assertTrue(patternError(rule, load(sales), 7L).startsWith("M00149"));
        assertTrue(patternError(rule, BusinessDataServiceHelper.loadSingle(ROOT_ID, "bos_org"), 4L)
                .startsWith("M00148"));
        assertTrue(patternError(rule, load(east), 1L).startsWith("M00150"));
    }

    /**
     * Sets the pattern on the given copy only, wraps it as data entity 0 keyed by its pk, and runs
     * the rule with a view map holding just its view-15 row. The rule's return value is the error
     * text.
     */
    private static String patternError(Method rule, DynamicObject org, long patternId) throws Exception {
        org.set("orgpattern", patternId);
        ExtendedDataEntity dataEntity = new ExtendedDataEntity(org, 0, org.getPkValue());
        OrgPatternValidator validator = new OrgPatternValidator(new OrgOpContext(), dataEntity,
                Collections.singletonMap(15L, row(org, 15L)));
        return (String) rule.invoke(validator, org, BusinessDataServiceHelper.loadSingle(patternId, "bos_org_pattern"));
    }

    /**
     * Fails the test with the operation's messages if the save is refused, and returns the same
     * object so it can be loaded in one expression.
     */
    private static DynamicObject saved(DynamicObject org) {
        OperationResult result = save(org);
        assertTrue(result.isSuccess(), messages(result).toString());
        return org;
    }

    /**
     * Expects a failed save with a message starting with the code. For an org not loaded from the
     * database, it also checks that no bos_org row carries its number. Loaded orgs skip that check
     * because their number is already stored.
     */
    private static void assertRefused(String code, DynamicObject org) {
        OperationResult result = save(org);
        assertFalse(result.isSuccess());
        assertTrue(messages(result).stream().anyMatch(m -> m.startsWith(code)), messages(result).toString());
        if (!org.getDataEntityState().getFromDatabase()) {
            assertFalse(QueryServiceHelper.exists("bos_org",
                    new QFilter[] {new QFilter("number", "=", org.getString("number"))}));
        }
    }
}
