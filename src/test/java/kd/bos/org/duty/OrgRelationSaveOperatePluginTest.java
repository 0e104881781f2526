/*
 * Tests the save operation of bos_org_orgrelation for the fixture's relation type. It covers
 * default flags on both sides of a pair, the duty link made for the department, refusal of
 * duplicate pairs within a batch and against stored rows, and refusal of orgs that lack the
 * functions the type needs.
 */
package kd.bos.org.duty;

import static kd.bos.org.OrgTestData.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.List;

import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/** The save operation of bos_org_orgrelation (relations of a collaboration type). */
class OrgRelationSaveOperatePluginTest extends DutyTestFixture {
    private static final String ENTITY = "bos_org_orgrelation";

    /**
     * Fixture relation plus the from-side default flag, so both defaults can be set per row.
     */
    private static DynamicObject relation(long from, long to, boolean defaultTo, boolean defaultFrom) {
        DynamicObject row = relation(ENTITY, from, to, defaultTo);
        row.set("isdefaultfromorg", defaultFrom);
        return row;
    }

    /**
     * A null option means a plain save with no source variable.
     */
    private static OperationResult saveOperation(OperateOption option, DynamicObject... rows) {
        return OperationServiceHelper.executeOperate("save", ENTITY, rows, option);
    }

    /**
     * Reads one boolean flag of the single stored relation for the from–to pair.
     */
    private static boolean flag(long from, long to, String field) {
        return QueryServiceHelper.queryOne(ENTITY, field, new QFilter[] {
                new QFilter("fromorg", "=", from), new QFilter("toorg", "=", to)}).getBoolean(field);
    }

    @Test
    void aSavedRelationKeepsOneDefaultPerSideAndGetsItsDuty() {
        // The stored rows hold the unit's to-side default at dept2 and dept1's from-side default
        // at unit2. They are saved through SaveServiceHelper as the starting state.
        long unit2 = org("bu2", ROOT, 15L);
        SaveServiceHelper.save(new DynamicObject[] {relation(unit, dept2, true, false), relation(unit2, dept1, false, true)});
        long duty = named("bos_org_duty", "sales");
        DynamicObject row = relation(unit, dept1, true, true);
        row.set("orgduty", duty);

        // the batch's first row has no duty
        assertTrue(saveOperation(null, relation(unit2, dept2, false, false), row).isSuccess());

        // Saving unit–dept1 with both flags clears the unit's other to-side default and dept1's
        // other from-side default. So each from org keeps one default to org, and each to org
        // keeps one default from org.
        assertTrue(flag(unit, dept1, "isdefaulttoorg") && flag(unit, dept1, "isdefaultfromorg"));
        assertFalse(flag(unit, dept2, "isdefaulttoorg"));
        assertFalse(flag(unit2, dept1, "isdefaultfromorg"));
        // The duty is linked to the department, the relation's to org.
        assertEquals(duty, QueryServiceHelper.queryOne("bos_org_dutyrelation", "orgduty",
                new QFilter[] {new QFilter("org", "=", dept1)}).getLong("orgduty"));
    }

    @Test
    void duplicatePairsAreRefused() {
        // Against the stored unit–dept1 pair, the batch holds two identical unit–dept2 rows and
        // one unit–dept1 row. It gets one message for the repeated d2 row and one for the stored
        // d1 pair, while the first d2 row is saved.
        save(relation(unit, dept1, false, false));
        List<String> messages = messages(saveOperation(null, relation(unit, dept2, false, false),
                relation(unit, dept2, false, false), relation(unit, dept1, false, false)));
        assertEquals(2, messages.size());
        assertEquals("业务单元“bu”和部门“d2”的组合值已存在。", messages.get(0));
        assertEquals("业务单元“bu”和部门“d1”的组合值已存在。", messages.get(1));

        OperateOption addNew = OperateOption.create();
        addNew.setVariableValue("source", "addnew");
        // With source addnew, one duplicate refuses the whole batch, so the new d3 pair is not
        // saved either and two rows remain.
        OperationResult batch = saveOperation(addNew, relation(unit, dept1, false, false),
                relation(unit, org("d3", ROOT, 1L), false, false));
        assertEquals("业务单元“bu”和部门“d1”的组合值已存在。", batch.getMessage());
        assertEquals(2, QueryServiceHelper.query(ENTITY, "id", null).size());
    }

    @Test
    void orgsLackingTheTypesFunctionAreRefused() {
        // Reversing the pair puts the department on the from side and the unit on the to side.
        // Each side gets its own message for the function it lacks, and nothing is saved.
        List<String> messages = messages(saveOperation(null, relation(dept1, unit, false, false)));
        assertEquals("委托组织“d1”没有“业务单元”职能。", messages.get(0));
        assertEquals("受托组织“bu”没有“行政组织”职能。", messages.get(1));
        assertEquals(0, QueryServiceHelper.query(ENTITY, "id", null).size());
    }
}
