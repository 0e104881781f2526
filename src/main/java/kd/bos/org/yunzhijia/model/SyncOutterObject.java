/*
 * Groups pending sync items by Yunzhijia data id. The string keys are kept in insertion order in
 * the list, and the map links each key to its difference report row; both start empty and callers
 * fill them.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 按云之家数据Id归集的待同步对象
 */
public class SyncOutterObject {

	/**
	 * 云之家数据Id
	 */
	private final List<String> outterList = new ArrayList<>();

	/**
	 * 云之家数据Id与差异报告的对应
	 */
	private final Map<String, DynamicObject> outterMap = new HashMap<>();

	public List<String> getOutterList() {
		return outterList;
	}

	public Map<String, DynamicObject> getOutterMap() {
		return outterMap;
	}
}
