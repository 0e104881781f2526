/*
 * Checks which org ids OrgControllerFilter lets an org F7 list, on a reset StandInDatabase holding
 * A and B under the root and A1 and A2 under A, all in view 15. f7 opens a bos_org lookup list for
 * function 15 with extra custom params given in pairs. The tests compare its rows with expected id
 * sets as rootId, range, structureFilter, orgRelation, the permission flags and the function id
 * vary. The result is kept in the page cache: a refresh with the same params does not see new
 * orgs, while changed params do.
 */
package kd.bos.org.controller.filter;

import static kd.bos.org.OrgTestData.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.exception.KDBizException;
import kd.bos.form.ShowFormHelper;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.list.ListView;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** The org ids a list or F7 of orgs may show, from its custom params and permissions, cached per page. */
class OrgControllerFilterTest {
    private static final long ROOT = 100000L;
    private long a;
    private long a1;
    private long a2;
    private long b;

    @BeforeEach
    void data() {
        StandInDatabase.reset();
        // Long numbers are built by hand as the parent's long number plus "!" plus the number, at
        // level 2 below the root and level 3 below A.
        a = org("A", ROOT, "root", 2);
        a1 = org("A1", a, "root!A", 3);
        a2 = org("A2", a, "root!A", 3);
        b = org("B", ROOT, "root", 2);
    }

    // An org in view 15 under parent.
    private static long org(String number, long parent, String parentLongNumber, int level) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", number);
        // The structure row is added through the org's own entry collection, so one save writes
        // both.
        DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
        row.set("view", 15L);
        row.set("viewparent", parent);
        row.set("longnumber", parentLongNumber + "!" + number);
        row.set("level", level);
        return SaveServiceHelper.save(new DynamicObject[] {org})[0].getLong("id");
    }

    // An org F7 of view 15 opened with the custom params: its first read of the filter builds the tree (rooted at
    // rootId, else at the top org allowed), the second lists the rows of the root's subtree.
    private static ListView f7(Object... params) {
        ListShowParameter parameter = ShowFormHelper.createShowListForm("bos_org", true);
        parameter.setCustomParam("orgFuncId", "15");
        // Params come in name, value pairs and are set after orgFuncId, so a later orgFuncId pair
        // replaces 15.
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return (ListView) StandInHost.openForm(parameter);
    }

    private static Set<Long> rows(ListView list) {
        Set<Long> ids = new HashSet<>();
        // Ids are collected into a set, so row order and repeats do not matter.
        list.getListRows().forEach(row -> ids.add(row.getLong("id")));
        return ids;
    }

    private static Set<Long> filter(Object... params) {
        return rows(f7(params));
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void customParamsNarrowTheOrgs() {
        assertEquals(ids(ROOT, a, a1, a2, b), filter(), "no param, no filter");
        // rootId is accepted as a string here and as a long in the other calls.
        assertEquals(ids(a, a1, a2), filter("rootId", String.valueOf(a)));
        // range is intersected with the root's subtree: B lies outside A, so only A1 is left.
        assertEquals(ids(a1), filter("rootId", a, "range", Arrays.asList(a1, b)));
        // The structure filter travels as a serialized QFilter; a plain string makes the filter
        // throw KDBizException.
        String level3 = new QFilter("level", "=", 3).toSerializedString();
        assertEquals(ids(a1, a2), filter("rootId", a, "structureFilter", level3));
        // B has no level-3 orgs, so the filter must give an empty set rather than fall back to no
        // filtering.
        assertEquals(ids(), filter("rootId", b, "structureFilter", level3), "empty: nothing passes");
        assertThrows(KDBizException.class, () -> filter("structureFilter", "not serialized"));
    }

    @Test
    void relationsAndPermissionsIntersect() {
        // A type relation from function 15 to 01, with both A1 and A2 related to B.
        long typeId = id("bos_org_typerelation", "number", "TR", "fromtype", "15", "totype", "01");
        for (long fromOrg : new long[] {a1, a2}) {
            id("bos_org_orgrelation", "typerelation", typeId, "fromorg", fromOrg, "toorg", b);
        }
        Map<String, Object> fromSide = new HashMap<>();
        fromSide.put("orgpkid", b);
        fromSide.put("number", "TR");
        fromSide.put("directtype", "fromorg");
        fromSide.put("fromtype", "15");
        fromSide.put("totype", "01");
        // b holds function 15 (a view 15 row), so it is one of its own from-orgs.
        assertEquals(ids(a1, a2, b), filter("rootId", ROOT, "orgRelation", fromSide));
        Map<String, Object> toSide = new HashMap<>(fromSide);
        toSide.put("orgpkid", a1);
        toSide.put("directtype", "toorg");
        assertEquals(ids(b), filter("orgRelation", toSide), "to-side function 01 never adds the org");
        Map<String, Object> anyFromType = new HashMap<>(fromSide);
        anyFromType.remove("fromtype");
        assertEquals(ids(a1, a2, b), filter("rootId", ROOT, "orgRelation", anyFromType),
                "no from-side function adds the org");

        // Permits A1, B and the root: with isAddUserPermOrgFilter, the relation result A1, A2, B
        // is cut to A1 and B.
        PermissionServiceHelper.setPermOrgs(Arrays.asList(a1, b, ROOT));
        assertEquals(ids(a1, b), filter("rootId", ROOT, "orgRelation", fromSide, "isAddUserPermOrgFilter", "true"));
        // With isOrgBaseAdmin, the permitted orgs cut A's subtree down to A1.
        assertEquals(ids(a1), filter("rootId", a, "isOrgBaseAdmin", true));
        PermissionServiceHelper.denyPermission("bos_org", null);
        // Once bos_org is denied, the permission filter lets no org through.
        assertEquals(ids(), filter("isAddUserPermOrgFilter", true, "permEntityNumber", "bos_org"));
    }

    @Test
    void theResultIsCachedPerPageUntilTheParamsChange() {
        ListView list = f7("rootId", a);
        // A3 is saved after the list's first read, so the cached set still lacks it after the
        // refresh.
        long a3 = org("A3", a, "root!A", 3);
        list.refresh();
        assertEquals(ids(a, a1, a2), rows(list), "read from the page cache");
        // Changing a custom param means the cache is not reused: the range now applies, and A3 is
        // included.
        list.getListShowParameter().setCustomParam("range", Arrays.asList(a1, a3));
        list.refresh();
        assertEquals(ids(a1, a3), rows(list), "new params");
        ListView all = f7("rootId", ROOT);
        // A new filter built on the same page cache must read the root id back as a long, so
        // contains(ROOT) holds.
        assertTrue(new OrgControllerFilter(all.getListShowParameter(), all.getPageCache()).getOrgIdFilterSet()
                .contains(ROOT), "the root's id is read back from the page cache as a long");
    }

    @Test
    void anF7ListsTheOrgsOfItsFunctionsView() {
        // A also gets a row in view 16 under the root, so an F7 for function 16 lists only the
        // root and A.
        DynamicObject accounting = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
        accounting.set("org", a);
        accounting.set("view", 16L);
        accounting.set("parent", ROOT);
        accounting.set("longnumber", "root!A");
        accounting.set("level", 2);
        SaveServiceHelper.save(new DynamicObject[] {accounting});
        ListView list = f7("orgFuncId", "16");
        assertEquals(ids(ROOT, a), rows(list));
    }
}
