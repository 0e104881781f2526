// Stand-in for the kd.bos host platform: per-user settings stored as text (kept in memory).
package kd.bos.servicehelper.user;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.StandInDatabase;

public class UserConfigServiceHelper {

    static {
        StandInDatabase.addResetListener(UserConfigServiceHelper::reset);
    }

    // "userId|key" -> value
    private static final Map<String, String> SETTINGS = new ConcurrentHashMap<>();

    // The value set for that user and key; null when none was set.
    public static String getSetting(long userId, String key) {
        return SETTINGS.get(userId + "|" + key);
    }

    public static void setSetting(long userId, String key, String value) {
        if (value == null) {
            SETTINGS.remove(userId + "|" + key);
        } else {
            SETTINGS.put(userId + "|" + key, value);
        }
    }

    // Stand-in internal, for tests: no setting set.
    public static void reset() {
        SETTINGS.clear();
    }
}
