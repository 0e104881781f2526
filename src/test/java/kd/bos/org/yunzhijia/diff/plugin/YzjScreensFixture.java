package kd.bos.org.yunzhijia.diff.plugin;

import static kd.bos.org.OrgTestData.id;
import static kd.bos.org.OrgTestData.insert;
import static kd.bos.org.OrgTestData.set;

import java.util.Date;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.list.ListView;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncTestData;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.service.YzjDirectory;

/** Test data of the Yunzhijia screens (tasks, reports, backups), saved straight, and the lists as the host opens them. */
final class YzjScreensFixture {

    private YzjScreensFixture() {
    }

    static long task(String name, boolean latest, Date start) {
        // The task is saved directly; none of the start logic runs.
        return id("bos_yzj_synctask", "name", name, "islatest", latest, "starttime", start);
    }

    // A report with one entry row (operation, property).
    static long report(long task, String datatype, String status, String operation, String property,
            String yzjDataId, String erpDataId) {
        // syncobject is set to the Yunzhijia id, so the lists show that id as the object.
        DynamicObject report = set(BusinessDataServiceHelper.newDynamicObject("bos_yzj_syncreport"), "task", task,
                "datatype", datatype, "status", status, "yzjdataid", yzjDataId, "erpdataid", erpDataId, "syncobject",
                yzjDataId);
        set(report.getDynamicObjectCollection("entryentity").addNew(), "operation", operation, "property", property);
        SaveServiceHelper.save(new DynamicObject[] {report});
        // The id is read after the save, which assigns it.
        return report.getLong("id");
    }

    // A backup department of the task: the bos_yzj_org row and its structure row; the org backup's id.
    static long backupOrg(long task, String type, String name, long parent, String longNumber, boolean leaf) {
        // The structure's yzjorgid is "Y-" + longNumber, so "R" gives "Y-R". Tests use that to
        // link a current org to the backup.
        long org = id("bos_yzj_org", "task", task, "backuptype", type, "name", name, "enable", true);
        insert("bos_yzj_orgstructure", "org", org, "parent", parent, "longnumber", longNumber, "isleaf", leaf,
                "isfreeze", false, "sortcode", longNumber, "fullname", name, "yzjorgid", "Y-" + longNumber);
        return org;
    }

    // A backup user of the task, in the department when dpt is not 0.
    static long backupUser(long task, String type, String name, String userType, long dpt) {
        DynamicObject user = set(BusinessDataServiceHelper.newDynamicObject("bos_yzj_user"), "task", task,
                "backuptype", type, "name", name, "number", name, "usertype", userType, "useropenid", "open-" + name);
        // A dpt of 0 adds no entry row, so the user is in no department.
        if (dpt != 0) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dpt);
        }
        SaveServiceHelper.save(new DynamicObject[] {user});
        return user.getLong("id");
    }

    // The linked directory root with one new department under it and a user (open-1, 张三, 13800000001) working
    // there; the department's id.
    static String directoryWithNewDepartment(String name) {
        // The department is added under the linked root with sort 1.
        String department = YzjDirectory.addDepartment(YzjSyncTestData.linkedRoot(), name, 1);
        YzjSyncTestData.yzjUser("openId", "open-1", "name", "张三", "phone", "13800000001", "orgId", department,
                "jobTitle", "工程师");
        return department;
    }

    // The report list of a task, opened as the task list opens it.
    static ListView openReports(long task, boolean latest, String name) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_yzj_syncreport");
        // These are the same three custom parameters the task list passes when it opens a task's
        // reports.
        parameter.setCustomParam("task", task);
        parameter.setCustomParam("islatest", latest);
        parameter.setCustomParam("name", name);
        // A bill form id opens as a list, hence the cast.
        return (ListView) StandInHost.openForm(parameter);
    }

    static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) StandInHost.openForm(parameter);
    }
}
