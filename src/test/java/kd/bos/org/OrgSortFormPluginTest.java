/*
 * Builds children of org 100000 as structure rows with given sort numbers and opens the sort form
 * on a view and that parent. It reorders the rows with the top and bottom buttons and confirms
 * with btnok. Expected sort numbers come from OrgViewUtils.getOrgSortCode for level 2 and the
 * row's position. The second test links structure rows to Yunzhijia departments through yzjorgid.
 * It makes the directory fail once and then succeed, and compares the department weights with the
 * stored sort numbers.
 */
package kd.bos.org;

import static kd.bos.org.OrgTestData.id;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.service.YzjDirectory;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * The sort form lists the children of the parent in the view, moves rows and writes their sort codes; in view 1
 * with sync mode 3 it pushes the weights to Yunzhijia first.
 */
class OrgSortFormPluginTest {

    private static final long ROOT = 100000L;

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    /**
     * Default child: view 15 with an empty Yunzhijia department id.
     */
    private static long child(String number, int sortnumber) {
        return child(number, sortnumber, 15L, "");
    }

    /**
     * Stores an org and its level 2 structure row under ROOT, with sortnumber and sortcode equal,
     * as sortnumber() later requires. Returns the structure row's id, not the org's.
     */
    private static long child(String number, int sortnumber, long viewId, String yzjOrgId) {
        long org = id("bos_org", "number", number, "name", number, "enable", true);
        return id("bos_org_structure", "org", org, "view", viewId, "parent", ROOT,
                "level", 2, "sortnumber", (long) sortnumber, "sortcode", String.valueOf(sortnumber), "fullname",
                number, "yzjorgid", yzjOrgId);
    }

    private static BaseView open(long viewId) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_sort");
        // The form takes the view and parent ids from custom parameters and lists the parent's
        // children in that view.
        parameter.setCustomParam("view", viewId);
        parameter.setCustomParam("parent", ROOT);
        return StandInHost.openForm(parameter);
    }

    @Test
    void okWritesTheNewOrderAndReturnsSave() {
        long a = child("a", 1);
        long b = child("b", 2);
        long c = child("c", 3);

        BaseView view = open(15L);
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("a", view.getModel().getValue("number", 0));

        // Trace: starting from a,b,c, moving row 0 (a) to the bottom gives b,c,a; moving row 1 (c)
        // to the top then gives c,b,a.
        view.entryRowClick("entryentity", 0);
        view.itemClick("btnsetbottom");
        assertEquals("b", view.getModel().getValue("number", 0));
        view.entryRowClick("entryentity", 1);
        view.itemClick("btnsettop");
        assertEquals("c", view.getModel().getValue("number", 0));

        view.click("btnok");
        assertEquals("save", view.getReturnData());
        assertTrue(view.isClosed());
        // Positions 1 to 3 at level 2 follow the final order c,b,a.
        assertEquals(OrgViewUtils.getOrgSortCode(2, 1), sortnumber(c));
        assertEquals(OrgViewUtils.getOrgSortCode(2, 2), sortnumber(b));
        assertEquals(OrgViewUtils.getOrgSortCode(2, 3), sortnumber(a));
    }

    @Test
    void inViewOneWithSyncModeThreeTheWeightsGoToYunzhijiaFirst() {
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        config.setSyncMode(3);
        config.setSyncOrgSortNumberToYzj(true);
        YzjConfigServiceHelper.setConfig(config);
        // a and b are created under the root department. Their returned ids become the yzjorgid of
        // the matching structure rows in view 1.
        String rootDept = YzjDirectory.addDepartment(null, "root", 0);
        String aDept = YzjDirectory.addDepartment(rootDept, "a", 1);
        String bDept = YzjDirectory.addDepartment(rootDept, "b", 2);
        long a = child("a", 1, 1L, aDept);
        long b = child("b", 2, 1L, bDept);

        BaseView view = open(1L);
        view.entryRowClick("entryentity", 0);
        // Moving a to the bottom gives the order b,a.
        view.itemClick("btnsetbottom");
        // A refusing directory aborts the save: its message is shown, nothing is written and the form stays open.
        YzjDirectory.setFailure("offline");
        view.click("btnok");
        assertTrue(view.getMessages().toString().contains("offline"), view.getMessages().toString());
        assertFalse(view.isClosed());
        // a keeps its starting sortnumber 1.
        assertEquals(1L, sortnumber(a));

        // With the failure cleared, a second btnok on the same open form completes: b takes
        // position 1 and a takes position 2.
        YzjDirectory.setFailure(null);
        view.click("btnok");
        assertTrue(view.isClosed());
        assertEquals(OrgViewUtils.getOrgSortCode(2, 2), sortnumber(a));
        assertEquals(OrgViewUtils.getOrgSortCode(2, 1), sortnumber(b));
        Map<String, Object> weights = new HashMap<>();
        // Collects each department's weights keyed by department id from the directory's full
        // list.
        for (Map<String, Object> department : YzjServiceFactory.getOrgService().getAll().getDataList()) {
            weights.put((String) department.get("id"), department.get("weights"));
        }
        // Both sides are compared as text, so the weights need only print the same as the sort
        // number.
        assertEquals(String.valueOf(sortnumber(a)), String.valueOf(weights.get(aDept)));
        assertEquals(String.valueOf(sortnumber(b)), String.valueOf(weights.get(bDept)));
    }

    /**
     * Loads a structure row by id, asserts that sortcode is the text of sortnumber, and returns
     * sortnumber. Every read therefore also checks that the form wrote both fields in step.
     */
    private static long sortnumber(long structure) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(structure, "bos_org_structure");
        assertEquals(String.valueOf(row.getLong("sortnumber")), row.getString("sortcode"));
        return row.getLong("sortnumber");
    }
}
