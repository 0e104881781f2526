// Stand-in for the kd.bos host platform: user services (default password, user change log kept in memory).
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import kd.bos.db.StandInDatabase;

public class UserServiceHelper {

    private static final List<Map<String, Object>> USER_CHANGES = new CopyOnWriteArrayList<>();

    static {
        StandInDatabase.addResetListener(USER_CHANGES::clear);
    }

    // The password new users get; the stand-in's is this fixed text.
    public static String getUserDefaultPsw() {
        return "123456";
    }

    // Records the changes (userID, number, name, phone, changeTime, changeType) in the user change log.
    public void updateUserChange(List<Map<String, Object>> userChangeList) {
        USER_CHANGES.addAll(userChangeList);
    }
}
