package kd.bos.orgview.orgunit;

import static kd.bos.org.biz.view.OrgViewSchemaFormsTest.ROOT;
import static kd.bos.org.biz.view.OrgViewSchemaFormsTest.org;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.ArrayList;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.list.ListView;

/** D4: the org tree list (bos_org list) of the business unit view. */
public class OrgUnitTreeListTest {
    private String orgA;
    private String orgA1;
    private String orgB;

    @BeforeEach
    void data() {
        StandInDatabase.reset();
        orgA = org("a", ROOT, 1L, 15L);
        orgA1 = org("a1", orgA, 1L, 15L);
        orgB = org("b", ROOT, 1L, 15L);
    }

    private static ListView openList() {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org");
        return (ListView) StandInHost.openForm(parameter);
    }

    private static List<String> rows(ListView list) {
        List<String> ids = new ArrayList<>();
        for (DynamicObject row : list.getListRows()) {
            ids.add(row.getString("id"));
        }
        ids.sort(null);
        return ids;
    }

    private static List<String> sorted(String... ids) {
        List<String> list = new ArrayList<>(java.util.Arrays.asList(ids));
        list.sort(null);
        return list;
    }

    @Test
    void d4AClickedNodeListsItselfAndItsChildren() {
        ListView list = openList();
        assertEquals(ROOT, list.getTreeModel().getRoot().getId());

        list.treeNodeClick("treeview", ROOT, orgA);
        assertEquals(sorted(orgA, orgA1), rows(list));
        list.treeNodeClick("treeview", ROOT, orgB);
        assertEquals(sorted(orgB), rows(list));
        list.treeNodeClick("treeview", "", ROOT);
        assertEquals(sorted(ROOT, orgA, orgA1, orgB), rows(list));
        list.getModel().setValue("chkincludechild", false);
        assertEquals(sorted(ROOT, orgA, orgB), rows(list));
    }
}
