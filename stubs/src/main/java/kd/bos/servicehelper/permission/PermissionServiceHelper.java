// Stand-in for the kd.bos host platform: permission checks and the orgs a user may see.
package kd.bos.servicehelper.permission;

import kd.bos.permission.api.HasPermOrgResult;

public class PermissionServiceHelper {

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static boolean hasNewPermission(long userId, String appId, String entityNumber) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static void clearAllCache() {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static boolean isAdminUser(long userId) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static HasPermOrgResult getAdminChargeOrg(long userId, String orgViewNumber, boolean includeSub) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewNumber, String appId,
            String entityNumber, String permItemId, boolean includeSub) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
