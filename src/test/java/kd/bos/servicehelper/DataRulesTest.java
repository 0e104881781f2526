package kd.bos.servicehelper;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The data rules the jobs rest on: partial saves, entry rows in a shared table, filter paths and values.
 */
class DataRulesTest {

    private static final long ROOT = 100000L;

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void partlyLoadedObjectUpdatesOnlyItsLoadedFields() {
        DynamicObject org = BusinessDataServiceHelper.loadSingle(ROOT, "bos_org", "number");
        assertTrue(org.getDataEntityState().getFromDatabase());
        assertNull(org.getDynamicObjectType().getProperty("name"));
        org.set("number", "renamed");
        SaveServiceHelper.save(new DynamicObject[] {org});

        DynamicObject stored = BusinessDataServiceHelper.loadSingle(ROOT, "bos_org");
        assertEquals("renamed", stored.getString("number"));
        assertEquals("集团", stored.getString("name"));
        assertEquals(7L, stored.getLong("orgpattern.id"));
        assertEquals(3, stored.getDynamicObjectCollection("structure").size());
    }

    @Test
    void entryRowsLiveInTheSharedTableOfTheirEntity() {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", "sales");
        org.set("name", "销售部");
        DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
        row.set("view", 1L);
        row.set("viewparent", ROOT);
        row.set("longnumber", "root!sales");
        SaveServiceHelper.save(new DynamicObject[] {org});
        long orgId = (Long) org.getPkValue();

        DynamicObject structure = QueryServiceHelper.queryOne("bos_org_structure", "id,org.number number,parent",
                new QFilter[] {new QFilter("org", "=", orgId)});
        assertEquals(row.getPkValue(), structure.get("id"));
        assertEquals("sales", structure.getString("number"));
        assertEquals(ROOT, structure.getLong("parent"));

        // A row saved through the other entity shows in the entry; a row dropped from the entry is deleted.
        DynamicObject second = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        second.set("org", orgId);
        second.set("view", 15L);
        second.set("longnumber", "sales");
        SaveServiceHelper.save(new DynamicObject[] {second});
        DynamicObject loaded = BusinessDataServiceHelper.loadSingle(orgId, "bos_org");
        DynamicObjectCollection rows = loaded.getDynamicObjectCollection("structure");
        assertEquals(2, rows.size());
        assertTrue(rows.get(0).getDataEntityState().getFromDatabase());
        rows.removeIf(entryRow -> entryRow.getPkValue().equals(row.getPkValue()));
        SaveServiceHelper.save(new DynamicObject[] {loaded});
        assertFalse(QueryServiceHelper.exists("bos_org_structure", row.getPkValue()));
        assertTrue(QueryServiceHelper.exists("bos_org_structure", second.getPkValue()));
    }

    @Test
    void filtersFollowPathsAndConvertValues() {
        // A path through an entry and a reference, with ids as JSON would give them (Integer, String).
        QFilter byView = new QFilter("structure.view.number", "=", "15");
        QFilter byPattern = new QFilter("orgpattern", "in", Arrays.asList(7, "8"));
        Map<Object, DynamicObject> orgs = BusinessDataServiceHelper.loadFromCache("bos_org",
                new QFilter[] {byView, byPattern});
        assertEquals(Collections.singleton(ROOT), orgs.keySet());
        // The filter on an entry field still loads the whole object with all its rows.
        assertEquals(3, orgs.get(ROOT).getDynamicObjectCollection("structure").size());

        // A flat query gives one row per matching entry row, under the aliases and paths asked for.
        DynamicObjectCollection rows = QueryServiceHelper.query("bos_org",
                "id,structure.view.number vn,structure.view.name",
                new QFilter[] {new QFilter("structure.view", "in", new Object[] {1L, 16L})}, "structure.view desc");
        assertEquals(2, rows.size());
        assertEquals("16", rows.get(0).getString("vn"));
        assertEquals("行政组织", rows.get(1).getString("structure.view.name"));

        // "in" on nothing matches nothing; a reference compared = 0 matches an empty one; booleans match "1".
        assertFalse(QueryServiceHelper.exists("bos_org", new QFilter[] {new QFilter("id", "in", new ArrayList<>())}));
        assertEquals(3, QueryServiceHelper.query("bos_org_structure", "id",
                new QFilter[] {new QFilter("parent", "=", 0L).and(new QFilter("isleaf", "=", "1"))}).size());
        assertTrue(QueryServiceHelper.exists("bos_org", new QFilter[] {
                QFilter.fromSerializedString(new QFilter("number", "=", "none").or("enable", "=", true)
                        .toSerializedString())}));
    }
}
