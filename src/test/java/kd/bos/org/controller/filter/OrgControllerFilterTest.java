package kd.bos.org.controller.filter;

import static kd.bos.org.OrgTestData.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;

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
import kd.bos.form.IPageCache;
import kd.bos.list.ListShowParameter;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/** B8: the org ids a list or F7 of orgs may show, from its custom params and permissions, cached per page. */
class OrgControllerFilterTest {
    private static final long ROOT = 100000L;
    private long a;
    private long a1;
    private long a2;
    private long b;

    @BeforeEach
    void data() {
        StandInDatabase.reset();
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
        DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
        row.set("view", 15L);
        row.set("viewparent", parent);
        row.set("longnumber", parentLongNumber + "!" + number);
        row.set("level", level);
        return SaveServiceHelper.save(new DynamicObject[] {org})[0].getLong("id");
    }

    private static Set<Long> filter(IPageCache pageCache, Object... params) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setCustomParam("orgViewSchemeNumber", "15");
        for (int i = 0; i < params.length; i += 2) {
            parameter.setCustomParam((String) params[i], params[i + 1]);
        }
        return new OrgControllerFilter(parameter, pageCache).getOrgIdFilterSet();
    }

    private static Set<Long> ids(Long... ids) {
        return new HashSet<>(Arrays.asList(ids));
    }

    @Test
    void customParamsNarrowTheOrgs() {
        assertNull(filter(null), "no param, no filter");
        assertEquals(ids(a, a1, a2), filter(null, "rootId", String.valueOf(a)));
        assertEquals(ids(a1), filter(null, "rootId", a, "range", Arrays.asList(a1, b)));
        String level3 = new QFilter("level", "=", 3).toSerializedString();
        assertEquals(ids(a1, a2), filter(null, "structureFilter", level3));
        assertEquals(ids(), filter(null, "rootId", b, "structureFilter", level3), "empty: nothing passes");
        assertThrows(KDBizException.class, () -> filter(null, "structureFilter", "not serialized"));
    }

    @Test
    void relationsAndPermissionsIntersect() {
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
        assertEquals(ids(a1, a2, b), filter(null, "orgRelation", fromSide));
        Map<String, Object> toSide = new HashMap<>(fromSide);
        toSide.put("orgpkid", a1);
        toSide.put("directtype", "toorg");
        assertEquals(ids(b), filter(null, "orgRelation", toSide), "to-side function 01 never adds the org");

        PermissionServiceHelper.setPermOrgs(Arrays.asList(a1, b, ROOT));
        assertEquals(ids(a1, b), filter(null, "orgRelation", fromSide, "isAddUserPermOrgFilter", "true"));
        assertEquals(ids(a1), filter(null, "rootId", a, "isOrgBaseAdmin", true));
        PermissionServiceHelper.denyPermission("bos_org", null);
        assertEquals(ids(), filter(null, "isAddUserPermOrgFilter", true, "permEntityNumber", "bos_org"));
    }

    @Test
    void theResultIsCachedPerPageUntilTheParamsChange() {
        Map<String, String> store = new HashMap<>();
        IPageCache pageCache = new IPageCache() {
            public String get(String key) {
                return store.get(key);
            }

            public void put(String key, String value) {
                store.put(key, value);
            }

            public void remove(String key) {
                store.remove(key);
            }
        };
        assertEquals(ids(a, a1, a2), filter(pageCache, "rootId", a));
        long a3 = org("A3", a, "root!A", 3);
        assertEquals(ids(a, a1, a2), filter(pageCache, "rootId", a), "read from the page cache");
        assertEquals(ids(a1, a3), filter(pageCache, "rootId", a, "range", Arrays.asList(a1, a3)), "new params");
        assertNull(filter(pageCache));
        assertEquals("", store.get(new OrgFilterCacheKey("15").getKey()), "no filter is cached as blank");
        assertNull(filter(pageCache));
    }
}
