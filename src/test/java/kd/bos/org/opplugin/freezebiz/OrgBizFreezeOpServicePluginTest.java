/*
 * Sets up a business 20 with its view and two orgs holding view-20 rows, helper under buyer. The
 * tests then run bizfreeze and bizunfreeze on bos_org with a handover option. A success changes
 * isfreeze only on the org's row for that business, while a refusal returns a coded message and
 * saves nothing. The refusal test runs its steps in order, since each one sees the frozen state
 * left by the one before.
 */
package kd.bos.org.opplugin.freezebiz;

import static kd.bos.org.OrgTestData.ROOT_ID;
import static kd.bos.org.OrgTestData.insert;
import static kd.bos.org.OrgTestData.load;
import static kd.bos.org.OrgTestData.messages;
import static kd.bos.org.OrgTestData.newOrg;
import static kd.bos.org.OrgTestData.row;
import static kd.bos.org.OrgTestData.run;
import static kd.bos.org.OrgTestData.save;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.operate.result.OperationResult;

/**
 * bizfreeze and bizunfreeze on bos_org freeze or unfreeze the business's structure rows, unless a rule refuses.
 */
class OrgBizFreezeOpServicePluginTest {

    private DynamicObject buyer;
    private DynamicObject helper;

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
        // A purchase business with its view 20 (businesses 1, 15 and 16 cannot be frozen).
        insert("bos_org_biz", "id", 20L, "fnumber", "20", "fname", "采购", "propertyname", "fispresetbiz1");
        insert("bos_org_viewschema", "id", 20L, "number", "20", "name", "采购视图", "treetype", "20", "treetypeid", 20L,
                "isdefault", true, "enable", true);
        // Both orgs are saved in one call because helper's view-20 row points at buyer as its
        // parent.
        buyer = newOrg("buyer", "采购部", ROOT_ID, 1L);
        buyer.getDynamicObjectCollection("structure").addNew().set("view", 20L);
        helper = newOrg("helper", "采购二部", ROOT_ID, 1L);
        DynamicObject helperRow = helper.getDynamicObjectCollection("structure").addNew();
        helperRow.set("view", 20L);
        helperRow.set("viewparent", buyer);
        assertTrue(save(buyer, helper).isSuccess());
    }

    @Test
    void freezeAndUnfreezeTheBusinessRows() {
        // Freezing business 20 with helper as the handover freezes buyer's view-20 row only; the
        // admin row stays unfrozen.
        OperationResult result = freeze("bizfreeze", buyer, 20L, helper);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertTrue(row(buyer, 20L).getBoolean("isfreeze"));
        assertFalse(row(buyer, 1L).getBoolean("isfreeze"));

        result = freeze("bizunfreeze", buyer, 20L, null);
        assertTrue(result.isSuccess(), messages(result).toString());
        assertFalse(row(buyer, 20L).getBoolean("isfreeze"));
    }

    @Test
    void rulesRefuseWithTheirMessages() {
        // Business 1 can be neither frozen nor unfrozen. Business 20 cannot be unfrozen before it
        // is frozen or frozen twice. Helper cannot be frozen with buyer as handover once buyer's
        // row is frozen, and helper's row stays unfrozen.
        assertRefused("M00184", freeze("bizfreeze", buyer, 1L, null));
        assertRefused("M00201", freeze("bizunfreeze", buyer, 20L, null));
        assertRefused("M00185", freeze("bizunfreeze", buyer, 1L, null));
        assertTrue(freeze("bizfreeze", buyer, 20L, null).isSuccess());
        assertRefused("M00200", freeze("bizfreeze", buyer, 20L, null));
        assertRefused("M00230", freeze("bizfreeze", helper, 20L, buyer));
        assertFalse(row(helper, 20L).getBoolean("isfreeze"));
    }

    /**
     * Builds the handover JSON as org id to business id to handover org id, with 0 when there is
     * none. For example, org 123 with business 20 and no handover gives {"123":{"20":0}}.
     */
    private static OperationResult freeze(String operation, DynamicObject org, long bizId, DynamicObject handover) {
        OperateOption option = OperateOption.create();
        option.setVariableValue("orgBizHandover", "{\"" + org.getPkValue() + "\":{\"" + bizId + "\":"
                + (handover == null ? 0 : handover.getPkValue()) + "}}");
        return run(operation, option, load(org));
    }

    /**
     * A refusal means the operation fails, a message starts with the code, and no primary key is
     * reported as saved.
     */
    private static void assertRefused(String code, OperationResult result) {
        assertFalse(result.isSuccess());
        assertTrue(messages(result).stream().anyMatch(m -> m.startsWith(code)), messages(result).toString());
        assertEquals(0, result.getSuccessPkIds().size());
    }
}
