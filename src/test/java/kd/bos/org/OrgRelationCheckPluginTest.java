package kd.bos.org;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** A10: the relation check tool lists an entity's org relation items and the orgs related to a from-org. */
class OrgRelationCheckPluginTest {

    static long save(String entity, Object... values) {
        DynamicObject obj = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < values.length; i += 2) {
            obj.set((String) values[i], values[i + 1]);
        }
        return SaveServiceHelper.save(new DynamicObject[] {obj})[0].getLong("id");
    }

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void theToolListsRelationItemsAndTheRelatedOrgs() {
        DynamicObject entityObj = BusinessDataServiceHelper.newDynamicObject("bos_entityobject");
        entityObj.set("id", "test_orgrelationbill");
        entityObj.set("name", "组织协作测试单");
        SaveServiceHelper.save(new DynamicObject[] {entityObj});
        long type = save("bos_org_typerelation", "number", "test_bu_dept", "name", "业务单元-部门", "fromtype", "15",
                "totype", "01");
        long bu = save("bos_org", "number", "bu", "name", "业务单元", "fisbusinessunit", true, "enable", true);
        long dept = save("bos_org", "number", "dept", "name", "部门", "fisadministrative", true, "enable", true);
        save("bos_org_orgrelation", "typerelation", type, "fromorg", bu, "toorg", dept);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_relationcheck");
        BaseView view = StandInHost.openForm(parameter);
        view.getModel().setValue("entityobj", "test_orgrelationbill");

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
        assertEquals("15", view.f7Click("fromorg", 0).getFormShowParameter().getCustomParam("orgFuncId"));

        view.getModel().setValue("fromorg", bu);
        assertEquals(1, view.getModel().getEntryRowCount("toorgentry"));
        assertEquals(dept, ((DynamicObject) view.getModel().getValue("org", 0)).getLong("id"));
    }
}
