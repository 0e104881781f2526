// Stand-in for the kd.bos host platform: application and menu metadata, read from the metadata.
package kd.bos.entity;

public class AppMetadataCache {

    public static AppInfo getAppInfo(String appId) {
        throw new UnsupportedOperationException("issue 3: host data");
    }

    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
