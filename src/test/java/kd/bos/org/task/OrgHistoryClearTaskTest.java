/*
 * Checks that OrgHistoryClearTask removes rows older than AbstractBaseDataClearTask.KEEP_DAYS and
 * keeps newer ones. One row a day past the keep period and one from yesterday go into both
 * bos_org_history and bos_org_structure_history. After run, each entity must hold exactly one row,
 * and that row must be newer than two days.
 */
package kd.bos.org.task;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Calendar;
import java.util.Date;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.base.task.AbstractBaseDataClearTask;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The task clears the history rows older than the host's keep period from both history entities.
 */
class OrgHistoryClearTaskTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void runClearsOldHistoryRowsOnly() {
        for (String entity : new String[] {"bos_org_history", "bos_org_structure_history"}) {
            // KEEP_DAYS + 1 days lies one day past the cut-off, while a one-day-old row is recent.
            history(entity, daysAgo(AbstractBaseDataClearTask.KEEP_DAYS + 1));
            history(entity, daysAgo(1));
        }

        new OrgHistoryClearTask().run();

        for (String entity : new String[] {"bos_org_history", "bos_org_structure_history"}) {
            assertEquals(1, QueryServiceHelper.query(entity, "id", null).size(), entity);
            // The two-day filter tells the rows apart: the survivor must be the one-day-old row,
            // not the old one.
            QFilter recent = new QFilter("createtime", ">", daysAgo(2));
            assertEquals(1, QueryServiceHelper.query(entity, "id", new QFilter[] {recent}).size(), entity);
        }
    }

    private static void history(String entity, Date createTime) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        row.set("createtime", createTime);
        SaveServiceHelper.save(new DynamicObject[] {row});
    }

    /**
     * Counts back from the current clock, so both dates move with the day the test runs.
     */
    private static Date daysAgo(int days) {
        Calendar calendar = Calendar.getInstance();
        calendar.add(Calendar.DAY_OF_MONTH, -days);
        return calendar.getTime();
    }
}
