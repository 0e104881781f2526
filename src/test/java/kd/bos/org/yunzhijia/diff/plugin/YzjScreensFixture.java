package kd.bos.org.yunzhijia.diff.plugin;

import java.util.Date;
import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.list.ListShowParameter;
import kd.bos.mvc.StandInHost;
import kd.bos.mvc.list.ListView;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.service.YzjDirectory;

/** Test data of the Yunzhijia screens (tasks, reports, backups), saved straight, and the lists as the host opens them. */
final class YzjScreensFixture {

    private YzjScreensFixture() {
    }

    // A row of the entity with the given property/value pairs; its id.
    static long save(String entity, Object... pairs) {
        DynamicObject row = BusinessDataServiceHelper.newDynamicObject(entity);
        for (int i = 0; i < pairs.length; i += 2) {
            row.set((String) pairs[i], pairs[i + 1]);
        }
        SaveServiceHelper.save(new DynamicObject[] {row});
        return (Long) row.getPkValue();
    }

    static long task(String name, boolean latest, Date start) {
        return save("bos_yzj_synctask", "name", name, "islatest", latest, "starttime", start);
    }

    // A report with one entry row (operation, property).
    static long report(long task, String datatype, String status, String operation, String property,
            String yzjDataId, String erpDataId) {
        DynamicObject report = BusinessDataServiceHelper.newDynamicObject("bos_yzj_syncreport");
        report.set("task", task);
        report.set("datatype", datatype);
        report.set("status", status);
        report.set("yzjdataid", yzjDataId);
        report.set("erpdataid", erpDataId);
        report.set("syncobject", yzjDataId);
        DynamicObject entry = report.getDynamicObjectCollection("entryentity").addNew();
        entry.set("operation", operation);
        entry.set("property", property);
        SaveServiceHelper.save(new DynamicObject[] {report});
        return (Long) report.getPkValue();
    }

    // A backup department of the task: the bos_yzj_org row and its structure row; the org backup's id.
    static long backupOrg(long task, String type, String name, long parent, String longNumber, boolean leaf) {
        long org = save("bos_yzj_org", "task", task, "backuptype", type, "name", name, "enable", true);
        save("bos_yzj_orgstructure", "org", org, "parent", parent, "longnumber", longNumber, "isleaf", leaf,
                "isfreeze", false, "sortcode", longNumber, "fullname", name, "yzjorgid", "Y-" + longNumber);
        return org;
    }

    // A backup user of the task, in the department when dpt is not 0.
    static long backupUser(long task, String type, String name, String userType, long dpt) {
        DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
        user.set("task", task);
        user.set("backuptype", type);
        user.set("name", name);
        user.set("number", name);
        user.set("usertype", userType);
        user.set("useropenid", "open-" + name);
        if (dpt != 0) {
            user.getDynamicObjectCollection("entryentity").addNew().set("dpt", dpt);
        }
        SaveServiceHelper.save(new DynamicObject[] {user});
        return (Long) user.getPkValue();
    }

    // A Yunzhijia directory whose root is the system's root org (linked by its id), with one new department
    // under it and a user (open-1, 张三, 13800000001) working there; the department's id.
    static String directoryWithNewDepartment(String name) {
        String root = YzjDirectory.addDepartment(null, "集团", 0);
        DynamicObject rootOrg = BusinessDataServiceHelper.loadSingle(100000L, "bos_org");
        rootOrg.set("fyzjorgid", root);
        SaveServiceHelper.save(new DynamicObject[] {rootOrg});
        String department = YzjDirectory.addDepartment(root, name, 1);
        Map<String, Object> user = new HashMap<>();
        user.put("openId", "open-1");
        user.put("name", "张三");
        user.put("phone", "13800000001");
        user.put("status", "1");
        user.put("orgId", department);
        user.put("jobTitle", "工程师");
        YzjDirectory.putUser(user);
        return department;
    }

    // The report list of a task, opened as the task list opens it.
    static ListView openReports(long task, boolean latest, String name) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId("bos_yzj_syncreport");
        parameter.setCustomParam("task", task);
        parameter.setCustomParam("islatest", latest);
        parameter.setCustomParam("name", name);
        return (ListView) StandInHost.openForm(parameter);
    }

    static ListView openList(String billFormId) {
        ListShowParameter parameter = new ListShowParameter();
        parameter.setBillFormId(billFormId);
        return (ListView) StandInHost.openForm(parameter);
    }
}
