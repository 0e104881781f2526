/*
 * Builds the page-cache key for one organization view's cached filter: the view "abc" gives
 * "key_org_filter_abc", and a null view gives "key_org_filter_null".
 */
package kd.bos.org.controller.filter;

/**
 * 主组织过滤条件缓存的KEY
 */
public class OrgFilterCacheKey {
    /**
     * 主组织过滤条件缓存KEY前缀
     */
    private static final String PREFIX = "key_org_filter";
    /**
     * 组织视图
     */
    private final String orgViewNumber;

    public OrgFilterCacheKey(String orgViewNumber) {
        this.orgViewNumber = orgViewNumber;
    }

    /**
     * 获取缓存key
     *
     * @return 缓存key
     */
    public String getKey(){
        StringBuilder key = new StringBuilder(PREFIX);
        key.append("_");
        key.append(orgViewNumber);
        return key.toString();
    }
}
