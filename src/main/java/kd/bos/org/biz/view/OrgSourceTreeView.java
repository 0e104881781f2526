/*
 * Lazily loaded org tree over one view scheme, backing a TreeView control. The root node, with
 * every loaded descendant, is kept as JSON in the page cache. The checked node ids are kept under
 * a second key, and the control's key picks which pair of keys is used. The constructor restores
 * the root from the cache on each request. initTree loads the root and its first level,
 * addChildren loads one level on expand, and selectNodes first loads the saved ancestor paths of
 * nodes that are not yet on the tree. Saved-structure reads query bos_org_structure for this view,
 * ordered by long number.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织树（延迟加载）：树根节点及勾选节点保存在页面缓存中
 */
public class OrgSourceTreeView {

	/**
	 * 视图方案id
	 */
	private final long viewId;

	/**
	 * 树控件
	 */
	protected TreeView treeView;

	/**
	 * 树根节点（缓存），null 表示空树
	 */
	protected TreeNode rootNode;

	/**
	 * Wraps the form's page cache, where the tree state is held between requests.
	 */
	private final OrgTreeViewCache cache;

	/**
	 * Key for the JSON of the root node and all loaded descendants. It is rewritten whenever nodes
	 * are loaded.
	 */
	private final String rootNodeCacheKey;

	/**
	 * Key for the checked node ids, kept in the order they were checked.
	 */
	private final String checkedCacheKey;

	/**
	 * If isInitTree is true the cached root is not read, because initTree will replace it.
	 * Otherwise rootNode stays null when nothing was cached.
	 */
	public OrgSourceTreeView(long viewId, TreeView treeView, boolean isInitTree) {
		this.viewId = viewId;
		this.treeView = treeView;
		this.cache = new OrgTreeViewCache(treeView.getView().getPageCache());

		// The left (reference) tree and the right (schema) tree keep their state under separate keys.
		if (OrgViewSchemaBaseFormPlugin.AP_BIZ_UNIT_TREE.equals(treeView.getKey())) {
			this.rootNodeCacheKey = OrgViewSchemaBaseFormPlugin.CACHE_ORG_UNIT_TREE_ROOTNODE;
			this.checkedCacheKey = OrgViewSchemaBaseFormPlugin.CACHE_ORG_UNIT_TREE_ROOTNODE_CHECKED;
		} else {
			this.rootNodeCacheKey = OrgViewSchemaBaseFormPlugin.CACHE_ORG_VIEW_TREE_ROOTNODE;
			this.checkedCacheKey = OrgViewSchemaBaseFormPlugin.CACHE_ORG_VIEW_TREE_ROOTNODE_CHECKED;
		}

		if (!isInitTree) {
			String rootNodeJson = this.cache.get(this.rootNodeCacheKey);
			if (StringUtils.isNotBlank(rootNodeJson)) {
				this.rootNode = SerializationUtils.fromJsonString(rootNodeJson, TreeNode.class);
			}
		}
	}

	/**
	 * 初始化树：根节点及其下级
	 */
	public void initTree() {
		// Clearing the control first stops a re-init from adding a second root beside the old one.
		treeView.deleteAllNodes();

		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(getOrgTreeParam());
		if (root != null) {
			// The root may come back with children already filled. Only a root with no children
			// triggers a query for its first level.
			if (root.getChildren() == null || root.getChildren().isEmpty()) {
				List<TreeNode> children = queryChildren(root.getId());
				if (children == null || children.isEmpty()) {
					// With no children found, the root is marked a leaf so the control shows no
					// expander.
					setTreeNodeLeaf(root);
				} else {
					root.setChildren(children);
				}
			}
			// The root is opened only when it has children, so its first level shows at once.
			if (root.getChildren() != null) {
				root.setIsOpened(true);
			}
			treeView.addNode(root);
		}

		// A null root is cached as well. Checked ids are cleared because they belonged to the
		// previous tree.
		rootNode = root;
		updateRootNodeCache();
		updateSelectedNodeCache(null);
	}

	/**
	 * 查询组织树的参数
	 */
	protected OrgTreeParam getOrgTreeParam() {
		// Every child query and the root query start from this param, so the view id is always
		// set. Subclasses can override it to add more conditions.
		OrgTreeParam orgTreeParam = new OrgTreeParam();
		orgTreeParam.setOrgViewId(viewId);
		return orgTreeParam;
	}

