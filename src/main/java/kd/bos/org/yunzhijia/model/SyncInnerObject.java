/*
 * Groups pending sync items by system data id. The list keeps the ids in insertion order and the
 * map links each id to its difference report row; both start empty and callers fill them.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按系统数据Id归集的待同步对象
 */
public class SyncInnerObject {

	/**
	 * 系统数据Id
	 */
	private final List<Long> innerList = new ArrayList<>();

	/**
	 * 系统数据Id与差异报告的对应
	 */
	private final Map<Long, DynamicObject> innerMap = new HashMap<>();

	public List<Long> getInnerList() {
		return innerList;
	}

	public Map<Long, DynamicObject> getInnerMap() {
		return innerMap;
	}
}
