/*
 * After the main save, recomputes the organization-structure data that depends on the changed
 * orgs, using the change maps in changedDataMap. execute runs five steps in a fixed order. First
 * it re-parents the children of orgs whose view was deleted. Then it rebuilds descendant
 * structures after a long number or number change, resets the isleaf flag of affected parents,
 * copies yzjparentorgid to children and saves org time zones. Each step reads its own entry of
 * changedDataMap. The structure steps record their viewparent, longnumber and isleaf changes in
 * changeDataProvider and write rows through save or SaveServiceHelper.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.TreeMap;
import java.util.TreeSet;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.opplugin.OrgOperationUtils;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.inte.InteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

/**
 * 组织变更变更属性依赖子属性的更新类
 *
 */
public class OrgSaveOpServiceAfterTrans extends AbstractOrgSaveOpService {

	public OrgSaveOpServiceAfterTrans(OrgOpContext orgOpContext, DynamicObject[] dataEntities,
			Map<String, Object> changedDataMap) {
		// Hands the context, the saved entities and the change map to the base class; the steps
		// below read changedDataMap through the keys PROPERTY_CHANGED, VIEW_CHANGED, LEAF_CHANGED,
		// YZJ_CHANGED and TIMEZONE_CHANGED.
		super(orgOpContext, dataEntities, changedDataMap);
	}

	/**
	 * 执行更新操作
	 *
	 */
	@Override
	public void execute() {
		// 1、更新视图删除后的上级部门的路径
		updateAfterViewDeleted();
		// 2、更新变更属性时的下级结构
		updateSubStructure();
		// 3、更新下级节点的叶子节点标志
		updateStructureLeaf();
		// 4、更新云之家组织ID
		updateYzjOrgId();
		// 5、更新组织时区
		updateTimeZone();
	}

	/**
	 * 更新变更属性时的下级结构
	 *
	 */
	private void updateSubStructure() {
		// The map is keyed by org id, then by view id (0 for changes not tied to one view), then
		// by property name, as the lookups in filterDeletedView and getChangedPropertyMap show.
		Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap = (Map<Long, Map<Long, Map<String, OrgChangeData>>>) changedDataMap
				.get(PROPERTY_CHANGED);
		if (CollectionUtils.isEmpty(orgViewPropertyChangedMap)) {
			return;
		}

		// 1、获取所有有变更属性组织的结构数据
		Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap = new HashMap<>(64);
		// Builds view id -> org id -> the saved org's own structure row, so the rows in memory
		// after the change act as the parents when descendants are regenerated.
		for (DynamicObject orgObj : this.dataEntities) {
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
			for (DynamicObject structureObj : structureCol) {
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				// A structure row without a view cannot be placed in any view tree, so it is
				// skipped.
				if (viewObj == null) {
					continue;
				}
				Map<Long, DynamicObject> orgStructureMap = viewOrgStructureMap.computeIfAbsent(viewObj.getLong("id"),
						k -> new HashMap<>(64));
				orgStructureMap.put(orgObj.getLong("id"), structureObj);
			}
		}
		// 2、更新下级结构
		updateSubStructure(orgViewPropertyChangedMap, viewOrgStructureMap);
		// Logs the org ids that changeDataProvider now holds changes for, including the
		// descendants recorded by generateSubStructureEntry.
		logger.info("【组织保存操作】更新组织的下级：" + this.changeDataProvider.getData().keySet());
	}