	/**
	 * 是否显示停用的组织（页面字段 isshowdisablednode）
	 */
	public boolean isIncludeDisabled() {
		IDataModel model = treeView.getView().getModel();
		// Forms whose data entity lacks the isshowdisablednode field are treated as not showing
		// disabled orgs, and the field is never read.
		if (model.getDataEntity().getDynamicObjectType().getProperty("isshowdisablednode") == null) {
			return false;
		}
		return Boolean.TRUE.equals(model.getValue("isshowdisablednode"));
	}

	public TreeNode getRootNode() {
		return rootNode;
	}

	/**
	 * 勾选的节点id（按勾选顺序）
	 */
	public List<String> getSelectedNodes() {
		String selectedJson = cache.get(checkedCacheKey);
		List<String> selectedNodes = new ArrayList<>();
		if (StringUtils.isNotBlank(selectedJson)) {
			// The JSON list may hold numbers or strings. Each id is turned into a string, so
			// contains and remove by node id match.
			List<?> ids = SerializationUtils.fromJsonString(selectedJson, List.class);
			for (Object id : ids) {
				selectedNodes.add(String.valueOf(id));
			}
		}
		return selectedNodes;
	}

	/**
	 * 更新勾选节点缓存，null 清空
	 */
	public void updateSelectedNodeCache(List<String> selectedNodes) {
		// An empty list removes the key rather than storing [], so getSelectedNodes returns an
		// empty list either way.
		if (selectedNodes == null || selectedNodes.isEmpty()) {
			cache.remove(checkedCacheKey);
		} else {
			cache.put(checkedCacheKey, selectedNodes);
		}
	}

	/**
	 * 更新树根节点缓存，null 删除
	 */
	public void updateRootNodeCache() {
		cache.put(rootNodeCacheKey, rootNode);
	}

	/**
	 * 取消全部勾选
	 */
	public void unSelectAll() {
		List<String> selectedNodes = getSelectedNodes();
		// The ids are read before the cache is cleared, so the control can still be told which
		// nodes to uncheck.
		updateSelectedNodeCache(null);
		if (!selectedNodes.isEmpty()) {
			treeView.uncheckNodes(selectedNodes);
		}
	}

	/**
	 * 勾选节点：未加载的节点先加载其上级路径；不在树上的节点不勾选
	 *
	 * @param nodeIds 节点id
	 * @param checkChildren 是否同时勾选已加载的下级
	 */
	public void selectNodes(List<String> nodeIds, boolean checkChildren) {
		// Without a root there is no tree to check against, so nothing is cached or checked.
		if (nodeIds == null || nodeIds.isEmpty() || rootNode == null) {
			return;
		}
		// Saved ancestor paths are loaded first, so nodes that were never expanded can be found by
		// getNode below.
		loadNodePaths(nodeIds);

		List<String> selectedNodes = getSelectedNodes();
		List<TreeNode> checkNodes = new ArrayList<>(nodeIds.size());
		for (String nodeId : nodeIds) {
			// Ids still not on the tree are skipped without error. These are ids outside this
			// view, or ids whose path could not be loaded.
			TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
			if (node == null) {
				continue;
			}
			addSelectedNode(selectedNodes, checkNodes, node, checkChildren);
		}
		// The cache is written before the control is told. Ids stay in check order with no
		// duplicates.
		updateSelectedNodeCache(selectedNodes);
		if (!checkNodes.isEmpty()) {
			treeView.checkNodes(checkNodes);
		}
	}

	/**
	 * 缓存勾选的节点
	 *
	 * @param nodeId 节点id
	 * @param checkChildren 是否同时勾选已加载的下级
	 */
	public void cacheSelectNodes(String nodeId, boolean checkChildren) {
		cacheSelectNodes(Collections.singletonList(nodeId), checkChildren);
	}

	/**
	 * 缓存勾选的节点
	 *
	 * @param nodeIds 节点id
	 * @param checkChildren 是否同时勾选已加载的下级（并在控件上勾选）
	 */
	public void cacheSelectNodes(List<String> nodeIds, boolean checkChildren) {
		if (nodeIds == null || nodeIds.isEmpty()) {
			return;
		}
		List<String> selectedNodes = getSelectedNodes();
		List<TreeNode> checkChildNodes = new ArrayList<>();
		for (String nodeId : nodeIds) {
			// Unlike selectNodes, ids are cached even when the node is not loaded on the tree.
			// Repeats are not added.
			if (!selectedNodes.contains(nodeId)) {
				selectedNodes.add(nodeId);
			}
			if (!checkChildren || rootNode == null) {
				continue;
			}
			TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
			if (node == null || node.getChildren() == null) {
				continue;
			}
			// The node itself is only cached, not sent to checkNodes. Its loaded children and
			// their loaded descendants are both cached and checked.
			for (TreeNode child : node.getChildren()) {
				addSelectedNode(selectedNodes, checkChildNodes, child, true);
			}
		}
		updateSelectedNodeCache(selectedNodes);
		if (!checkChildNodes.isEmpty()) {
			treeView.checkNodes(checkChildNodes);
		}
	}

