package kd.bos.org.yunzhijia.diff.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.service.YzjDirectory;

/** Test data of the sync tests: the directory (through its own calls), the start as the task list does it, reports. */
public final class YzjSyncTestData {

    private YzjSyncTestData() {
    }

    // The directory's root 集团, linked to the system root org (org and view rows); its id.
    public static String linkedRoot() {
        // The new id goes on the org and on every structure row of every view, so both the org and
        // its structure carry the directory link to the root.
        String root = YzjDirectory.addDepartment(null, "集团", 0);
        DynamicObject rootOrg = BusinessDataServiceHelper.loadSingle(100000L, "bos_org");
        rootOrg.set("fyzjorgid", root);
        rootOrg.getDynamicObjectCollection("structure").forEach(row -> row.set("yzjorgid", root));
        SaveServiceHelper.save(new DynamicObject[] {rootOrg});
        return root;
    }

    // A directory user from key/value pairs (openId, name, phone...), active unless a status is given.
    public static void yzjUser(String... pairs) {
        Map<String, Object> user = new HashMap<>();
        user.put("status", "1");
        // Keys and values are read in pairs, so an odd count throws
        // ArrayIndexOutOfBoundsException. A later key overwrites an earlier one, so a "status"
        // pair replaces the default "1".
        for (int i = 0; i < pairs.length; i += 2) {
            user.put(pairs[i], pairs[i + 1]);
        }
        YzjDirectory.putUser(user);
    }

    // YzjSyncTaskAction.start with the settings the task list sets for its check (1) or open-id check (2).
    public static String start(int startModel, boolean autoSync) {
        // The settings are changed only on the object handed to start; setConfig is not called.
        YzjConfig config = YzjConfigServiceHelper.getConfig();
        config.setStartModel(startModel);
        config.setAutoSync(autoSync);
        return YzjSyncTaskAction.start(config);
    }

    // The report rows (one per entry) matching the filter: the selected fields joined by ':', each row ending in ','.
    public static String reports(QFilter filter, String selectFields, String orderBy) {
        StringBuilder text = new StringBuilder();
        for (DynamicObject row : QueryServiceHelper.query("bos_yzj_syncreport", selectFields, new QFilter[] {filter},
                orderBy)) {
            for (String field : selectFields.split(",")) {
                // The alias is the text after the last space: "entryentity.operation op" is read
                // as "op". A field with no space gives lastIndexOf -1, so the whole name is used.
                String alias = field.trim().substring(field.trim().lastIndexOf(' ') + 1);
                text.append(row.getString(alias)).append(':');
            }
            // This turns the row's trailing ':' into ','. For example, "销售部:edit:name:0:" becomes
            // "销售部:edit:name:0,". No rows gives "".
            text.setCharAt(text.length() - 1, ',');
        }
        return text.toString();
    }
}
