/*
 * Stores tree-view state as strings in a page cache, writing strings as they are and any other
 * object as JSON.
 */
package kd.bos.org.biz.view;

import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;

public class OrgTreeViewCache {
	private final IPageCache pageCache;
	
	public OrgTreeViewCache(IPageCache pageCache) {
		this.pageCache = pageCache;
	}
	
	public void put(String key, Object cache) {
		// A null value removes the key instead of storing anything.
		if (cache == null) {
			remove(key);
		} else if (cache instanceof String) {
			pageCache.put(key, cache.toString());
		} else {
			pageCache.put(key, SerializationUtils.toJsonString(cache));
		}
	}
	
	public String get(String key) {
		return pageCache.get(key);
	}
	
	public void remove(String key) {
		pageCache.remove(key);
	}
}