	/**
	 * 取消勾选节点
	 *
	 * @param nodeId 节点id
	 * @param uncheckChildren 是否同时取消已加载的下级
	 */
	public void unSelectNode(String nodeId, boolean uncheckChildren) {
		List<String> selectedNodes = getSelectedNodes();
		// Only the first occurrence is removed. The adds in this class check contains first, so
		// one removal is enough.
		selectedNodes.remove(nodeId);
		if (uncheckChildren && rootNode != null) {
			TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
			if (node != null) {
				List<String> childIds = new ArrayList<>();
				// Ids gathered under the node by OrgTreeUtils.getAllNodeId are removed from the
				// cache and unchecked in the control together.
				OrgTreeUtils.getAllNodeId(node, false, childIds);
				if (!childIds.isEmpty()) {
					selectedNodes.removeAll(childIds);
					treeView.uncheckNodes(childIds);
				}
			}
		}
		updateSelectedNodeCache(selectedNodes);
	}

	/**
	 * 查询下级节点
	 *
	 * @param parentId 上级节点id
	 */
	public List<TreeNode> queryChildren(String parentId) {
		OrgTreeParam orgTreeParam = getOrgTreeParam();
		// parentId must be a numeric string. A non-numeric id throws NumberFormatException.
		orgTreeParam.setId(Long.parseLong(parentId));
		return OrgUnitServiceHelper.getTreeChildren(orgTreeParam);
	}

	/**
	 * 展开节点：加载下级到树控件和缓存；下级已在缓存中（如新添加的节点）时不再查询
	 *
	 * @param nodeId 节点id
	 * @param isCheckChildren 节点已勾选时，是否勾选下级
	 */
	public void addChildren(String nodeId, boolean isCheckChildren) {
		if (rootNode == null) {
			return;
		}
		TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
		if (node == null) {
			return;
		}

		// An empty child list counts as unloaded, the same as null, so a node with zero cached
		// children is queried again.
		List<TreeNode> children = node.getChildren();
		if (children == null || children.isEmpty()) {
			children = queryChildren(nodeId);
			node.setChildren(children);
		}
		// When the query also finds nothing, the node becomes a leaf and the cache is saved, so
		// the next expand does not query again.
		if (children == null || children.isEmpty()) {
			setTreeNodeLeaf(node);
			updateRootNodeCache();
			return;
		}
		node.setIsOpened(true);

		List<TreeNode> viewNodes = new ArrayList<>(children.size());
		List<String> childIds = new ArrayList<>(children.size());
		// The control gets childless shallow copies, so it receives exactly one level. The cached
		// tree keeps the full nodes.
		for (TreeNode child : children) {
			viewNodes.add(shallowCloneTreeNode(child));
			childIds.add(child.getId());
		}
		treeView.addNodes(viewNodes);
		// The cache is saved after the control is updated, so the next request sees the expanded
		// node and its children.
		updateRootNodeCache();

		// Children are checked only when asked and only if the expanded node is itself checked.
		// Passing true also checks their loaded descendants.
		if (isCheckChildren && getSelectedNodes().contains(nodeId)) {
			selectNodes(childIds, true);
		}
	}

	/**
	 * 获取树的全部节点
	 *
	 * @param allNodesMap 节点id -> 节点
	 * @param root 树根节点，可为 null
	 */
	public void getAllNodesMap(Map<String, TreeNode> allNodesMap, TreeNode root) {
		if (root == null) {
			return;
		}
		// The map passed in is filled in place, in preorder. A repeated id overwrites the earlier
		// entry.
		allNodesMap.put(root.getId(), root);
		List<TreeNode> children = root.getChildren();
		if (children == null) {
			return;
		}
		for (TreeNode child : children) {
			getAllNodesMap(allNodesMap, child);
		}
	}

