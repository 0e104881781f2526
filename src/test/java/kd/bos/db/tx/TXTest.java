package kd.bos.db.tx;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * Transactions: a rollback undoes the saves and deletes of the scopes that joined; a new scope commits on its own.
 */
class TXTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void rollbackUndoesJoinedWorkButNotANewTransaction() {
        DynamicObject kept;
        try (TXHandle outer = TX.required()) {
            try (TXHandle inner = TX.required()) {
                DeleteServiceHelper.delete("bos_org_pattern", new QFilter[] {new QFilter("id", "=", 4L)});
                inner.markRollback();
            }
            try (TXHandle own = TX.requiresNew()) {
                kept = pattern("own");
            }
            pattern("joined");
            assertFalse(QueryServiceHelper.exists("bos_org_pattern", 4L));
        }
        assertTrue(QueryServiceHelper.exists("bos_org_pattern", 4L));
        assertTrue(QueryServiceHelper.exists("bos_org_pattern", kept.getPkValue()));
        assertEquals(0, QueryServiceHelper.query("bos_org_pattern", "id",
                new QFilter[] {new QFilter("number", "=", "joined")}).size());

        try (TXHandle committed = TX.required()) {
            pattern("committed");
        }
        assertEquals(1, QueryServiceHelper.query("bos_org_pattern", "id",
                new QFilter[] {new QFilter("number", "=", "committed")}).size());
    }

    private static DynamicObject pattern(String number) {
        DynamicObject pattern = BusinessDataServiceHelper.newDynamicObject("bos_org_pattern");
        pattern.set("number", number);
        SaveServiceHelper.save(new DynamicObject[] {pattern});
        return pattern;
    }
}
