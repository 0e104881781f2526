/*
 * Runs the relation-condition form as a child of a relation tree form. The parent's page cache
 * supplies the current "key" and an existing cache. The child gets its rows through the "map"
 * custom parameter. Saving closes the child and merges its rows back into that cache.
 */
package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeSet;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;

/** The condition properties form lists the rows of its map parameter and saves them into the parent's cache. */
class OrgRelationConditionPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    /**
     * Builds one condition row in the shape the form reads from "map". Every row carries
     * relationcondid 7, which the test later reads back from the child's grid.
     */
    private static Map<String, Object> row(String condpro, String cond, String value, String logic) {
        Map<String, Object> row = new HashMap<>();
        row.put("condpro", condpro);
        row.put("cond", cond);
        row.put("value", value);
        row.put("logic", logic);
        row.put("relationcondid", 7L);
        return row;
    }

    @Test
    void rowsOfTheMapAreSavedUnderTheParentsKey() {
        FormShowParameter parentParameter = new FormShowParameter();
        parentParameter.setFormId("bos_org_orgrelation_tree");
        BaseView parent = StandInHost.openForm(parentParameter);
        // "key" names the cache entry the child writes under. The existing "r2" entry checks that
        // other keys survive the save.
        parent.getPageCache().put("key", "r1");
        parent.getPageCache().put("relationCondCache", "{\"r2\":[]}");

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_relationcondprop");
        // The parameter is a mutable list of two rows, kept in this order, so grid row 1 is the
        // bos_user row.
        parameter.setCustomParam("map", new ArrayList<>(Arrays.asList(row("bos_org", "=", "100000", "and"),
                row("bos_user", "!=", "100000", "or"))));
        parent.showForm(parameter);
        // Only one form has been shown from the parent, so the child is at index 0.
        BaseView form = (BaseView) parent.getShownForms().get(0);
        assertEquals(2, form.getModel().getEntryRowCount("entryentity"));
        // The value arrives as the string "100000" but the grid holds a loaded org object, whose
        // name is read here.
        assertEquals("集团", ((DynamicObject) form.getModel().getValue("value", 0)).getString("name"));
        assertEquals(7L, form.getModel().getValue("relationcondid", 1));

        form.click("bar_save");
        assertTrue(form.isClosed());
        @SuppressWarnings("unchecked")
        Map<String, List<Map<String, Object>>> cache = SerializationUtils
                .fromJsonString(parent.getPageCache().get("relationCondCache"), Map.class);
        // Copying the keys into a TreeSet sorts them, so the text is [r1, r2] whatever order the
        // map keeps.
        assertEquals("[r1, r2]", new TreeSet<>(cache.keySet()).toString());
        assertEquals("bos_user", cache.get("r1").get(1).get("condpro"));
        // The saved value is a number, not the original string. Going through Number avoids
        // depending on whether JSON parsing yields Integer or Long.
        assertEquals(100000L, ((Number) cache.get("r1").get(1).get("value")).longValue());
        assertEquals("or", cache.get("r1").get(1).get("logic"));
    }
}