	/**
	 * 复制节点（不含下级）；有下级的节点复制后仍为非叶子节点
	 */
	public TreeNode shallowCloneTreeNode(TreeNode node) {
		TreeNode cloneNode = new TreeNode(node.getParentid(), node.getId(), node.getText());
		cloneNode.setLongNumber(node.getLongNumber());
		cloneNode.setData(node.getData());
		cloneNode.setDisabled(node.isDisabled());
		boolean hasChildren = node.getChildren() != null && !node.getChildren().isEmpty();
		// Example: leaf=true with two children clones as leaf=false. Leaf=true with null or empty
		// children stays true.
		cloneNode.setLeaf(node.isLeaf() && !hasChildren);
		cloneNode.setChildren(null);
		return cloneNode;
	}

	/**
	 * 没有下级的节点设置为叶子节点
	 *
	 * @return true 已设置为叶子节点
	 */
	public boolean setTreeNodeLeaf(TreeNode node) {
		if (node.getChildren() == null || node.getChildren().isEmpty()) {
			// An empty child list is normalized to null together with the leaf flag.
			node.setChildren(null);
			node.setLeaf(true);
			return true;
		}
		return false;
	}

	/**
	 * 已保存的视图组织：组织id -> 上级组织id
	 */
	public LinkedHashMap<String, String> getAllInitialNodes() {
		LinkedHashMap<String, String> initialNodes = new LinkedHashMap<>();
		for (DynamicObject structureObj : queryViewStructure()) {
			// Root rows have parent 0, stored as "0", which is where loadNodePaths stops walking
			// up. An org that appears twice keeps its first position but takes the later row's
			// parent.
			initialNodes.put(Long.toString(structureObj.getLong("org")), Long.toString(structureObj.getLong("parent")));
		}
		return initialNodes;
	}

	/**
	 * 已保存的视图根组织id，没有时为 null
	 */
	public String getInitRootNodeId() {
		for (DynamicObject structureObj : queryViewStructure()) {
			// Rows come in long-number order, so if several rows have parent 0, the first of them
			// is returned.
			if (structureObj.getLong("parent") == 0L) {
				return Long.toString(structureObj.getLong("org"));
			}
		}
		return null;
	}

	/**
	 * 当前树的全部节点；未展开节点的下级取已保存的视图组织
	 */
	public List<TreeNode> getAllNodes() {
		List<TreeNode> allNodes = new ArrayList<>();
		if (rootNode == null) {
			return allNodes;
		}

		Map<String, TreeNode> treeNodeMap = new LinkedHashMap<>();
		// Loaded nodes come first, in preorder from the root.
		getAllNodesMap(treeNodeMap, rootNode);
		allNodes.addAll(treeNodeMap.values());

		List<TreeNode> unloadedNodes = new ArrayList<>();
		// Non-leaf nodes with no loaded children still have saved descendants, which are filled in
		// from the database below.
		for (TreeNode node : treeNodeMap.values()) {
			if (isUnloaded(node)) {
				unloadedNodes.add(node);
			}
		}
		if (unloadedNodes.isEmpty()) {
			return allNodes;
		}

		// Groups saved rows by parent id. Within each group the rows keep their long-number order.
		Map<String, List<DynamicObject>> dbChildrenMap = new HashMap<>();
		for (DynamicObject structureObj : queryViewStructure()) {
			String parentId = Long.toString(structureObj.getLong("parent"));
			List<DynamicObject> dbChildren = dbChildrenMap.get(parentId);
			if (dbChildren == null) {
				dbChildren = new ArrayList<>();
				dbChildrenMap.put(parentId, dbChildren);
			}
			dbChildren.add(structureObj);
		}

		// Nodes already on the tree keep their place there; saved descendants are added only once.
		Set<String> addedIds = new HashSet<>(treeNodeMap.keySet());
		for (TreeNode node : unloadedNodes) {
			// Saved descendants are appended as bare nodes holding only parent id, org id, an
			// empty text and a disabled flag.
			addSavedDescendants(node.getId(), dbChildrenMap, addedIds, allNodes);
		}
		return allNodes;
	}

	/**
	 * 已保存的视图组织：组织id -> {parent: 上级组织id（根为"0"）, enable, isfreeze}，上级在前
	 *
	 * @param isDeleteAll 是否移除全部组织；两种情况都返回全部组织，由调用方按停用、封存筛选
	 */
	public LinkedHashMap<String, Map<String, Object>> getAllOrgs(boolean isDeleteAll) {
		LinkedHashMap<String, Map<String, Object>> allOrgs = new LinkedHashMap<>();
		for (DynamicObject structureObj : queryViewStructure()) {
			Map<String, Object> orgInfo = new HashMap<>(4);
			orgInfo.put("parent", Long.toString(structureObj.getLong("parent")));
			orgInfo.put("enable", structureObj.getBoolean("enable"));
			orgInfo.put("isfreeze", structureObj.getBoolean("isfreeze"));
			// Root rows have parent 0 and are stored as "0".
			allOrgs.put(Long.toString(structureObj.getLong("org")), orgInfo);
		}
		return allOrgs;
	}

