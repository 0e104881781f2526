// Stand-in for the kd.bos host platform: availability options of a distributed cache (no effect in memory).
package kd.bos.cache;

public class DistributeCacheHAPolicy {

    public DistributeCacheHAPolicy(boolean highAvailability, boolean throwExceptionWhenFailed) {
    }
}
