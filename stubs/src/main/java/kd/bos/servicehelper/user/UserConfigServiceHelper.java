// Stand-in for the kd.bos host platform: per-user settings stored as text.
package kd.bos.servicehelper.user;

public class UserConfigServiceHelper {

    public static String getSetting(long userId, String key) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static void setSetting(long userId, String key, String value) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
