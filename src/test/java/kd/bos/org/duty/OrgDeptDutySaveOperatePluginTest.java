/*
 * Tests the save operation of the business unit–department relation entity, run through
 * OperationServiceHelper with or without a "source" option variable. Before each test, the
 * fixture's orgs exist and storedDefault has saved a default relation from the unit to dept1. The
 * operation's checks therefore meet an existing pair and an existing default. Outcomes are read
 * from the operation result and straight from the t_org_orgrelation table.
 */
package kd.bos.org.duty;

import static kd.bos.org.OrgTestData.messages;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;

/** The save operation of bos_org_orgrelation_dept (business unit - department pairs). */
class OrgDeptDutySaveOperatePluginTest extends DutyTestFixture {
    private static final String ENTITY = "bos_org_orgrelation_dept";

    @BeforeEach
    void storedDefault() {
        save(relation(ENTITY, unit, dept1, true));
    }

    /**
     * A null source leaves the variable unset, so the operation runs as a plain save. The tests
     * pass "addnew" to reach the path whose refusal comes back as one batch message.
     */
    private static OperationResult saveOperation(String source, DynamicObject... rows) {
        OperateOption option = OperateOption.create();
        if (source != null) {
            option.setVariableValue("source", source);
        }
        return OperationServiceHelper.executeOperate("save", ENTITY, rows, option);
    }

    /**
     * Maps each department the unit relates to onto its stored flag, kept as the raw column
     * string, so the asserts compare "0" and "1". A department with no row is simply absent from
     * the map.
     */
    private Map<Long, String> defaultFlags() {
        return DB.query(DBRoute.basedata, "select ftoorgid, fisdefaulttoorg from t_org_orgrelation where ffromorgid = ?",
                new Object[] {unit}, rs -> {
                    Map<Long, String> flags = new HashMap<>();
                    while (rs.next()) {
                        flags.put(rs.getLong(1), rs.getString(2));
                    }
                    return flags;
                });
    }

    @Test
    void aNewDefaultDeptClearsTheOldDefaultAndGetsItsDuty() {
        long duty = named("bos_org_duty", "sales");
        DynamicObject row = relation(ENTITY, unit, dept2, true);
        row.set("orgduty", duty);

        // Saving dept2 as a new default with source addnew succeeds and also rewrites dept1's
        // stored row, whose flag drops to "0".
        assertTrue(saveOperation("addnew", row).isSuccess());

        Map<Long, String> flags = defaultFlags();
        assertEquals("0", flags.get(dept1));
        assertEquals("1", flags.get(dept2));
        // The duty set on the relation row is not checked on the relation itself but on a
        // bos_org_dutyrelation row for the department.
        DynamicObject dutyRelation = QueryServiceHelper.queryOne("bos_org_dutyrelation", "orgduty",
                new QFilter[] {new QFilter("org", "=", dept2)});
        assertEquals(duty, dutyRelation.getLong("orgduty"));
    }

    @Test
    void blankAndDuplicatePairsAreRefused() {
        DynamicObject blank = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        // Four rows go in: a blank one, a copy of the stored unit–dept1 pair, and two identical
        // unit–dept2 rows. The blank row gets both empty-field messages in one string, and each
        // duplicate gets its own message naming the unit and department.
        List<String> messages = messages(saveOperation(null, blank, relation(ENTITY, unit, dept1, false),
                relation(ENTITY, unit, dept2, false), relation(ENTITY, unit, dept2, false)));
        assertEquals("业务单元为空。部门为空。", messages.get(0));
        assertEquals("业务单元bu已存在部门d2，请修改。", messages.get(1));
        assertEquals("业务单元bu已存在部门d1，请修改。", messages.get(2));
        // Two rows remain under the unit: the stored dept1 pair and one of the dept2 rows. The
        // valid rows of a partly refused batch are still saved.
        assertEquals(2, defaultFlags().size());

        // With source addnew, a duplicate fails the whole operation, and the single message from
        // getMessage refers to the unit only as "this business unit".
        OperationResult batch = saveOperation("addnew", relation(ENTITY, unit, dept1, false));
        assertFalse(batch.isSuccess());
        assertEquals("该业务单元已存在部门d1，请修改。", batch.getMessage());
    }

    @Test
    void oneDefaultDeptPerBusinessUnitWithoutSource() {
        // Without a source, a second default for a unit that already has one is refused, not
        // moved.
        OperationResult result = saveOperation(null, relation(ENTITY, unit, dept2, true));
        assertEquals("业务单元“bu”已分配了默认部门，请修改。", result.getAllErrorInfo().get(0).getMessage());

        // unit2 has no default yet; giving it two defaults in one batch yields one error and one
        // saved row, so defaults within the same batch are counted too.
        long unit2 = org("bu2", ROOT, 15L);
        OperationResult fresh = saveOperation(null, relation(ENTITY, unit2, dept1, true),
                relation(ENTITY, unit2, dept2, true));
        assertEquals(1, fresh.getAllErrorInfo().size());
        assertEquals(1, fresh.getSuccessPkIds().size());
    }
}
