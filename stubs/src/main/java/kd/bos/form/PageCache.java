// Stand-in for the kd.bos host platform: the string cache of the open page with that id.
package kd.bos.form;

import kd.bos.mvc.StandInHost;

public class PageCache implements IPageCache {
    private final IPageCache pageCache;

    public PageCache(String pageId) {
        pageCache = StandInHost.getView(pageId).getPageCache();
    }

    @Override
    public String get(String key) {
        return pageCache.get(key);
    }

    @Override
    public void put(String key, String value) {
        pageCache.put(key, value);
    }

    @Override
    public void remove(String key) {
        pageCache.remove(key);
    }
}
