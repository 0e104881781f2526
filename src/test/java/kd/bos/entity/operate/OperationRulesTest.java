package kd.bos.entity.operate;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNotNull;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeforeOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The operation rules the org jobs rest on, run by the host's operation service on the test entity
 * test_opengine (src/test/resources/metadata) with the smallest plugin that shows each rule.
 */
class OperationRulesTest {

    private static final String ENTITY = "test_opengine";

    // What the plugin and its validator saw, in order.
    static final List<String> EVENTS = Collections.synchronizedList(new ArrayList<>());

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
        EVENTS.clear();
    }

    @Test
    void eventsRunInOrderAndNewObjectsHaveIdsBeforeValidation() {
        DynamicObject org = newObject("a1");

        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {org},
                OperateOption.create());

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        long id = org.getLong("id");
        assertTrue(id != 0);
        assertEquals(Arrays.asList("prepare", "addValidators", "initialize", "validate id " + id, "before a1",
                "begin a1", "end new a1", "after a1"), EVENTS);
        assertTrue(org.getDataEntityState().getFromDatabase(), "stored once the operation is done");
        assertEquals(Collections.singletonList(id), result.getSuccessPkIds());
        assertEquals(1, result.getBillCount());
        assertNotNull(load(id));
    }

    @Test
    void entityWithValidatorErrorIsLeftOutAndOptionReachesValidator() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("badPrefix", "x-");
        DynamicObject good = newObject("ok");
        DynamicObject bad = newObject("x-1");

        OperationResult result = SaveServiceHelper.saveOperate(ENTITY, new DynamicObject[] {good, bad}, option);

        assertFalse(result.isSuccess());
        assertEquals(1, result.getAllErrorInfo().size());
        OperateErrorInfo error = result.getAllErrorInfo().get(0);
        assertEquals("refused x-1", error.getMessage());
        assertEquals(bad.getLong("id"), ((Number) error.getPkValue()).longValue());
        assertEquals(Collections.singletonList(good.getLong("id")), result.getSuccessPkIds());
        assertTrue(EVENTS.contains("begin ok"));
        assertFalse(EVENTS.contains("begin x-1"));
        assertNotNull(load(good.getLong("id")));
        assertNull(load(bad.getLong("id")));
    }

    @Test
    void changesMadeInBeginOperationTransactionAreSaved() {
        DynamicObject org = newObject("b1");
        org.set("id", ORM.create().genLongId(ENTITY));
        org.getDynamicObjectCollection("entries").addNew().set("note", "keep");
        org.getDynamicObjectCollection("entries").addNew().set("note", "drop");
        SaveServiceHelper.save(new DynamicObject[] {org});
        DynamicObject stored = load(org.getLong("id"));
        OperateOption option = OperateOption.create();
        option.setVariableValue("renameTo", "set in begin");

        OperationResult result = OperationServiceHelper.executeOperate("save", ENTITY, new DynamicObject[] {stored},
                option);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        assertTrue(EVENTS.contains("end stored b1"));
        DynamicObject saved = load(org.getLong("id"));
        assertEquals("set in begin", saved.getString("name"));
        assertEquals(1, saved.getDynamicObjectCollection("entries").size());
        assertEquals("keep", saved.getDynamicObjectCollection("entries").get(0).getString("note"));
    }

    @Test
    void afterExecuteOperationTransactionRunsAfterTheCommit() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("failIn", "after");
        DynamicObject org = newObject("c1");

        OperationResult result = SaveServiceHelper.saveOperate(ENTITY, new DynamicObject[] {org}, option);

        assertFalse(result.isSuccess());
        assertEquals("failed in after", result.getMessage());
        assertNotNull(load(org.getLong("id")), "the save was committed before the after event");
    }

    @Test
    void anExceptionInTheTransactionRollsEverythingBack() {
        OperateOption option = OperateOption.create();
        option.setVariableValue("failIn", "end");
        option.setVariableValue("sideWrite", "true");
        DynamicObject org = newObject("d1");

        OperationResult result = SaveServiceHelper.saveOperate(ENTITY, new DynamicObject[] {org}, option);

        assertFalse(result.isSuccess());
        assertEquals("failed in end", result.getMessage());
        assertTrue(result.getSuccessPkIds().isEmpty());
        assertNull(load(org.getLong("id")));
        assertEquals(0, QueryServiceHelper.query(ENTITY, "id", null).size(), "the write made in begin is undone");
        assertFalse(EVENTS.contains("after d1"));

        option.setVariableValue("failIn", "endRuntime");
        DynamicObject other = newObject("d2");
        assertThrows(IllegalStateException.class,
                () -> SaveServiceHelper.saveOperate(ENTITY, new DynamicObject[] {other}, option));
        assertEquals(0, QueryServiceHelper.query(ENTITY, "id", null).size());

        // An operation run inside another one's transaction fails the outer one with it.
        OperateOption outer = OperateOption.create();
        outer.setVariableValue("nestedFailIn", "end");
        result = SaveServiceHelper.saveOperate(ENTITY, new DynamicObject[] {newObject("d3")}, outer);
        assertFalse(result.isSuccess());
        assertEquals("failed in end", result.getMessage());
        assertTrue(EVENTS.contains("end new inner d3"));
        assertEquals(0, QueryServiceHelper.query(ENTITY, "id", null).size());
    }

    @Test
    void pksGivenAreLoadedAndTheOperationTypeWrites() {
        DynamicObject org = newObject("e1");
        org.set("id", ORM.create().genLongId(ENTITY));
        SaveServiceHelper.save(new DynamicObject[] {org});
        long id = org.getLong("id");
        assertTrue(load(id).getBoolean("enable"));

        OperationResult result = OperationEngine.execute("disable", ENTITY, new Object[] {id}, null);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        assertTrue(EVENTS.contains("begin e1"));
        assertFalse(load(id).getBoolean("enable"));

        result = OperationEngine.execute("delete", ENTITY, new Object[] {String.valueOf(id)}, null);

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        assertEquals(Collections.singletonList(id), result.getSuccessPkIds());
        assertNull(load(id));
    }

    @Test
    void afterExecuteOperationTransactionGetsTheSelectedRowsOfADelete() {
        // The project's own plugin: deleting a Yunzhijia sync task clears its reports afterwards.
        DynamicObject task = BusinessDataServiceHelper.newDynamicObject("bos_yzj_synctask");
        task.set("id", ORM.create().genLongId("bos_yzj_synctask"));
        task.set("number", "T1");
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bos_yzj_syncreport");
        report.set("id", ORM.create().genLongId("bos_yzj_syncreport"));
        report.set("task", task.getLong("id"));
        SaveServiceHelper.save(new DynamicObject[] {task});
        SaveServiceHelper.save(new DynamicObject[] {report});

        OperationResult result = OperationServiceHelper.executeOperate("delete", "bos_yzj_synctask",
                new DynamicObject[] {task}, OperateOption.create());

        assertTrue(result.isSuccess(), String.valueOf(result.getAllErrorInfo()));
        assertFalse(QueryServiceHelper.exists("bos_yzj_synctask", task.getLong("id")));
        assertFalse(QueryServiceHelper.exists("bos_yzj_syncreport", report.getLong("id")));
    }

    private static DynamicObject newObject(String number) {
        DynamicObject object = BusinessDataServiceHelper.newDynamicObject(ENTITY);
        object.set("number", number);
        object.set("name", number);
        return object;
    }

    private static DynamicObject load(long id) {
        return BusinessDataServiceHelper.loadSingle(id, ENTITY);
    }

    public static class RulesPlugin extends AbstractOperationServicePlugIn {

        @Override
        public void onPreparePropertys(PreparePropertysEventArgs e) {
            EVENTS.add("prepare");
        }

        @Override
        public void onAddValidators(AddValidatorsEventArgs e) {
            EVENTS.add("addValidators");
            e.addValidator(new RulesValidator());
        }

        @Override
        public void beforeExecuteOperationTransaction(BeforeOperationArgs e) {
            for (DynamicObject object : e.getDataEntities()) {
                EVENTS.add("before " + object.getString("number"));
            }
        }

        @Override
        public void beginOperationTransaction(BeginOperationTransactionArgs e) {
            for (DynamicObject object : e.getDataEntities()) {
                EVENTS.add("begin " + object.getString("number"));
                if (getOption().containsVariable("renameTo")) {
                    object.set("name", getOption().getVariableValue("renameTo"));
                }
                object.getDynamicObjectCollection("entries").removeIf(row -> "drop".equals(row.getString("note")));
                if (getOption().containsVariable("nestedFailIn")) {
                    OperateOption inner = OperateOption.create();
                    inner.setVariableValue("failIn", getOption().getVariableValue("nestedFailIn"));
                    OperationServiceHelper.executeOperate("save", ENTITY,
                            new DynamicObject[] {newObject("inner " + object.getString("number"))}, inner);
                }
                if (getOption().containsVariable("sideWrite")) {
                    DynamicObject side = newObject("side " + object.getString("number"));
                    side.set("id", ORM.create().genLongId(ENTITY));
                    SaveServiceHelper.save(new DynamicObject[] {side});
                }
            }
        }

        @Override
        public void endOperationTransaction(EndOperationTransactionArgs e) {
            for (DynamicObject object : e.getDataEntities()) {
                EVENTS.add("end " + (object.getDataEntityState().getFromDatabase() ? "stored " : "new ")
                        + object.getString("number"));
            }
            failIn("end");
        }

        @Override
        public void afterExecuteOperationTransaction(AfterOperationArgs e) {
            for (ExtendedDataEntity row : e.getSelectedRows()) {
                EVENTS.add("after " + row.getDataEntity().getString("number"));
            }
            failIn("after");
        }

        private void failIn(String phase) {
            String failIn = getOption().getVariableValue("failIn", "");
            if (phase.equals(failIn)) {
                throw new KDBizException("failed in " + phase);
            }
            if ((phase + "Runtime").equals(failIn)) {
                throw new IllegalStateException("failed in " + phase);
            }
        }
    }

    public static class RulesValidator extends AbstractValidator {

        @Override
        public void initialize() {
            EVENTS.add("initialize");
        }

        @Override
        public void validate() {
            String badPrefix = getOption().getVariableValue("badPrefix", "bad");
            for (ExtendedDataEntity dataEntity : dataEntities) {
                DynamicObject object = dataEntity.getDataEntity();
                EVENTS.add("validate id " + object.getLong("id"));
                if (object.getString("number").startsWith(badPrefix)) {
                    addErrorMessage(dataEntity, "refused " + object.getString("number"));
                }
            }
        }
    }
}
