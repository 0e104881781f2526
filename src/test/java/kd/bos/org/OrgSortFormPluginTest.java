package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/** A5: the sort form lists the children of the parent in the view, moves rows and writes their sort codes. */
class OrgSortFormPluginTest {

    private static final long ROOT = 100000L;

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    private static long child(String number, int sortnumber) {
        long org = OrgRelationCheckPluginTest.save("bos_org", "number", number, "name", number, "enable", true);
        return OrgRelationCheckPluginTest.save("bos_org_structure", "org", org, "view", 15L, "parent", ROOT,
                "level", 2, "sortnumber", (long) sortnumber, "sortcode", String.valueOf(sortnumber), "fullname",
                number);
    }

    @Test
    void okWritesTheNewOrderAndReturnsSave() {
        long a = child("a", 1);
        long b = child("b", 2);
        long c = child("c", 3);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_sort");
        parameter.setCustomParam("view", 15L);
        parameter.setCustomParam("parent", ROOT);
        BaseView view = StandInHost.openForm(parameter);
        assertEquals(3, view.getModel().getEntryRowCount("entryentity"));
        assertEquals("a", view.getModel().getValue("number", 0));

        view.entryRowClick("entryentity", 0);
        view.itemClick("btnsetbottom");
        assertEquals("b", view.getModel().getValue("number", 0));
        view.entryRowClick("entryentity", 1);
        view.itemClick("btnsettop");
        assertEquals("c", view.getModel().getValue("number", 0));

        view.click("btnok");
        assertEquals("save", view.getReturnData());
        assertTrue(view.isClosed());
        assertEquals(OrgViewUtils.getOrgSortCode(2, 1), sortnumber(c));
        assertEquals(OrgViewUtils.getOrgSortCode(2, 2), sortnumber(b));
        assertEquals(OrgViewUtils.getOrgSortCode(2, 3), sortnumber(a));
    }

    private static long sortnumber(long structure) {
        DynamicObject row = BusinessDataServiceHelper.loadSingle(structure, "bos_org_structure");
        assertEquals(String.valueOf(row.getLong("sortnumber")), row.getString("sortcode"));
        return row.getLong("sortnumber");
    }
}
