/*
 * Drives YzjSyncTaskAction through YzjSyncTestData.start and reads back the task, backup and
 * report rows it writes. Setup adds 研发部 under the directory root linked to the system root, with
 * 张三 in it. A compare-only run leaves both reports at status 0. Compare-and-sync, or a later
 * syncByReportId and syncAll, move them to 1 and create the org's structure row and the user. The
 * open-id check run reports only id fields for a stored user.
 */
package kd.bos.org.yunzhijia.diff.impl;

import static kd.bos.org.yunzhijia.diff.impl.YzjSyncTestData.start;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.org.OrgTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.service.YzjDirectory;

/**
 * Compare, compare and sync, open-id check and applying the reports of a task.
 */
class YzjSyncTaskActionTest {

    /**
     * Directory id of 研发部, used to find the synced org and to check its stored department id.
     */
    private String devId;

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
        // The directory's root is the linked system root 集团; 研发部 and its user are new.
        devId = YzjDirectory.addDepartment(YzjSyncTestData.linkedRoot(), "研发部", 1);
        YzjSyncTestData.yzjUser("openId", "open-zs", "name", "张三", "phone", "13800000001", "orgId", devId,
                "jobTitle", "工程师", "jobNo", "zs01", "uid", "9001");
    }

    @Test
    void compareWritesTaskBackupsAndReports() {
        // An empty result from start means the run gave no error; mode 1 without sync makes a
        // Manual- task.
        assertEquals("", start(1, false));

        DynamicObject task = latestTask();
        assertTrue(task.getString("number").startsWith("Manual-"));
        // Status 1 with two records, both normal. The backups hold both directory departments as
        // cloud-hub, one org before and one after, and the single directory user.
        assertEquals("1|2|2", task.getString("status") + "|" + task.getInt("total") + "|" + task.getInt("normalcount"));
        long taskId = task.getLong("id");
        assertEquals(2, count("bos_yzj_org", taskId, "cloud-hub"));
        assertEquals(1, count("bos_yzj_org", taskId, "before"));
        assertEquals(1, count("bos_yzj_org", taskId, "after"));
        assertEquals(1, count("bos_yzj_user", taskId, "cloud-hub"));
        // Each report reads datatype:operation:syncobject:status, and reports are joined in
        // datatype then syncobject order.
        assertEquals("org:add:研发部:0,user:add:张三:0,", reports(taskId));
    }

    @Test
    void compareAndSyncAppliesTheReports() {
        assertEquals("", start(1, true));

        DynamicObject task = latestTask();
        // Syncing within the run leaves the task at status 2 with both reports counted as synced.
        assertEquals("2|2", task.getString("status") + "|" + task.getInt("synccount"));
        assertEquals("org:add:研发部:1,user:add:张三:1,", reports(task.getLong("id")));
        assertApplied();
    }

    @Test
    void appliesTheChosenReportsThenAllPendingOnes() {
        assertEquals("", start(1, false));
        long taskId = latestTask().getLong("id");
        long orgReportId = QueryServiceHelper.queryOne("bos_yzj_syncreport", "id",
                new QFilter[] {new QFilter("task", "=", taskId), new QFilter("datatype", "=", "org")}).getLong("id");

        // Only the chosen report is applied: the org report turns to 1, the user report stays 0,
        // and synccount becomes 1.
        YzjSyncTaskAction.syncByReportId(taskId, Collections.singletonList(orgReportId));
        assertEquals("org:add:研发部:1,user:add:张三:0,", reports(taskId));
        assertEquals(1, latestTask().getInt("synccount"));

        // syncAll then applies the one report still pending, so the counts become 2 synced and 0
        // unsynced.
        YzjSyncTaskAction.syncAll(taskId);
        assertEquals("2|0", latestTask().getInt("synccount") + "|" + latestTask().getInt("unsynccount"));
        assertEquals("org:add:研发部:1,user:add:张三:1,", reports(taskId));
        assertApplied();
    }

    @Test
    void openIdCheckReportsOnlyTheDirectoryIds() {
        // A stored user that shares only the phone of 张三 in the directory; its number and name
        // differ.
        OrgTestData.insert("bos_user", "number", "old01", "name", "张三丰", "phone", "13800000001", "usertype", "1",
                "enable", "1");

        // Mode 2 makes an Account- task.
        assertEquals("", start(2, false));

        DynamicObject task = latestTask();
        assertTrue(task.getString("number").startsWith("Account-"));
        // Only eid, fuid and useropenid edits are reported, with the directory's uid 9001 and
        // openId open-zs; the differing name and number give no report.
        assertEquals("user:edit:eid:10000001:0,user:edit:fuid:9001:0,user:edit:useropenid:open-zs:0,",
                YzjSyncTestData.reports(new QFilter("task", "=", task.getLong("id")), "datatype,entryentity.operation op,"
                        + "entryentity.property property,entryentity.yzjvalue yzjvalue,status", "entryentity.property"));
    }

    // 研发部 is under the root in view 01, and 张三 holds his post there.
    private void assertApplied() {
        // The org found by its Yunzhijia id in view 1 must have parent 100000 and keep the
        // department id in yzjorgid.
        DynamicObject dev = QueryServiceHelper.queryOne("bos_org_structure", "org,parent,yzjorgid",
                new QFilter[] {new QFilter("org.fyzjorgid", "=", devId), new QFilter("view", "=", 1L)});
        assertEquals(100000L + "|" + devId, dev.getLong("parent") + "|" + dev.getString("yzjorgid"));
        // Found by open id, the user must carry the directory's number, name and phone and be
        // enabled. It must also sit in the new org with the directory job title as position.
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "number,name,phone,enable,entryentity.dpt dpt,"
                + "entryentity.position position", new QFilter[] {new QFilter("useropenid", "=", "open-zs")});
        assertEquals("zs01|张三|13800000001|1|" + dev.getLong("org") + "|工程师", String.join("|", user.getString("number"),
                user.getString("name"), user.getString("phone"), user.getString("enable"), user.getString("dpt"),
                user.getString("position")));
    }

    /**
     * Only the task flagged islatest is read, so each call sees the newest run, including counts
     * changed by later syncs.
     */
    private static DynamicObject latestTask() {
        return QueryServiceHelper.queryOne("bos_yzj_synctask", "id,number,status,total,normalcount,synccount,unsynccount",
                new QFilter[] {new QFilter("islatest", "=", Boolean.TRUE)});
    }

    /**
     * Counts one task's backups of one kind: cloud-hub, before or after.
     */
    private static int count(String entity, long taskId, String type) {
        return QueryServiceHelper.query(entity, "id",
                new QFilter[] {new QFilter("task", "=", taskId), new QFilter("backuptype", "=", type)}).size();
    }

    /**
     * Reports as datatype:op:syncobject:status strings, sorted by datatype then syncobject.
     */
    private static String reports(long taskId) {
        return YzjSyncTestData.reports(new QFilter("task", "=", taskId),
                "datatype,entryentity.operation op,syncobject,status", "datatype,syncobject");
    }
}
