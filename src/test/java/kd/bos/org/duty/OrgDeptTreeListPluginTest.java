/*
 * Saves two unit–department relations, with a duty only for dept1, and opens their list. It checks
 * the duty name in the formatted list column and in the exported rows.
 */
package kd.bos.org.duty;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;

import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.list.ListView;

/** The list of business unit - department relations shows and exports each department's duty. */
class OrgDeptTreeListPluginTest extends DutyTestFixture {

    @Test
    void theDutyColumnAndTheExportCarryEachDeptsDuty() {
        save(relation("bos_org_orgrelation_dept", unit, dept1, true));
        save(relation("bos_org_orgrelation_dept", unit, dept2, false));
        dutyRelation(dept1, named("bos_org_duty", "sales"));

        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_org_orgrelation_dept");
        ListView list = (ListView) StandInHost.openForm(parameter);
        // The test does not fix row order, so it finds dept1's row by toorg_id and takes the other
        // as 1 - row1; the export is matched the same way by department number.
        int row1 = list.getListRows().get(0).getLong("toorg_id") == dept1 ? 0 : 1;
        assertEquals("sales", list.getFormatValue(row1, "orgduty.name"));
        // A department without a duty shows an empty string in the list.
        assertEquals("", list.getFormatValue(1 - row1, "orgduty.name"));

        List<Map<String, Object>> exported = list.export();
        int export1 = "d1".equals(exported.get(0).get("toorg.number")) ? 0 : 1;
        assertEquals("sales", exported.get(export1).get("orgduty.name"));
        assertEquals("d2", exported.get(1 - export1).get("toorg.number"));
        // The same missing duty is null in the export, not an empty string.
        assertNull(exported.get(1 - export1).get("orgduty.name"));
    }
}