	/**
	 * 更新视图删除后的上级部门的路径
	 *
	 */
	private void updateAfterViewDeleted() {
		Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewDeletedMap = (Map<Long, Map<Long, Map<String, OrgChangeData>>>) changedDataMap
				.get(VIEW_CHANGED);
		logger.info("【组织保存操作】执行下级组织往原祖父节点移动：" + orgViewDeletedMap.keySet());
		if (CollectionUtils.isEmpty(orgViewDeletedMap)) {
			return;
		}

		int count = orgViewDeletedMap.size();
		// 1、删除视图时，获取映射关系和上级组织ID
		Map<Long, Map<Long, List<Long>>> viewParentOrgMap = new HashMap<>(count);
		Map<Long, Map<Long, Long>> viewOrgParentMap = new HashMap<>(count);
		Set<Long> parentIds = new HashSet<>(count);
		// Drops entries for orgs that are not saved here and fills the three output maps, so the
		// map can become empty and must be checked again.
		filterDeletedView(orgViewDeletedMap, viewParentOrgMap, viewOrgParentMap, parentIds);
		if (CollectionUtils.isEmpty(orgViewDeletedMap)) {
			return;
		}

		// 2、获取删除视图时涉及的原祖父节点的结构
		Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap = new HashMap<>(count);
		// Loads the structure rows of the recorded parents, only for views that appear in
		// viewOrgParentMap.
		getParentStructureOfDeleted(viewOrgParentMap, parentIds, viewOrgStructureMap);
		if (viewOrgStructureMap.isEmpty()) {
			return;
		}

		// 3、获取删除视图时涉及的组织现有的上级结构
		Map<Long, Map<Long, DynamicObject>> viewOrgParentStructureMap = new HashMap<>(viewOrgStructureMap.size());
		// 计算下级结构需要更新的组织的祖父节点
		for (Map.Entry<Long, Map<Long, List<Long>>> viewEntry : viewParentOrgMap.entrySet()) {
			Long viewId = viewEntry.getKey();
			Map<Long, DynamicObject> dbOrgStructureMap = viewOrgStructureMap.get(viewId);
			Map<Long, Long> dbOrgParentMap = viewOrgParentMap.get(viewId);
			// A view with no surviving parent row, or with no parent recorded for it, has nothing
			// to re-attach.
			if (dbOrgStructureMap == null || dbOrgParentMap == null) {
				continue;
			}
			// Every child that pointed at the same parent id gets the same resolved ancestor row,
			// because the lookup is done once per parent key.
			for (Map.Entry<Long, List<Long>> parentEntry : viewEntry.getValue().entrySet()) {
				// 计算上下级的组织结构
				DynamicObject parentStructureObj = getParentStructureObj(parentEntry.getKey(), dbOrgStructureMap,
						dbOrgParentMap);
				if (parentStructureObj == null) {
					continue;
				}
				Map<Long, DynamicObject> orgStructureMap = viewOrgParentStructureMap.computeIfAbsent(viewId,
						k -> new HashMap<>(64));
				for (Long orgIdKey : parentEntry.getValue()) {
					orgStructureMap.put(orgIdKey, parentStructureObj);
				}
			}
		}

		// 4、移动下级结构
		updateSubStructure(orgViewDeletedMap, viewOrgParentStructureMap);
	}

	/**
	 * 获取删除视图时涉及的原祖父节点的结构
	 *
	 * @param viewOrgParentMap
	 *            根据删除视图查询的组织父节点关系
	 * @param parentIds
	 *            原组织上级的组织父节点ID集合
	 * @param viewOrgStructureMap
	 *            删除视图时，组织的现有上级结构
	 */
	private void getParentStructureOfDeleted(Map<Long, Map<Long, Long>> viewOrgParentMap, Set<Long> parentIds,
			Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap) {
		// 获取父节点的结构数据
		QFilter idFilter = new QFilter("id", "in", parentIds);
		QFilter[] filters = { idFilter };
		// getOrderOrgObject is the same loader generateSubStructureEntry uses; each org's
		// structure collection is then scanned for the views under change.
		DynamicObject[] orgObjArr = OrgOperationUtils.getOrderOrgObject(filters);
		if (orgObjArr == null || orgObjArr.length == 0) {
			return;
		}
		for (DynamicObject orgObj : orgObjArr) {
			long id = orgObj.getLong("id"); // 父节点ID
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
			for (DynamicObject structureObj : structureCol) {
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				if (viewObj == null) {
					continue;
				}
				long viewId = viewObj.getLong("id");
				// Only views taken from the deleted-view data are kept, so parent rows in
				// unrelated views are ignored.
				if (viewOrgParentMap.containsKey(viewId)) {
					viewOrgStructureMap.computeIfAbsent(viewId, v -> new HashMap<>(parentIds.size()))
							.put(id, structureObj);
				}
			}
		}
	}

	/**
	 * 获取组织的现有的上级结构，子组织的父节点有可能在本次变更也被删除，需要递归去找真实的上级
	 *
	 * @param orgId
	 *            原父节点ID
	 * @param orgStructureMap
	 *            删除视图时，组织的现有上级结构
	 * @param orgParentMap
	 *            删除视图时，组织的原上级结构
	 * @return 上级结构对象，找不到时为null
	 */
	private DynamicObject getParentStructureObj(Long orgId, Map<Long, DynamicObject> orgStructureMap,
			Map<Long, Long> orgParentMap) {
		// Walks up through orgParentMap until it finds an id that has a loaded row. For example,
		// child C points at B, B's own row in this view was also removed and B points at A, so C
		// resolves to A's row. The walk stops with null on a missing id or on 0, which marks the
		// root.
		DynamicObject parentStructureObj = orgStructureMap.get(orgId);
		if (parentStructureObj == null) {
			Long grandParentId = orgParentMap.get(orgId);
			if (grandParentId == null || grandParentId == 0) {
				return null;
			}
			return getParentStructureObj(grandParentId, orgStructureMap, orgParentMap);
		}
		return parentStructureObj;
	}

