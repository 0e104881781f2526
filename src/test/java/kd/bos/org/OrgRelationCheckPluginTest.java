/*
 * Seeds one business object, a relation type from org function 15 to 01, a business-unit org, a
 * department org and one relation between them, then opens bos_org_relationcheck. Picking the
 * entity fills one relation type row with both field names and both org types. The F7 buttons
 * refuse with messages until a row, and then a from-org, is chosen, and choosing the from-org
 * lists the related to-org.
 */
package kd.bos.org;

import static kd.bos.org.OrgTestData.id;
import static kd.bos.org.OrgTestData.insert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;

/** The relation check tool lists an entity's org relation items and the orgs related to a from-org. */
class OrgRelationCheckPluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void theToolListsRelationItemsAndTheRelatedOrgs() {
        insert("bos_entityobject", "id", "test_orgrelationbill", "name", "组织协作测试单");
        // id inserts the row and returns its id; fromtype 15 and totype 01 are the function
        // numbers that the row's types are checked against below.
        long type = id("bos_org_typerelation", "number", "test_bu_dept", "name", "业务单元-部门", "fromtype", "15",
                "totype", "01");
        long bu = id("bos_org", "number", "bu", "name", "业务单元", "fisbusinessunit", true, "enable", true);
        long dept = id("bos_org", "number", "dept", "name", "部门", "fisadministrative", true, "enable", true);
        id("bos_org_orgrelation", "typerelation", type, "fromorg", bu, "toorg", dept);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_relationcheck");
        BaseView view = StandInHost.openForm(parameter);
        view.getModel().setValue("entityobj", "test_orgrelationbill");

        // There is exactly one row because only one relation type was seeded.
        assertEquals(1, view.getModel().getEntryRowCount("relationtypeentry"));
        DynamicObject row = view.getModel().getEntryRowEntity("relationtypeentry", 0);
        assertEquals(type, row.getDynamicObject("relationtype").getLong("id"));
        assertEquals("toorg", row.getString("direct"));
        assertEquals("(dept)单头·dept", row.getString("tofieldname"));
        assertEquals("(bu)单头·bu", row.getString("fromfieldname"));
        assertEquals("01", row.getDynamicObject("totype").getString("fnumber"));
        assertEquals("15", row.getDynamicObject("fromtype").getString("fnumber"));

        // the F7s need a relation row first, the to-org F7 a from-org too
        assertNull(view.f7Click("fromorg", 0));
        assertEquals("请先选择一种协作类型。", view.getMessages().get(0).getText());
        view.entryRowClick("relationtypeentry", 0);
        assertNull(view.f7Click("toorg", 0));
        assertEquals("请先选择关联组织。", view.getMessages().get(1).getText());
        // With a row selected, the from-org F7 opens and carries the row's from-type "15" as
        // orgFuncId.
        assertEquals("15", view.f7Click("fromorg", 0).getFormShowParameter().getCustomParam("orgFuncId"));

        // Setting the from-org lists the orgs related to it through the seeded relation, here the
        // single department.
        view.getModel().setValue("fromorg", bu);
        assertEquals(1, view.getModel().getEntryRowCount("toorgentry"));
        assertEquals(dept, ((DynamicObject) view.getModel().getValue("org", 0)).getLong("id"));
    }
}
