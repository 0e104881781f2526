package kd.bos.servicehelper.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.TreeMap;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.tree.TreeNode;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The org services the jobs rest on: the tree (root, lazy children, hidden orgs) and the org writes. */
class OrgUnitServiceHelperTest {
    private static final long ROOT = 100000L;
    private long a;
    private long b;

    @BeforeEach
    void data() {
        StandInDatabase.reset();
        a = org("A", ROOT, "root!A", true, false);
        b = org("B", ROOT, "root!B", true, false);
        org("A1", a, "root!A!A1", true, false);
        org("AF", a, "root!A!AF", true, true);
        org("BD", b, "root!B!BD", false, false);
    }

    // An org in view 15 under parent, enabled or not, frozen or not.
    private static long org(String number, long parent, String longNumber, boolean enable, boolean frozen) {
        DynamicObject org = BusinessDataServiceHelper.newDynamicObject("bos_org");
        org.set("number", number);
        org.set("name", number);
        org.set("enable", enable);
        DynamicObject row = org.getDynamicObjectCollection("structure").addNew();
        row.set("view", 15L);
        row.set("viewparent", parent);
        row.set("longnumber", longNumber);
        row.set("level", longNumber.split("!").length);
        row.set("isfreeze", frozen);
        return SaveServiceHelper.save(new DynamicObject[] {org})[0].getLong("id");
    }

    private static OrgTreeParam param(long id) {
        OrgTreeParam param = new OrgTreeParam();
        param.setId(id);
        param.setOrgViewNumber("15");
        return param;
    }

    private static List<String> texts(List<TreeNode> nodes) {
        List<String> texts = new ArrayList<>();
        nodes.forEach(node -> texts.add(node.getText() + (node.isLeaf() ? "" : "+") + (node.isDisabled() ? "-" : "")));
        return texts;
    }

    @Test
    void treeOfAViewWithLazyChildrenAndHiddenOrgs() {
        TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param(0L));
        assertEquals(String.valueOf(ROOT), root.getId());
        assertEquals("", root.getParentid());
        assertFalse(root.isLeaf());
        assertEquals("", OrgUnitServiceHelper.getTreeRootNodeById(param(a)).getParentid(), "a tree's root");

        // B's only child is disabled, A's frozen child is hidden: shown children only.
        assertEquals(Arrays.asList("A+", "B"), texts(OrgUnitServiceHelper.getTreeChildren(param(ROOT))));
        assertEquals(Arrays.asList("A1"), texts(OrgUnitServiceHelper.getTreeChildren(param(a))));
        assertTrue(OrgUnitServiceHelper.getTreeChildren(param(b)).isEmpty());

        OrgTreeParam all = param(b);
        all.setIncludeDisable(true);
        assertEquals(Arrays.asList("BD-"), texts(OrgUnitServiceHelper.getTreeChildren(all)), "disabled, marked");
        OrgTreeParam frozen = param(a);
        frozen.setIncludeFreeze(true);
        assertEquals(Arrays.asList("A1", "AF"), texts(OrgUnitServiceHelper.getTreeChildren(frozen)));
        frozen.setMarkFreeze(true);
        assertEquals(Arrays.asList("A1", "AF-"), texts(OrgUnitServiceHelper.getTreeChildren(frozen)));

        // Custom filters keep the orgs in range and their ancestors; the root may be built in the range.
        OrgTreeParam ranged = param(ROOT);
        ranged.getCustomFilterList().add(new QFilter("number", "=", "A1"));
        assertEquals(Arrays.asList("A+"), texts(OrgUnitServiceHelper.getTreeChildren(ranged)));
        ranged.setId(0L);
        assertEquals(String.valueOf(ROOT), OrgUnitServiceHelper.getTreeRootNodeById(ranged).getId());
        ranged.setBuildRootNodeInRange(true);
        assertEquals("A1", OrgUnitServiceHelper.getTreeRootNodeById(ranged).getText());
        ranged.getCustomFilterList().set(0, new QFilter("number", "=", "nothing"));
        assertNull(OrgUnitServiceHelper.getTreeRootNodeById(ranged));
    }

    private static OrgParam param(Long id, String duty, Long parentId) {
        OrgParam param = new OrgParam();
        param.setId(id);
        param.setName("N" + parentId);
        param.setNumber(param.getName());
        param.setDuty(duty);
        param.setParentId(parentId);
        return param;
    }

    private static String row(long orgId, long viewId) {
        DynamicObject row = QueryServiceHelper.queryOne("bos_org_structure", "parent,longnumber,level",
                new QFilter[] {new QFilter("org", "=", orgId), new QFilter("view", "=", viewId)});
        return row == null ? null : row.getLong("parent") + " " + row.getString("longnumber") + " " + row.getInt("level");
    }

    @Test
    void writesRunTheOrgOperationsAndReportBack() {
        OrgParam added = param(null, "15", ROOT);
        added.setMultiViewMap(Collections.singletonMap("01", new OrgDutyView(ROOT)));
        OrgUnitServiceHelper.add(Collections.singletonList(added));
        assertTrue(added.isSuccess(), added.getMsg());
        long x = added.getId();
        assertEquals(ROOT + " root!N100000 2", row(x, 15L));

        OrgParam moved = param(x, "15", a);
        OrgUnitServiceHelper.addOrUpdate(Collections.singletonList(moved));
        assertTrue(moved.isSuccess(), moved.getMsg());
        assertEquals(a + " root!A!N100000 3", row(x, 15L), "moved and re-pathed by the save");

        OrgParam cycle = param(a, "15", x);
        OrgUnitServiceHelper.addOrUpdate(Collections.singletonList(cycle));
        assertFalse(cycle.isSuccess(), "a cycle: the save's rules refuse");
        assertTrue(cycle.getMsg().startsWith("M00"), cycle.getMsg());
        assertEquals(ROOT + " root!A 2", row(a, 15L), "nothing saved");

        OrgParam leave = param(x, null, null);
        leave.setMultiViewMap(new TreeMap<>(Collections.singletonMap("15", new OrgDutyView())));
        OrgUnitServiceHelper.deleteDuty(Collections.singletonList(leave));
        assertTrue(leave.isSuccess(), leave.getMsg());
        assertNull(row(x, 15L));
        assertEquals(ROOT + " root!N100000 2", row(x, 1L));

        OrgParam freeze = param(x, null, null);
        OrgUnitServiceHelper.freeze(Collections.singletonList(freeze));
        assertEquals("M00184", freeze.getMsg(), "bizfreeze refuses the admin business");
    }
}
