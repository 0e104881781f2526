/*
 * Checks YzjSyncTaskClear.execute with a 30-day limit against two tasks, one started 40 days ago
 * and one a day ago. Each task has a report, a user backup and an org backup that owns one
 * org-structure row. The old task and every row tied to it must be gone, and structure rows are
 * reached through org.task. The new task keeps one of each.
 */
package kd.bos.org.yunzhijia.diff.impl;

import static kd.bos.org.OrgTestData.id;
import static kd.bos.org.OrgTestData.insert;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Calendar;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * Clearing a task deletes it with its reports and its user, org and org-structure backups; other tasks stay.
 */
class YzjSyncTaskClearTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
    }

    @Test
    void oldTaskIsDeletedWithItsReportsAndBackups() {
        // 40 days lies past the 30-day limit and 1 day lies inside it.
        long oldTask = task(40);
        long newTask = task(1);

        YzjSyncTaskClear.execute(30);

        assertFalse(QueryServiceHelper.exists("bos_yzj_synctask", oldTask));
        assertTrue(QueryServiceHelper.exists("bos_yzj_synctask", newTask));
        for (String entity : new String[] {"bos_yzj_syncreport", "bos_yzj_user", "bos_yzj_org"}) {
            assertEquals(0, count(entity, new QFilter("task", "=", oldTask)), entity);
            assertEquals(1, count(entity, new QFilter("task", "=", newTask)), entity);
        }
        // Structure rows hold no task of their own, so they are counted through the task of their
        // org backup.
        assertEquals(0, count("bos_yzj_orgstructure", new QFilter("org.task", "=", oldTask)));
        assertEquals(1, count("bos_yzj_orgstructure", new QFilter("org.task", "=", newTask)));
    }

    private static int count(String entity, QFilter filter) {
        // Counts the rows of an entity that match the one filter.
        return QueryServiceHelper.query(entity, "id", new QFilter[] {filter}).size();
    }

    // A task started that many days ago, with one report and one backup of each kind.
    private static long task(int startedDaysAgo) {
        // The start time counts back from now, so it moves with the day the test runs.
        Calendar start = Calendar.getInstance();
        start.add(Calendar.DAY_OF_MONTH, -startedDaysAgo);
        long taskId = id("bos_yzj_synctask", "starttime", start.getTime());
        insert("bos_yzj_syncreport", "task", taskId);
        insert("bos_yzj_user", "task", taskId);
        // The structure row links to the task only through the id of the org backup inserted for
        // it.
        insert("bos_yzj_orgstructure", "org", id("bos_yzj_org", "task", taskId));
        return taskId;
    }
}