	/**
	 * 删除视图时，获取上级组织与视图、组织关系的映射，用于获取父节点结构，以及最后更新父节点的变更数据
	 *
	 * @param orgViewPropertyChangedMap
	 *            结构变更数据
	 * @param viewParentOrgMap
	 *            视图和父节点的的映射关系
	 * @param viewOrgParentMap
	 *            视图和组织与父节点的映射关系
	 *
	 * @param parentIds
	 *            父节点ID集合
	 */
	private void filterDeletedView(Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap,
			Map<Long, Map<Long, List<Long>>> viewParentOrgMap, Map<Long, Map<Long, Long>> viewOrgParentMap,
			Set<Long> parentIds) {
		// An explicit iterator is used because entries are removed from the caller's map while
		// walking it, and the later steps see that pruned map.
		Iterator<Entry<Long, Map<Long, Map<String, OrgChangeData>>>> iterator = orgViewPropertyChangedMap.entrySet()
				.iterator();
		while (iterator.hasNext()) {
			Entry<Long, Map<Long, Map<String, OrgChangeData>>> orgEntry = iterator.next();
			Long id = orgEntry.getKey();
			if (!this.orgOpContext.getDataEntityMap().containsKey(id)) {
				iterator.remove();
				continue;
			}
			for (Entry<Long, Map<String, OrgChangeData>> viewEntry : orgEntry.getValue().entrySet()) {
				Long viewId = viewEntry.getKey();
				// The per-view map is created even when the view has no viewparent change, so
				// viewParentOrgMap can hold empty maps; the loop in updateAfterViewDeleted then
				// does nothing for them.
				Map<Long, List<Long>> parentOrgMap = viewParentOrgMap.computeIfAbsent(viewId,
						k -> new HashMap<>(orgEntry.getValue().size()));
				Map<String, OrgChangeData> propertyMap = viewEntry.getValue();
				OrgChangeData parentChange = propertyMap.get("viewparent");
				if (parentChange == null) {
					continue;
				}
				// The parent id is taken from the new value of the viewparent change and must be a
				// Long for the cast to hold.
				Long parentId = (Long) parentChange.getNewValue();
				parentOrgMap.computeIfAbsent(parentId, k -> new ArrayList<>()).add(id);
				viewOrgParentMap.computeIfAbsent(viewId, v -> new HashMap<>(orgEntry.getValue().size())).put(id,
						parentId);
				// A parent of 0 stays in both mappings but is not queried; getParentStructureObj
				// later returns null for it, so those children are skipped.
				if (parentId == 0) {
					continue;
				}
				// 父节点可能有多个根节点，集中处理
				parentIds.add(parentId);
			}
		}
	}

	/**
	 * 更新下级结构
	 *
	 * @param orgViewPropertyChangedMap
	 *            更新的数据
	 * @param viewOrgStructureMap
	 *            组织的下级的结构
	 */
	private void updateSubStructure(Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap,
			Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap) {
		// With no parent rows there is nothing to attach descendants to, so no query or save is
		// made.
		if (viewOrgStructureMap.isEmpty()) {
			return;
		}
		logger.info("【组织保存操作】执行下级组织更新：" + viewOrgStructureMap.keySet());

		List<DynamicObject> updateObjList = new ArrayList<>();
		// 循环视图更新组织
		String longNumberSep = this.orgOpContext.getConfigProvider().getOrgSeparation().getLongNumberSep();
		for (Entry<Long, Map<Long, DynamicObject>> viewEntry : viewOrgStructureMap.entrySet()) {
			// 1、视图下的所有根组织的结构集合
			Long viewId = viewEntry.getKey();
			// Only the orgs that appear as keys here act as roots whose subtrees are rebuilt.
			Map<Long, DynamicObject> topOrgPropertyMap = new HashMap<>(viewEntry.getValue());

			// 2、结构路径的排序处理，保证父节点优先于子节点处理
			TreeSet<String> longNumberSet = new TreeSet<>();
			for (Entry<Long, DynamicObject> structureEntry : topOrgPropertyMap.entrySet()) {
				DynamicObject structureObj = structureEntry.getValue();
				Long id = structureEntry.getKey();
				Map<String, OrgChangeData> changedPropertyMap = getChangedPropertyMap(viewId,
						orgViewPropertyChangedMap.get(id));
				// Orgs with no change data for this view, or for view 0, are not roots.
				if (changedPropertyMap == null) {
					continue;
				}
				// 如果组织在变更前是叶子节点，则跳过
				OrgChangeData leafChangeData = changedPropertyMap.get("isleaf");
				// An org that was a leaf before the change had no descendants carrying its old
				// path, so querying for them is skipped.
				if (leafChangeData != null && (Boolean) leafChangeData.getOldValue()) {
					continue;
				}
				// The old long number is collected because descendants in the database still start
				// with it. The TreeSet orders each prefix before its extensions, e.g. 01, 01!02,
				// 02.
				longNumberSet.add(getOriginalLongNumber(changedPropertyMap, structureObj));
			}

			// 3、更新根组织的下级结构
			String parentLongNumber = null;
			for (String longNumber : longNumberSet) {
				// 父节点已处理过则跳过
				if (parentLongNumber != null && longNumber.startsWith(parentLongNumber + longNumberSep)) {
					// With separator !, the set 01, 01!02, 02 processes 01 and 02 only. The query
					// for 01 already covers 01!02's subtree; only the most recently processed root
					// is compared.
					continue;
				}
				parentLongNumber = longNumber;
				// 处理下级结构
				generateSubStructureEntry(viewId, longNumber, viewOrgStructureMap.get(viewId), updateObjList);
			}
		}
		// 4、执行更新操作
		save(updateObjList);
	}

