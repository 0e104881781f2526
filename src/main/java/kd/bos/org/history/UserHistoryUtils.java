/*
 * Writes one history row per user. It reads the current values of a fixed field list from
 * bos_user, copies them into new bos_user_history objects stamped with one shared creation time,
 * and saves them in a single call.
 */
package kd.bos.org.history;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 人员历史记录
 */
public class UserHistoryUtils {

    /**
     * 快照保存的人员字段
     */
    private static final String[] SNAPSHOT_FIELDS = {"number", "name", "phone", "email", "useropenid", "enable"};

    /**
     * 为人员保存一份历史快照
     *
     * @param userIds 人员id
     */
    public static void saveUserHistory(List<Long> userIds) {
        // Null or empty input writes nothing and runs no query.
        if (userIds == null || userIds.isEmpty()) {
            return;
        }
        // Ids with no bos_user row produce no history, because only queried rows are copied.
        DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user",
                "id," + String.join(",", SNAPSHOT_FIELDS), new QFilter[] {new QFilter("id", "in", userIds)});
        // One timestamp serves the whole batch, so rows saved together share createtime.
        Date now = new Date();
        List<DynamicObject> historyList = new ArrayList<>(userCol.size());
        for (DynamicObject user : userCol) {
            DynamicObject history = BusinessDataServiceHelper.newDynamicObject("bos_user_history");
            history.set("user", user.getLong("id"));
            for (String field : SNAPSHOT_FIELDS) {
                history.set(field, user.get(field));
            }
            history.set("createtime", now);
            historyList.add(history);
        }
        SaveServiceHelper.save(historyList.toArray(new DynamicObject[historyList.size()]));
    }
}
