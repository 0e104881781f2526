/*
 * Exercises the condition form opened from the relation tree's condition link. The form has one
 * entry row per business object and a filter grid showing the condition of the clicked row. The
 * helpers build a one-row FilterCondition JSON naming a field and read back the first row's field
 * name, so each condition is compared by that name only. The tests check that the F7 offers only
 * objects not yet listed, that switching or re-clicking rows keeps each object's edit, that
 * deleting a row does not send the grid's edit to the wrong object, and that saving the form and
 * then the tree writes one condition per object.
 */
package kd.bos.org;

import static kd.bos.org.OrgTestData.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.FilterGrid;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/** The relation's conditions per business object, edited from the relation tree's condition link. */
class OrgRelationCondPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    /**
     * Serialises a condition with a single filter row whose FieldName is field; both shown helpers
     * read that name back.
     */
    private static String condition(String field) {
        FilterCondition condition = new FilterCondition();
        condition.getFilterRow().add(Collections.singletonMap("FieldName", field));
        return SerializationUtils.toJsonString(condition);
    }

    /**
     * An empty string stands for a grid with no filter rows, as for a newly added object.
     */
    private static String shown(BaseView cond) {
        FilterCondition condition = cond.<FilterGrid>getControl("rule").getFilterGridState().getFilterCondition();
        return condition.getFilterRow().isEmpty() ? "" : condition.getFilterRow().get(0).get("FieldName").toString();
    }

    /**
     * Set by openConditions so that the tests, and saved, query the conditions of the relation
     * built most recently.
     */
    private long relation;

    // The relation tree on a relation with the given (business object, field) conditions, its condition link clicked.
    private BaseView openConditions(String... conditions) {
        long type = id("bos_org_typerelation", "number", "t1", "name", "协作", "fromtype",
                "15", "totype", "01", "isvisible", true);
        relation = id("bos_org_orgrelation", "typerelation", type, "fromorg",
                id("bos_org", "number", "bu", "name", "业务单元"), "toorg", id("bos_org", "number", "dept", "name", "部门"));
        // Arguments come in pairs, object then field, so i steps by 2; the count passed must be
        // even.
        for (int i = 0; i < conditions.length; i += 2) {
            id("bos_org_relationcond", "orgrelation", relation, "bizobject", conditions[i],
                    "condition", condition(conditions[i + 1]));
        }
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_orgrelation_tree");
        BaseView tree = StandInHost.openForm(parameter);
        // Selects the type node so the right entry lists its relation, then clicks row 0 and its
        // condition link; this shows the condition form as the tree's first shown form.
        tree.treeNodeClick("treeviewap", "0", String.valueOf(type));
        tree.entryRowClick("rightentry", 0);
        tree.hyperLinkClick("rightentry", "conditionlink", 0);
        return tree;
    }

    @Test
    void conditionsAreEditedPerObjectAndSavedWithTheRelation() {
        BaseView tree = openConditions("bos_org", "number");
        BaseView cond = (BaseView) tree.getShownForms().get(0);
        assertEquals("bos_org", ((DynamicObject) cond.getModel().getValue("name", 0)).getPkValue());
        assertEquals("number", shown(cond));
        assertEquals("bos_org", cond.<FilterGrid>getControl("rule").getEntityNumber());
        assertFalse(cond.<FilterGrid>getControl("rule").getFilterColumns().isEmpty());

        // add bos_user (bos_org, already there, is not offered); its row is clicked with an empty condition
        cond.itemClick("btn_add");
        ListView f7 = (ListView) cond.getShownForms().get(0);
        // Only bos_user is offered, because bos_org is already a row.
        assertEquals(1, f7.getListRows().size());
        f7.selectRows(0);
        f7.returnDataToParent(f7.getSelectedRows());
        f7.close();
        assertEquals("bos_user", ((DynamicObject) cond.getModel().getValue("name", 1)).getPkValue());
        assertEquals("", shown(cond));

        // switching rows keeps each object's condition
        cond.<FilterGrid>getControl("rule").getFilterGridState().setFilterCondition(
                SerializationUtils.fromJsonString(condition("username"), FilterCondition.class));
        // Clicking row 0 stores the grid's username condition under bos_user, the row shown
        // before, and then shows bos_org's number.
        cond.entryRowClick("entryentity", 0);
        assertEquals("number", shown(cond));
        cond.entryRowClick("entryentity", 1);
        assertEquals("username", shown(cond));
        // clicking the shown row again keeps the grid's edit
        cond.<FilterGrid>getControl("rule").getFilterGridState().setFilterCondition(
                SerializationUtils.fromJsonString(condition("phone"), FilterCondition.class));
        cond.entryRowClick("entryentity", 1);
        assertEquals("phone", shown(cond));

        // Saving the form closes it, but nothing reaches the database until the tree's own save.
        cond.click("bar_save");
        assertTrue(cond.isClosed());
        tree.itemClick("bar_save");
        // A TreeMap sorts the keys, so the text is stable: bos_org keeps number and bos_user holds
        // its last edit, phone.
        assertEquals("{bos_org=number, bos_user=phone}", saved(relation).toString());
    }

    @Test
    void aDeletedRowTakesTheRememberedRowAlong() {
        // Each case runs with and without a later row click, because saving must give the same
        // result either way.
        for (boolean clickRow : new boolean[] {false, true}) {
            // the clicked row deleted: the grid edit is written to no other object
            assertEquals("{bos_user=username}", editAfterDelete(0, clickRow));
            // a row above the clicked one deleted: the edit still reaches the clicked object
            assertEquals("{bos_user=phone}", editAfterDelete(1, clickRow));
        }
    }

    // Conditions for bos_org (row 0) and bos_user (row 1): the row is clicked, row 0 deleted, the grid edited,
    // then (clickRow) the row now first clicked, saved.
    private String editAfterDelete(int clickedRow, boolean clickRow) {
        // The reset is inside the helper because the helper runs four times within one test.
        StandInDatabase.reset();
        BaseView tree = openConditions("bos_org", "number", "bos_user", "username");
        BaseView cond = (BaseView) tree.getShownForms().get(0);
        cond.entryRowClick("entryentity", clickedRow);
        // Row 0 is deleted after the click. With clickedRow 1, bos_user moves up to index 0 and
        // the phone edit is saved to it. With clickedRow 0, bos_org is gone, the edit is dropped
        // and bos_user keeps username.
        cond.getModel().deleteEntryRow("entryentity", 0);
        cond.<FilterGrid>getControl("rule").getFilterGridState().setFilterCondition(
                SerializationUtils.fromJsonString(condition("phone"), FilterCondition.class));
        if (clickRow) {
            cond.entryRowClick("entryentity", 0);
        }
        cond.click("bar_save");
        tree.itemClick("bar_save");
        return saved(relation).toString();
    }

    /**
     * Reads every condition row of the relation into a sorted map from business object to the
     * field name of its first filter row.
     */
    private static Map<String, String> saved(long relation) {
        Map<String, String> saved = new TreeMap<>();
        for (DynamicObject row : QueryServiceHelper.query("bos_org_relationcond", "bizobject,condition",
                new QFilter[] {new QFilter("orgrelation", "=", relation)})) {
            saved.put(row.getString("bizobject"), shown(row.getString("condition")));
        }
        return saved;
    }

    /**
     * Unlike shown(BaseView), this expects at least one filter row and reads index 0 directly, so
     * every saved condition must have one.
     */
    private static String shown(String json) {
        return SerializationUtils.fromJsonString(json, FilterCondition.class).getFilterRow().get(0).get("FieldName")
                .toString();
    }
}