	/**
	 * 获取变更数据map
	 *
	 * @param viewId
	 *            视图ID
	 * @param changedViewPropertyMap
	 *            视图与变更属性的映射关系
	 * @return Map<String, OrgChangeData> 变更数据map
	 */
	private Map<String, OrgChangeData> getChangedPropertyMap(long viewId,
			Map<Long, Map<String, OrgChangeData>> changedViewPropertyMap) {
		// A null result means the org has no change for this view, and the caller then skips it.
		if (changedViewPropertyMap == null) {
			return null;
		}
		Map<String, OrgChangeData> propertyMap = changedViewPropertyMap.get(viewId);
		if (propertyMap == null) {
			// Falls back to the entry under view 0, which holds changes that apply in every view.
			propertyMap = changedViewPropertyMap.get(0L);
		}
		return propertyMap;
	}

	/**
	 * 获取原结构路径
	 *
	 * @param changedPropertyMap
	 *            变更属性内容
	 * @param structureObj
	 *            结构对象
	 * @return String 组织原路径
	 */
	private String getOriginalLongNumber(Map<String, OrgChangeData> changedPropertyMap, DynamicObject structureObj) {
		// 保存时只能对当前组织进行操作，能同时取到变更后的路径和编码
		String longNumber = structureObj.getString("longnumber");
		// Rebuilds the path the org had before this save. An old longnumber value is used as is.
		// For a number change alone, the last !-segment is swapped for the old number, so 01!02!B2
		// with the number changed from B1 becomes 01!02!B1. Without either change, the current
		// path is returned.
		OrgChangeData changedLongNumber = changedPropertyMap.get("longnumber");
		if (changedLongNumber == null) {
			OrgChangeData number = changedPropertyMap.get("number");
			// 单变更编码时用旧的编码拼接
			if (number != null) {
				if (longNumber != null && longNumber.indexOf("!") >= 0) {
					longNumber = StringUtils.substringBeforeLast(longNumber, "!") + "!"
							+ number.getOldValue();
				} else {
					// A path without ! is a root path and is made of the old number alone.
					longNumber = String.valueOf(number.getOldValue());
				}
			}
		} else {
			// 单变更路径
			longNumber = (String) changedLongNumber.getOldValue();
		}
		return longNumber;
	}

