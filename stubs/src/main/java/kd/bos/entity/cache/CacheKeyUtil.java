// Stand-in for the kd.bos host platform: parts of shared-cache keys.
package kd.bos.entity.cache;

import kd.bos.context.RequestContext;

public class CacheKeyUtil {

    // The tenant account of the current request.
    public static String getAcctId() {
        return RequestContext.get().getAccountId();
    }
}
