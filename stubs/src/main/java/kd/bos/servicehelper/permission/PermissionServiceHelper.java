// Stand-in for the kd.bos host platform: permission checks and the orgs a user may see.
package kd.bos.servicehelper.permission;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.StandInDatabase;
import kd.bos.permission.api.HasPermOrgResult;

/**
 * The current user may do everything: every permission is held, the user is an administrator and may
 * act in all orgs. Only a test's own calls change that ({@link #denyPermission}, {@link #setPermOrgs},
 * {@link #reset}); the stand-in has one user, so the user id passed in is not told apart.
 */
public class PermissionServiceHelper {

    static {
        StandInDatabase.addResetListener(PermissionServiceHelper::reset);
    }

    // "entity|permItem" pairs refused; "entity|" refuses every item of the entity.
    private static final Set<String> DENIED = ConcurrentHashMap.newKeySet();

    // The orgs the user may act in; null means all orgs.
    private static volatile List<Long> permOrgs;

    // Stand-in internal, for tests: refuses that permission item on the entity (null: every item of it).
    public static void denyPermission(String entityNumber, String permItemId) {
        DENIED.add(entityNumber + "|" + (permItemId == null ? "" : permItemId));
    }

    // Stand-in internal, for tests: the orgs the user may act in from now on (null: all orgs again).
    public static void setPermOrgs(Collection<Long> orgIds) {
        permOrgs = orgIds == null ? null : new ArrayList<>(orgIds);
    }

    // Stand-in internal, for tests: every permission held and all orgs allowed again.
    public static void reset() {
        DENIED.clear();
        permOrgs = null;
    }

    public static boolean hasSpecificPerm(long userId, String appId, String entityNumber, String permItemId) {
        return checkPermission(userId, appId, entityNumber, permItemId);
    }

    public static boolean hasNewPermission(long userId, String appId, String entityNumber) {
        return !DENIED.contains(entityNumber + "|");
    }

    public static boolean checkPermission(long userId, String appId, String entityNumber, String permItemId) {
        return hasNewPermission(userId, appId, entityNumber) && !DENIED.contains(entityNumber + "|" + permItemId);
    }

    public static void clearAllCache() {
        // The stand-in keeps no permission cache.
    }

    public static boolean isAdminUser(long userId) {
        // Every user id counts as an administrator in this stub, while the platform's check
        // answers for the given user.
        return true;
    }

    public static HasPermOrgResult getAdminChargeOrg(long userId, String orgViewNumber, boolean includeSub) {
        return getUserHasPermOrgs(userId, includeSub);
    }

    public static HasPermOrgResult getUserHasPermOrgs(long userId, boolean includeSub) {
        List<Long> orgIds = permOrgs;
        return new HasPermOrgResult(orgIds == null, orgIds == null ? null : new ArrayList<>(orgIds));
    }

    public static HasPermOrgResult getAllPermOrgs(long userId, String orgViewNumber, String appId,
            String entityNumber, String permItemId, boolean includeSub) {
        if (!checkPermission(userId, appId, entityNumber, permItemId)) {
            return new HasPermOrgResult(false, null);
        }
        return getUserHasPermOrgs(userId, includeSub);
    }
}
