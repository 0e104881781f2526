/*
 * Saves an org under the root with views 1 and 15, then corrupts its stored rows with raw SQL. The
 * leaf flag, long number and business unit flag are all made wrong. Running healthcheck on the org
 * and its view-1 parent must report each fault by message and leave the stored values as they
 * were.
 */
package kd.bos.org.opplugin.check;

import static kd.bos.org.OrgTestData.ROOT_ID;
import static kd.bos.org.OrgTestData.load;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.run;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.org.opplugin.common.OrgFieldLengthValidator;

/**
 * The healthcheck operation reports wrong leaf flags, business flags and long numbers per org, and saves nothing.
 */
class OrgHealthCheckServicePluginTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void healthCheckReportsWhatIsWrongAndSavesNothing() {
        DynamicObject sales = newOrg("sales", "销售", ROOT_ID, 1L, 15L);
        assertTrue(save(sales).isSuccess());
        // Direct SQL gets past the save checks. The org, which has no children, is marked not a
        // leaf, and its view-1 long number is set to a value that does not match its number.
        StandInDatabase.update("update t_org_structure set fisleaf = '0', flongnumber = 'x!sales'"
                + " where forgid = ? and fviewid = 1", sales.getPkValue());
        StandInDatabase.update("update t_org_org set fisbusinessunit = '0' where fid = ?", sales.getPkValue());

        // The org and its view-1 parent are both loaded and passed in, which is why the bill count
        // is 2.
        OperationResult result = run("healthcheck", null, load(sales), load(row(sales, 1L).getDynamicObject("viewparent")));
        List<String> messages = messages(result);
        // Faults are found by message code prefix and by the bad long number appearing in a
        // message.
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("M00160")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.startsWith("M00156")), messages.toString());
        assertTrue(messages.stream().anyMatch(m -> m.contains("x!sales")), messages.toString());
        assertEquals(2, result.getBillCount());
        // The leaf flag and long number read back unchanged, so the check only reports.
        assertFalse(row(sales, 1L).getBoolean("isleaf"), "nothing saved");
        assertEquals("x!sales", row(sales, 1L).getString("longnumber"));
        // What the org list shows after the health check: no stored row is too long.
        assertEquals("", new OrgFieldLengthValidator().validateStructureField());
    }
}
