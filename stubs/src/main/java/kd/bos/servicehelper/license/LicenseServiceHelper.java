// Stand-in for the kd.bos host platform: licence service; the stand-in holds no licence, so every check refuses.
package kd.bos.servicehelper.license;

import java.util.Set;

import kd.bos.license.api.LicenseCheckResult;

public class LicenseServiceHelper {

    public static LicenseCheckResult checkPerformGroup(String groupNumber) {
        LicenseCheckResult result = new LicenseCheckResult();
        result.setHasLicense(false);
        result.setMsg("No licence for group " + groupNumber + ".");
        return result;
    }

    public static int getLicenseQuantity(String groupNumber) {
        // No licence is held, so the licensed quantity is zero.
        return 0;
    }

    public static boolean isSingleOrgManageMode() {
        // Without the multi-org licence the system can only run in single-org management mode.
        return true;
    }

    public static void addUsers2LicGroupDif(Set<Long> userIds) {
        // No licence is held, so none is granted.
    }

    public static void deleteUserLic(Set<Long> userIds) {
        // No licence was granted, so none is taken back.
    }
}
