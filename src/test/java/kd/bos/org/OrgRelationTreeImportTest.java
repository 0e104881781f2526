/*
 * Stores one relation of a type between two orgs and opens the relation tree form. It clicks both
 * import items, then checks that each opened list shows exactly that stored relation with its
 * from-org and to-org.
 */
package kd.bos.org;

import static kd.bos.org.OrgTestData.id;

import static org.junit.jupiter.api.Assertions.assertEquals;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.form.FormShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.base.BaseView;
import kd.bos.mvc.list.ListView;

/** The relation tree's import buttons open the relation lists keyed by from-org and by to-org. */
class OrgRelationTreeImportTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void theImportButtonsOpenTheRelationLists() {
        // OrgTestData.id saves a row from property/value pairs and returns its id. The relation
        // refers to the type and both orgs by these ids.
        long type = id("bos_org_typerelation", "number", "t1", "name", "协作");
        long bu = id("bos_org", "number", "bu", "name", "业务单元");
        long dept = id("bos_org", "number", "dept", "name", "部门");
        long relation = id("bos_org_orgrelation", "typerelation", type, "fromorg", bu,
                "toorg", dept);

        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId("bos_org_orgrelation_tree");
        BaseView tree = StandInHost.openForm(parameter);
        tree.itemClick("bar_importbyfromorg");
        tree.itemClick("bar_importbytoorg");
        // Shown forms keep click order, so index 0 is the list opened by the from-org item and
        // index 1 the one opened by the to-org item.
        ListView byFrom = (ListView) tree.getShownForms().get(0);
        ListView byTo = (ListView) tree.getShownForms().get(1);
        assertEquals("bos_org_relation_ipbyfo", byFrom.getEntityId());
        assertEquals("bos_org_relation_ipbyto", byTo.getEntityId());
        // Both lists must return the same single row; only their entity ids differ.
        for (ListView list : new ListView[] {byFrom, byTo}) {
            assertEquals(1, list.getListRows().size());
            assertEquals(relation, list.getListRows().get(0).getLong("id"));
            assertEquals(bu, list.getListRows().get(0).getLong("fromorg"));
            assertEquals(dept, list.getListRows().get(0).getLong("toorg"));
        }
    }
}
