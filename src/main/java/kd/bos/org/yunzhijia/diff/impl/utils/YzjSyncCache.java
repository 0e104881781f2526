/*
 * Keeps the state of one diff-comparison sync task per tenant in a shared distributed cache: a
 * running flag that expires after an hour, and a JSON progress record with progress, detail and
 * status fields. A caller marks the task running, calls startTaskProgress, then updateTaskProgress
 * or updateTaskFailProgress as work proceeds, and finally finishTaskProgress; removeTaskStatus and
 * removeTaskProgress clear the two entries. Each progress write reads the stored map, sets all
 * three fields and stores the whole map again as JSON.
 */
package kd.bos.org.yunzhijia.diff.impl.utils;

import java.util.HashMap;
import java.util.Map;

import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.cache.CacheKeyUtil;

public class YzjSyncCache {
    /**
     * One named cache region holds the entries of every tenant; the tenant prefix built by the two
     * key methods keeps them apart.
     */
    private static final DistributeSessionlessCache cache =
            CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache("YzjSyncTask", new DistributeCacheHAPolicy(true, true));
    // 1小时
    private static final int EXPIRE_SECOND = 3600;

    // 是否有同步任务正在执行
    public static boolean isTaskRunning() {
        // Any value other than "1", including a missing or expired entry, reads as not running.
        String statusCache = (String) cache.get(getTaskStatusKey());
        return "1".equals(statusCache);
    }

    // 修改同步任务状态
    public static void updateTaskRunningStatus() {
        String key = getTaskStatusKey();
        cache.put(key, "1");
        // The expiry is set after the put, so if removeTaskStatus is never called the flag still
        // clears after 3600 seconds and does not block later tasks for good.
        cache.expireAfter(key, EXPIRE_SECOND);
    }

    // 删除缓存中的同步状态
    public static void removeTaskStatus() {
        cache.remove(getTaskStatusKey());
    }

    // 删除缓存中的同步进度
    public static void removeTaskProgress() {
        cache.remove(getTaskProgressKey());
    }

    public static String getTaskStatusKey() {
        // 使用租户ID作为共享缓存的key
        String acctId = CacheKeyUtil.getAcctId();
        // The key is the tenant id with a fixed suffix and no separator, e.g. tenant "abc" gives
        // "abctaskStatus".
        return acctId + "taskStatus";
    }

    public static String getTaskProgressKey() {
        // 使用租户ID作为共享缓存的key
        String acctId = CacheKeyUtil.getAcctId();
        return acctId + "taskProgress";
    }

    /** 更新同步比对任务进度信息 **/
    public static void updateTaskProgress(String detail) {
        updateTaskProgress(detail, 1);
    }

    /** 更新同步比对任务失败进度信息 **/
    public static void updateTaskFailProgress(String detail) {
        // Failure writes status 3 and wraps the detail in the localized "failed: %1$s" template,
        // keeping the last progress value plus a random step.
        updateTaskProgress(
                String.format(
                        ResManager.loadKDString("执行失败：%1$s", "YzjSyncCache_2", "bos-org-formplugin", new Object[0]),
                        detail),
                3);
    }

    /** 更新同步比对任务进度信息 **/
    private static void updateTaskProgress(String detail, int status) {
        String key = getTaskProgressKey();
        Map<String, Object> taskProgressInfo = getTaskProgressInfo(key);
        Object progress = taskProgressInfo.get("progress");

        // Random step from 1 to 10: Math.random() lies in [0,1), so times 10 plus 1 and truncated
        // gives 1..10.
        int addProgress = (int) (Math.random() * 10D + 1D);
        // With no stored progress, the step alone becomes the progress.
        if (StringUtils.isBlank(progress)) {
            progress = addProgress;
        } else {
            addProgress = (Integer) progress + addProgress;
            // E.g. stored 95 plus step 7 gives 102, which is not below 100, so progress stays 95;
            // only finishTaskProgress writes 100.
            if (addProgress < 100) {
                progress = addProgress;
            }
        }

        updateTaskProgress((int) progress, detail, status, key, taskProgressInfo);
    }

    /** 更新同步比对任务进度信息 **/
    private static void updateTaskProgress(int progress, String detail, int status) {
        String key = getTaskProgressKey();
        Map<String, Object> taskProgressInfo = getTaskProgressInfo(key);
        updateTaskProgress(progress, detail, status, key, taskProgressInfo);
    }

    /** 更新同步比对任务进度信息 **/
    private static void updateTaskProgress(
        int progress, String detail, int status,
        String key, Map<String, Object> taskProgressInfo) {
        // The passed map is changed in place, so any other fields read from the cache are written
        // back unchanged.
        taskProgressInfo.put("progress", progress);
        taskProgressInfo.put("detail", detail);
        taskProgressInfo.put("status", status);
        cache.put(key, SerializationUtils.toJsonString(taskProgressInfo));
    }

    /** 开始同步任务 **/
    public static void startTaskProgress() {
        // The first progress value is a random step from 1 to 5, with status 1 as for ordinary
        // updates.
        int addProgress = (int) (Math.random() * 5D + 1D);
        updateTaskProgress(addProgress,
                ResManager.loadKDString("开始执行云之家差异对比，请稍等。", "YzjSyncCache_0", "bos-org-formplugin", new Object[0]),
                1);
    }

    /** 结束同步比对任务 **/
    public static void finishTaskProgress() {
        // Finishing writes status 2 and sets progress to exactly 100.
        updateTaskProgress(100,
                ResManager.loadKDString("云之家差异对比执行成功。", "YzjSyncCache_1", "bos-org-formplugin", new Object[0]),
                2);
    }

    /** 获取同步比对执行进度 **/
    public static Map<String, Object> getTaskProgressInfo() {
        return getTaskProgressInfo(getTaskProgressKey());
    }

    /** 获取同步比对执行进度 **/
    public static Map<String, Object> getTaskProgressInfo(String taskProgressKey) {
        String progress = (String) cache.get(taskProgressKey);
        // A missing or blank entry returns a new empty map that callers may fill, so the first
        // update starts from no progress.
        if (StringUtils.isBlank(progress)) {
            return new HashMap<>();
        }
        return (Map<String, Object>) SerializationUtils.fromJsonString(progress, Map.class);
    }
}
