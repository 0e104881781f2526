// Stand-in for the kd.bos host platform: the cache of org data such as the root org.
package kd.bos.base.cache;

public class BaseOrgCache {

    // The next root-org lookup reads the root again. The stand-in keeps no root org in memory (each lookup reads the
    // database), so there is nothing to drop.
    public static void clearRootOrg() {
    }
}