	/**
	 * 生成变更长编码下组织的结构
	 *
	 * @param viewId
	 *            视图ID
	 * @param longNumber
	 *            组织长编码
	 * @param orgStructureMap
	 *            所有组织以及对应的父组织的结构对象map
	 * @param updateObjList
	 *            更新对象列表
	 */
	private void generateSubStructureEntry(long viewId, String longNumber, Map<Long, DynamicObject> orgStructureMap,
			List<DynamicObject> updateObjList) {
		// 1、加载组织的数据
		QFilter viewFilter = new QFilter("structure.view", "=", viewId);
		// The % after the ! separator matches descendants only, not the org itself, at any depth
		// within this view.
		QFilter longNumberFilter = QFilter.like("structure.longnumber", longNumber + "!" + "%");
		QFilter[] filters = { viewFilter, longNumberFilter };
		DynamicObject[] orgObjArr = OrgOperationUtils.getOrderOrgObject(filters);
		// With no descendants there is nothing to regenerate or record.
		if (orgObjArr == null || orgObjArr.length == 0) {
			return;
		}

		// 2、变更路径的排序处理，保证父节点优先于子节点处理
		TreeMap<String, Map<String, DynamicObject>> longNumberObjectTreeMap = new TreeMap<>();
		for (DynamicObject loadedObj : orgObjArr) {
			// 下级组织在多个视图中更新时沿用同一对象，以免后保存的副本还原前一视图的结构
			DynamicObject orgObj = updateObjList.stream().filter(obj -> obj.getLong("id") == loadedObj.getLong("id"))
					.findFirst().orElse(loadedObj);
			// An org not yet queued is added now, so later views modify and save the same
			// instance.
			if (orgObj == loadedObj) {
				updateObjList.add(orgObj);
			}
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
			for (DynamicObject structureObj : structureCol) {
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				// Only the row of the view being rebuilt is touched; the same org's rows in other
				// views stay as loaded.
				if (viewObj == null || viewObj.getLong("id") != viewId) {
					continue;
				}
				Map<String, DynamicObject> objectMap = new HashMap<>(2);
				objectMap.put("org", orgObj);
				objectMap.put("structure", structureObj);
				// Keyed by the current long number, so each parent sorts before its children and
				// is regenerated before them.
				longNumberObjectTreeMap.put(structureObj.getString("longnumber"), objectMap);
			}
		}

		// 3、更新根组织的下级结构
		for (Entry<String, Map<String, DynamicObject>> entry : longNumberObjectTreeMap.entrySet()) {
			Map<String, DynamicObject> objMap = entry.getValue();
			DynamicObject orgObj = objMap.get("org");
			long id = orgObj.getLong("id");
			DynamicObject structureObj = objMap.get("structure");
			// The parent and long number are read before and after generateStructureEntry, so the
			// changes it makes to this row can be recorded.
			DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
			long oldParentId = 0L;
			if (parentObj != null) {
				oldParentId = parentObj.getLong("id");
			}
			String oldLongNumber = structureObj.getString("longnumber");
			// 递归更新所有的下级
			OrgOperationUtils.generateStructureEntry(orgObj, structureObj, orgStructureMap, null);
			parentObj = structureObj.getDynamicObject("viewparent");
			long newParentId = 0L;
			if (parentObj != null) {
				newParentId = parentObj.getLong("id");
			}
			String newLongNumber = structureObj.getString("longnumber");
			// 记录组织上级和编码的变更
			this.changeDataProvider.putStructureChangeData(id, viewId, "viewparent", oldParentId, newParentId);
			// Both changes are recorded even when the values did not change.
			this.changeDataProvider.putStructureChangeData(id, viewId, "longnumber", oldLongNumber, newLongNumber);
		}
	}

