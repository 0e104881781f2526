/*
 * Delegates to BusinessDataServiceHelper.removeCache to drop the cached data of one entity, given
 * by its entity number.
 */
package kd.bos.org.manager;

import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 缓存管理
 */
public class CacheManager {

    /**
     * 清除实体的数据缓存，使之后从缓存读取时取到最新数据
     *
     * @param entityNumber 实体编码
     */
    public static void removeCache(String entityNumber) {
        BusinessDataServiceHelper.removeCache(entityNumber);
    }
}