	private void addSelectedNode(List<String> selectedNodes, List<TreeNode> checkNodes, TreeNode node,
			boolean withChildren) {
		// The id is cached once, but the node is added to checkNodes each time it is reached.
		if (!selectedNodes.contains(node.getId())) {
			selectedNodes.add(node.getId());
		}
		checkNodes.add(node);
		// Recursion follows only loaded children, so unloaded descendants are neither cached nor
		// checked.
		if (!withChildren || node.getChildren() == null) {
			return;
		}
		for (TreeNode child : node.getChildren()) {
			addSelectedNode(selectedNodes, checkNodes, child, true);
		}
	}

	/**
	 * 加载不在树上的节点的上级路径
	 */
	private void loadNodePaths(List<String> nodeIds) {
		// The saved structure is queried lazily, at most once per call, and only if some id is
		// missing from the tree.
		Map<String, String> parentMap = null;
		for (String nodeId : nodeIds) {
			if (OrgTreeUtils.getNode(rootNode, nodeId) != null) {
				continue;
			}
			if (parentMap == null) {
				parentMap = getAllInitialNodes();
			}

			// Walks up the saved structure to the nearest ancestor that is already on the tree.
			List<String> path = new ArrayList<>();
			String ancestorId = parentMap.get(nodeId);
			// The walk stops at a root ("0"), at an id with no saved row (null), at an id already
			// in the path, or at the first ancestor found on the tree. Example: saved chain 5 -> 4
			// -> 3 -> 1 with only 1 loaded gives path [4, 3] and ancestorId 1.
			while (ancestorId != null && !"0".equals(ancestorId) && !path.contains(ancestorId)
					&& OrgTreeUtils.getNode(rootNode, ancestorId) == null) {
				path.add(ancestorId);
				ancestorId = parentMap.get(ancestorId);
			}
			// No loaded ancestor was reached, so this node cannot be placed and is skipped.
			if (ancestorId == null || OrgTreeUtils.getNode(rootNode, ancestorId) == null) {
				continue;
			}

			// Loading runs top down: the loaded ancestor first, then the path in reverse, so each
			// level contains the next id. In the example it loads 1, then 3, then 4, which puts 5
			// on the tree.
			loadChildren(ancestorId);
			for (int i = path.size() - 1; i >= 0; i--) {
				loadChildren(path.get(i));
			}
		}
	}

	private void loadChildren(String nodeId) {
		TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
		// Leaves and nodes that are already loaded are left alone, so ids sharing an ancestor
		// query it only once.
		if (node != null && isUnloaded(node)) {
			addChildren(nodeId, false);
		}
	}

	/**
	 * 非叶子节点，下级尚未加载
	 */
	private boolean isUnloaded(TreeNode node) {
		return !node.isLeaf() && (node.getChildren() == null || node.getChildren().isEmpty());
	}

	private void addSavedDescendants(String parentId, Map<String, List<DynamicObject>> dbChildrenMap,
			Set<String> addedIds, List<TreeNode> allNodes) {
		List<DynamicObject> dbChildren = dbChildrenMap.get(parentId);
		if (dbChildren == null) {
			return;
		}
		for (DynamicObject structureObj : dbChildren) {
			String orgId = Long.toString(structureObj.getLong("org"));
			// Set.add returns false for ids already on the tree or added before. Such an id is
			// skipped along with its saved subtree, which keeps the walk finite.
			if (!addedIds.add(orgId)) {
				continue;
			}
			TreeNode node = new TreeNode(parentId, orgId, "");
			// A node is disabled when it is not enabled or is frozen. For example, an org that is
			// enabled but frozen is disabled.
			node.setDisabled(!structureObj.getBoolean("enable") || structureObj.getBoolean("isfreeze"));
			allNodes.add(node);
			addSavedDescendants(orgId, dbChildrenMap, addedIds, allNodes);
		}
	}

	/**
	 * 已保存的视图组织，上级在前
	 */
	private DynamicObjectCollection queryViewStructure() {
		QFilter viewFilter = new QFilter("view", "=", viewId);
		// org.enable is aliased as enable so callers read it with getBoolean("enable"). Rows are
		// ordered by longnumber.
		return QueryServiceHelper.query("bos_org_structure", "org,parent,org.enable enable,isfreeze",
				new QFilter[] { viewFilter }, "longnumber");
	}
}