	/**
	 * 对发生了叶子节点变化的上级节点的“是否叶子节点”进行更新
	 *
	 */
	private void updateStructureLeaf() {
		// Holds, per view id, the org ids whose leaf state may have changed; getTopParentNode adds
		// to this same map and returns it.
		Map<Long, Set<Long>> viewOrgMap = (Map<Long, Set<Long>>) changedDataMap.get(LEAF_CHANGED);
		// 1、找到所有最上级的已发生变化的叶子节点的父部门
		Set<Long> changedViewIds = new HashSet<>(64);
		Set<Long> changedParentIds = new HashSet<>(64);
		// Adds the parents of the sorted orgs and the candidate nodes found in the walk, then the
		// loop below drops views whose set stayed empty.
		Map<Long, Set<Long>> updatedLeafViewOrgMap = getTopParentNode(viewOrgMap);
		// 移除掉没有子节点的父部门
		Iterator<Map.Entry<Long, Set<Long>>> iterator = updatedLeafViewOrgMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Entry<Long, Set<Long>> leafEntry = iterator.next();
			Set<Long> orgIds = leafEntry.getValue();
			if (orgIds.isEmpty()) {
				iterator.remove();
				continue;
			}
			// The view and org ids are merged into flat sets for the queries, so any view/org pair
			// from the two sets is loaded and checked.
			changedViewIds.add(leafEntry.getKey());
			changedParentIds.addAll(orgIds);
		}
		// 2、设置叶子节点属性
		updateStructureLeaf(updatedLeafViewOrgMap, changedViewIds, changedParentIds);
	}

	/**
	 * 获取所有视图组织树中发生了变化的叶子节点的上级节点
	 *
	 * @param viewOrgMap
	 *            视图下发生了变化的叶子节点（包括新增、修改和禁用）
	 */
	@SuppressWarnings("unchecked")
	private Map<Long, Set<Long>> getTopParentNode(Map<Long, Set<Long>> viewOrgMap) {
		Map<Long, Map<Object, Map<String, Object>>> viewSortedOrgMap = this.orgOpContext.getViewSortedOrgMap();

		for (Map.Entry<Long, Map<Object, Map<String, Object>>> viewEntry : viewSortedOrgMap.entrySet()) {
			Long viewId = viewEntry.getKey();
			// Adds a set for every view in the sorted map, even views with no leaf change, which
			// is why empty sets are removed later.
			Set<Long> updatedLeafOrgIds = viewOrgMap.computeIfAbsent(viewId, v -> new HashSet<>(64));
			// 组织被禁用或启用后，会造成同级父节点的叶子节点标志发生变化
			Map<Object, Map<String, Object>> sortedOrgMap = viewEntry.getValue();
			for (Map.Entry<Object, Map<String, Object>> orgEntry : sortedOrgMap.entrySet()) {
				Map<String, Object> orgMap = orgEntry.getValue();
				// The sorted map entries must carry a non-null parentId; 0 marks a root and adds
				// no parent.
				long parentId = (long) orgMap.get("parentId");
				if (parentId != 0) {
					// 可能会造成一个父节点重复被添加，但是集合会去重，不影响正确性
					updatedLeafOrgIds.add(parentId);
				}
				// 找到更新后的叶子节点
				getUpdatedLeafOrg(orgMap, updatedLeafOrgIds);
			}
		}
		return viewOrgMap;
	}

	/**
	 * 获取变更后的叶子节点
	 *
	 * @param orgMap
	 *            待处理的组织的结构树
	 * @param updatedLeafOrgIds
	 *            叶子节点
	 */
	@SuppressWarnings("unchecked")
	private void getUpdatedLeafOrg(Map<String, Object> orgMap, Set<Long> updatedLeafOrgIds) {
		DynamicObject structureObj = (DynamicObject) orgMap.get("structure");
		// A node already flagged as a leaf is not walked, so its subtree adds no candidates.
		if (structureObj.getBoolean("isleaf")) {
			// 叶子节点直接跳过
			return;
		}

		Map<Object, Map<String, Object>> childrenMap = (Map<Object, Map<String, Object>>) orgMap.get("children");
		// A non-leaf node without children in the tree may have become a leaf, so it becomes a
		// candidate.
		if (CollectionUtils.isEmpty(childrenMap)) {
			// 没有子节点，添加可能变更的叶子节点
			updatedLeafOrgIds.add((Long) orgMap.get("id"));
			return;
		}
		boolean hasChild = false;
		// 递归处理子节点
		for (Map.Entry<Object, Map<String, Object>> subOrgEntry : childrenMap.entrySet()) {
			Map<String, Object> subOrgMap = subOrgEntry.getValue();
			getUpdatedLeafOrg(subOrgMap, updatedLeafOrgIds);
			// 判断子节点是否为本次保存的组织
			if (!hasChild && this.orgOpContext.getDataEntityMap().containsKey(subOrgMap.get("id"))) {
				hasChild = true;
			}
		}
		// The candidate set only narrows the checks; the actual leaf state is read from the
		// database in updateStructureLeaf.
		if (hasChild) {
			// 存在子节点，移除自身
			updatedLeafOrgIds.remove(orgMap.get("id"));
		} else {
			// 没有子节点，添加自身进行比对
			updatedLeafOrgIds.add((Long) orgMap.get("id"));
		}
	}

	/**
	 * 设置叶子节点标志，与数据库中的叶子节点标志不一致时更新
	 *
	 * @param updatedLeafViewOrgMap
	 *            视图和下级变化的叶子节点的上级部门映射关系
	 * @param changedParentIds
	 *            父节点ID列表
	 * @param changedViewIds
	 *            父节点的视图ID列表
	 */
	private void updateStructureLeaf(Map<Long, Set<Long>> updatedLeafViewOrgMap, Set<Long> changedViewIds,
			Set<Long> changedParentIds) {
		logger.info("【组织保存操作】更新上级组织叶子节点标志：" + updatedLeafViewOrgMap);
		// An empty map means no view kept a candidate, so no query is run.
		if (updatedLeafViewOrgMap.isEmpty()) {
			return;
		}

		// 1、加载上级组织数据
		Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap = getUpdatedLeafOrgDynamicObject(changedViewIds,
				changedParentIds);
		// Candidates without a stored structure row cannot be flagged.
		if (viewOrgStructureMap.isEmpty()) {
			return;
		}

		// 2、加载需要变更为非叶子的上级组织以及下级部门及其其他子节点的上级部门ID
		Map<Long, Set<Long>> viewOrgMap = getUpdatedLeafSubOrgDynamicObject(changedViewIds, changedParentIds);

		// The structure rows themselves are saved, not the org objects.
		List<DynamicObject> updateObjList = new ArrayList<>(viewOrgStructureMap.size());
		// 3、替换实际的变更属性数据和更新上级结构对象
		for (Map.Entry<Long, Map<Long, DynamicObject>> viewEntry : viewOrgStructureMap.entrySet()) {
			Long viewId = viewEntry.getKey();
			Set<Long> notLeafOrgIds = viewOrgMap.get(viewId);
			Map<Long, DynamicObject> orgStructureMap = viewEntry.getValue();
			for (Map.Entry<Long, DynamicObject> orgEntry : orgStructureMap.entrySet()) {
				Long orgId = orgEntry.getKey();
				DynamicObject structureObj = orgEntry.getValue();
				boolean dbIsLeaf = structureObj.getBoolean("isleaf");
				// An org is a leaf exactly when no structure row in that view names it as parent.
				// For example, org 7 stored with isleaf true becomes false if any row in its view
				// has parent 7.
				boolean isLeaf = (notLeafOrgIds == null || !notLeafOrgIds.contains(orgId));
				// Only rows whose stored flag differs are saved and recorded, so a repeated run
				// changes nothing.
				if (dbIsLeaf != isLeaf) {
					OrgOperationUtils.setStructureLeaf(structureObj, isLeaf);
					updateObjList.add(structureObj);
					// 设置叶子节点变更数据
					putStructureLeafChangeData(orgId, viewId, dbIsLeaf, isLeaf);
				}
			}
		}

		// 4、执行更新操作
		save(updateObjList);
	}

	/**
	 * 设置叶子节点变更属性
	 *
	 * @param id
	 *            组织ID
	 * @param viewId
	 *            视图ID
	 * @param dbIsLeaf
	 *            是否原有叶子节点标志
	 * @param currentIsLeaf
	 *            是否最新叶子节点标志
	 */
	private void putStructureLeafChangeData(long id, long viewId, Boolean dbIsLeaf, Boolean currentIsLeaf) {
		OrgChangeData leafChangeData = this.changeDataProvider.getStructureProperty(id, viewId, "isleaf");
		// An "isleaf" change that was already recorded earlier in this save keeps its original old
		// value; its new value becomes the flag saved here.
		if (leafChangeData != null) {
			// Keeps the value that was in force before this save, so the recorded change spans the
			// whole operation.
			dbIsLeaf = (Boolean) leafChangeData.getOldValue();
		}
		leafChangeData = new OrgChangeData(dbIsLeaf, currentIsLeaf);
		this.changeDataProvider.putStructureChangeData(id, viewId, "isleaf", leafChangeData);
	}

	/**
	 * 获取变更后的上级组织结构对象（包括树形上级）
	 *
	 * @param changedViewIds
	 *            视图ID列表
	 * @param changedParentIds
	 *            父节点ID列表
	 */
	private Map<Long, Map<Long, DynamicObject>> getUpdatedLeafOrgDynamicObject(Set<Long> changedViewIds,
			Set<Long> changedParentIds) {
		QFilter viewFilter = new QFilter("view", "in", changedViewIds);
		QFilter idFilter = new QFilter("org", "in", changedParentIds);
		QFilter[] filters = { viewFilter, idFilter };
		// Loads only the fields needed to read and set the flag. isbizunit and isstatsum are
		// included alongside isleaf, and OrgOperationUtils.setStructureLeaf may read them.
		String selectFields = "id,view,org,isleaf,isbizunit,isstatsum";
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure",
				selectFields, filters);
		Map<Long, Map<Long, DynamicObject>> viewOrgStructureMap = new HashMap<>(structureObjMap.size());
		for (Entry<Object, DynamicObject> entry : structureObjMap.entrySet()) {
			DynamicObject structureObj = entry.getValue();
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			DynamicObject orgObj = structureObj.getDynamicObject("org");
			// Rows missing a view or org cannot be keyed, so they are skipped.
			if (viewObj == null || orgObj == null) {
				continue;
			}
			Map<Long, DynamicObject> orgStructureMap = viewOrgStructureMap.computeIfAbsent(viewObj.getLong("id"),
					v -> new HashMap<>(structureObjMap.size()));
			orgStructureMap.put(orgObj.getLong("id"), structureObj);
		}
		return viewOrgStructureMap;
	}

	/**
	 * 获取变更后的组织树叶子节点上级组织的下级部门
	 *
	 * @param changedViewIds
	 *            视图ID列表
	 * @param changedParentIds
	 *            父节点ID列表
	 * @return Map<Long, Set < Long>> 组织树叶子节点上级组织和其下级部门的映射关系
	 */
	private Map<Long, Set<Long>> getUpdatedLeafSubOrgDynamicObject(Set<Long> changedViewIds,
			Set<Long> changedParentIds) {
		QFilter viewFilter = new QFilter("view", "in", changedViewIds);
		// Selects the structure rows whose parent is a candidate; each row found proves that the
		// parent has at least one child in that view.
		QFilter idFilter = new QFilter("parent", "in", changedParentIds);
		QFilter[] filters = { viewFilter, idFilter };
		String selectFields = "view,parent";
		Map<Long, Set<Long>> viewOrgMap = new HashMap<>(changedViewIds.size());
		// The DataSet is closed by try-with-resources once every row has been read.
		try (DataSet dataSet = QueryServiceHelper.queryDataSet(
				"OrgSaveOpPropertyChangeService.getUpdatedLeafSubOrgDynamicObject", "bos_org_structure", selectFields,
				filters, "")) {
			for (final Row row : dataSet) {
				Set<Long> orgIds = viewOrgMap.computeIfAbsent(row.getLong("view"),
						v -> new HashSet<>(changedParentIds.size()));
				orgIds.add(row.getLong("parent"));
			}
		}
		// Maps each view to the set of candidate ids that still have children there;
		// updateStructureLeaf treats ids missing from this set as leaves.
		return viewOrgMap;
	}

	/**
	 * 更新下级组织的云之家上级组织id
	 *
	 */
	private void updateYzjOrgId() {
		// Maps an org id to the value its direct children should hold in yzjparentorgid.
		Map<Long, String> orgYzjorgIdMap = (Map<Long, String>) changedDataMap.get(YZJ_CHANGED);
		logger.info("【组织保存操作】更新云之家组织ID：" + orgYzjorgIdMap);
		if (orgYzjorgIdMap.isEmpty()) {
			return;
		}
		// 更新组织满足的标准：视图是行政组织视图，组织的上级组织包含操作组织，不考虑多根节点的情况
		QFilter viewFilter = new QFilter("view", "=", 1L);
		QFilter idFilter = new QFilter("parent", "in", orgYzjorgIdMap.keySet());
		QFilter[] filters = { viewFilter, idFilter };
		String selectFields = "id,parent,yzjparentorgid";
		DynamicObject[] structureObjArr = BusinessDataServiceHelper.load("bos_org_structure", selectFields,
				filters);
		if (structureObjArr == null || structureObjArr.length == 0) {
			return;
		}
		// 直接赋值
		for (DynamicObject structureObj : structureObjArr) {
			DynamicObject parentObj = structureObj.getDynamicObject("parent");
			if (parentObj != null) {
				// The value is looked up by the parent's primary key, so each child takes its
				// parent's value.
				structureObj.set("yzjparentorgid", orgYzjorgIdMap.get(parentObj.getPkValue()));
			}
		}
		// Saved directly without the OperateOption used by save.
		SaveServiceHelper.save(structureObjArr);
	}

	/**
	 * 执行变更的更新
	 *
	 * @param dynamicObjectList
	 *            更新组织结构集合
	 * @return boolean 更新执行结果
	 */
	@SuppressWarnings("unchecked")
	private boolean save(List<DynamicObject> dynamicObjectList) {
		// An empty list returns false before any save is attempted.
		if (dynamicObjectList.isEmpty()) {
			return false;
		}
		OperateOption operateOption = OperateOption.create();
		// Sets the orm_removeDataCache variable to false for these saves.
		operateOption.setVariableValue("orm_removeDataCache", "false");
		// A one-element array is used so the lambda can add to the total across batches.
		int[] count = new int[] { 0 };
		// BaseBatchHandler splits the list into batches, and each batch is saved by its own call
		// with the same option.
		BaseBatchHandler.handle(dynamicObjectList, batchList -> {
			Object[] updatedObjArr = SaveServiceHelper
					.save(batchList.toArray(new DynamicObject[batchList.size()]), operateOption);
			count[0] += (updatedObjArr == null ? 0 : updatedObjArr.length);
		});
		logger.info("【组织保存操作】执行变更属性的更新保存：" + count[0]);
		// True only if at least one object came back from the save calls.
		return count[0] > 0;
	}

	/**
	 * 更新组织时区信息
	 */
	private void updateTimeZone() {
		// Maps an org id to the id of its new time zone.
		Map<Long, Long> timezoneIdMap = (Map<Long, Long>) changedDataMap.get(TIMEZONE_CHANGED);
		if (CollectionUtils.isEmpty(timezoneIdMap)) {
			return;
		}
		Map<Object, DynamicObject> timeZoneObjMap = BusinessDataServiceHelper
				.loadFromCache(timezoneIdMap.values().toArray(new Object[0]), "inte_timezone");
		Map<Long, DynamicObject> orgTimezoneObjMap = new HashMap<>(timezoneIdMap.size());
		for (Entry<Long, Long> entry : timezoneIdMap.entrySet()) {
			orgTimezoneObjMap.put(entry.getKey(), timeZoneObjMap.get(entry.getValue()));
		}
		// Passes org id -> time zone object to InteServiceHelper, which stores the association.
		InteServiceHelper.saveOrgTimezone(orgTimezoneObjMap);
	}
}
