// Stand-in for the kd.bos host platform: the cache of org data such as the root org.
package kd.bos.base.cache;

public class BaseOrgCache {

    // The next root-org lookup reads the root again.
    public static void clearRootOrg() {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
