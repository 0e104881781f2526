// Stand-in for the kd.bos host platform: a shared key/value cache (in memory here, shared by all threads).
package kd.bos.cache;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import kd.bos.db.StandInDatabase;

public class DistributeSessionlessCache {

    private final Map<String, String> values = new ConcurrentHashMap<>();
    private final Map<String, Long> expiries = new ConcurrentHashMap<>();

    public DistributeSessionlessCache() {
        // A reset of the stand-in's database starts with an empty cache.
        StandInDatabase.addResetListener(() -> {
            values.clear();
            expiries.clear();
        });
    }

    public Object get(String key) {
        Long expiry = expiries.get(key);
        if (expiry != null && expiry <= System.currentTimeMillis()) {
            remove(key);
        }
        return values.get(key);
    }

    public void put(String key, String value) {
        values.put(key, value);
    }

    public void expireAfter(String key, int seconds) {
        expiries.put(key, System.currentTimeMillis() + seconds * 1000L);
    }

    public void remove(String key) {
        values.remove(key);
        expiries.remove(key);
    }
}
