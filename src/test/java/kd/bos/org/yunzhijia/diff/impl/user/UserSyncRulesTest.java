/*
 * Seeds directory users and system users with chosen differences, runs the check without applying,
 * then applies every report with syncAll and one handmade report with syncByReportId. Users are
 * matched by open id. The user helper reads back name, enable and isforbidden as one string, so
 * the effect of each rule shows in a single assertion.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.util.Collections;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import kd.bos.org.OrgTestData;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.db.StandInDatabase;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTaskAction;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTestData;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * The user difference kinds (add, edit, enable, disable, duplicates) and how applying them changes the users.
 */
class UserSyncRulesTest {

    @BeforeEach
    void reset() {
        StandInDatabase.reset();
        // Every test starts from a directory root linked to the system root org.
        YzjSyncTestData.linkedRoot();
    }

    @Test
    void eachUserDifferenceIsReportedAndApplied() {
        yzjUser("open-zs", "张三", "13800000001", "1");
        yzjUser("open-ls", "李四", "13800000002", "1");
        yzjUser("open-ww", "王五", "13800000003", "0");
        yzjUser("open-a", "甲", "13800000009", "1");
        // 甲 and 乙 share phone 13800000009, which puts both on manual review.
        yzjUser("open-b", "乙", "13800000009", "1");
        long li = erpUser("open-ls", "李四旧", "13800000002", "1");
        long wang = erpUser("open-ww", "王五", "13800000003", "1");
        // 赵六 exists only in the system.
        long zhao = erpUser("open-zl", "赵六", "13800000004", "1");

        assertEquals("", YzjSyncTestData.start(1, false));
        // Rows are sorted by directory name, so 乙 comes first. 李四 is reported under its directory
        // name, though the system still holds 李四旧. The two duplicates are the only rows at status
        // 3. 王五, status 0 in the directory, and 赵六, absent there, both become disables.
        assertEquals("乙:manual:phone:3,张三:add::0,李四:edit:name:0,王五:disable::0,甲:manual:phone:3,"
                + "赵六:disable::0,", YzjSyncTestData.reports(new QFilter("datatype", "=", "user"),
                "syncobject,entryentity.operation op,entryentity.property property,status",
                "syncobject,entryentity.operation"));

        // queryOne without a filter finds one row, because reset leaves only the task this start
        // created.
        long taskId = QueryServiceHelper.queryOne("bos_yzj_synctask", "id", null).getLong("id");
        YzjSyncTaskAction.syncAll(taskId);
        assertEquals("张三|1|0", user("open-zs"));
        assertEquals("李四|1|0", user("open-ls"));
        // A disable keeps enable at 1 and sets isforbidden to 1, as 王五 and 赵六 show.
        assertEquals("王五|1|1", user("open-ww"));
        assertEquals("赵六|1|1", user("open-zl"));

        // An enable report (none is made for a user the system holds as disabled) turns the user on again.
        DynamicObject report = OrgTestData.set(BusinessDataServiceHelper.newDynamicObject("bos_yzj_syncreport"),
                "task", taskId, "datatype", "user", "status", "0", "yzjdataid", "open-ww", "erpdataid", String.valueOf(wang));
        // Only the operation is set on the entry row; erpdataid holds wang's primary key as a
        // string, and yzjdataid the matching open id.
        report.getDynamicObjectCollection("entryentity").addNew().set("operation", "enable");
        SaveServiceHelper.save(new DynamicObject[] {report});
        YzjSyncTaskAction.syncByReportId(taskId, Collections.singletonList((Long) report.getPkValue()));
        assertEquals("王五|1|0", user("open-ww"));
    }

    // name|enable|isforbidden
    private static String user(String openId) {
        DynamicObject user = QueryServiceHelper.queryOne("bos_user", "name,enable,isforbidden",
                new QFilter[] {new QFilter("useropenid", "=", openId)});
        return user.getString("name") + "|" + user.getString("enable") + "|" + user.getLong("isforbidden");
    }

    private static void yzjUser(String openId, String name, String phone, String status) {
        // jobNo is set to the open id, so each directory user gets a distinct one.
        YzjSyncTestData.yzjUser("openId", openId, "name", name, "phone", phone, "status", status, "jobNo", openId);
    }

    private static long erpUser(String openId, String name, String phone, String enable) {
        // number and useropenid are both the open id, the key that user() looks users up by.
        return (Long) OrgTestData.insert("bos_user", "number", openId, "name", name, "phone", phone, "useropenid",
                openId, "usertype", "1", "eid", "10000001", "tid", "10000001", "enable", enable).getPkValue();
    }
}
