/*
 * Copies nodes chosen in a source organization tree into this target tree beneath a chosen drop
 * node, and deletes nodes from it. The in-memory TreeNode model, the TreeView control and the
 * cached root and selection are kept in step. An add runs in a fixed order. First the source and
 * target nodes are collected by id into an OrgTargetTreeEditParam. Then the code plans which nodes
 * to add and which existing ones to delete, either rebuilding the selection's hierarchy or placing
 * each node flat under the drop node. It deletes, then adds, then refreshes the root cache;
 * deletion comes first because a node whose place changed is both deleted and re-added under the
 * same id.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.orm.util.CollectionUtils;

public class OrgTargetTreeView extends OrgSourceTreeView {

	public OrgTargetTreeView(long viewId, TreeView treeView, boolean isInitTree) {
		super(viewId, treeView, isInitTree);
	}

	/**
	 * 添加树节点
	 * 
	 * @param srcTreeView
	 *            原树
	 * @param parentId
	 *            要添加到此树节点下
	 * @param addByLevel
	 *            true:按树层级添加；false:按顺序添加
	 */
	public void addNodes(OrgSourceTreeView srcTreeView, String parentId, boolean addByLevel) {
		if (srcTreeView == null) {
			return;
		}

		// Works on a copy so the removals below leave the source tree's list as it was; the drop
		// node itself is removed because a node cannot be added under itself.
		List<String> srcSelectedNodes = new ArrayList<>(srcTreeView.getSelectedNodes());
		srcSelectedNodes.remove(parentId);// 不添加到节点id
		if (CollectionUtils.isEmpty(srcSelectedNodes)) {
			return;
		}

		OrgTargetTreeEditParam editParam = new OrgTargetTreeEditParam();
		editParam.setSrcTreeView(srcTreeView);
		editParam.setParentId(parentId);
		getAllNodesMap(editParam.getAllSourceNodes(), srcTreeView.getRootNode());// 获取原树全部树节点
		getAllNodesMap(editParam.getAllTargetNodes(), rootNode);// 获取目标树全部节点

		// Ancestors of the drop node are dropped too, since adding them beneath it would nest a
		// node inside its own descendant; e.g. drop node C on path A>B>C with selection [A, D]
		// leaves [D].
		removeAddedParentNode(editParam, srcSelectedNodes);
		if (CollectionUtils.isEmpty(srcSelectedNodes)) {
			return;
		}

		if (addByLevel) {
			findNodesToAddByLevel(editParam, srcSelectedNodes);
		} else {
			findNodesToAdd(editParam, srcSelectedNodes);
		}

		// Both steps always run; the root cache is refreshed only when either one changed
		// something.
		boolean deleted = deleteExistsNodeBeforeAdd(editParam);
		boolean added = addNodes(editParam);
		if (deleted || added) {
			updateRootNodeCache();
		}
	}

	private void removeAddedParentNode(OrgTargetTreeEditParam editParam, List<String> srcSelectedNodes) {
		List<String> parentNodeIds = new ArrayList<>(srcSelectedNodes.size());
		Map<String, TreeNode> allTargetNodes = editParam.getAllTargetNodes();

		// 获取节点id以及全部父节点
		findAllParentNodeIds(allTargetNodes, editParam.getParentId(), parentNodeIds);
		srcSelectedNodes.removeAll(parentNodeIds);
	}

	/**
	 * Walks up by parent id starting from parentId itself until an id is missing from the target
	 * map, so the list holds the drop node first and then its ancestors up to the root.
	 */
	private void findAllParentNodeIds(Map<String, TreeNode> allTargetNodes, String parentId,
			List<String> parentNodeIds) {
		TreeNode treeNode = allTargetNodes.get(parentId);
		if (treeNode == null) {
			return;
		}

		parentNodeIds.add(treeNode.getId());
		findAllParentNodeIds(allTargetNodes, treeNode.getParentid(), parentNodeIds);
	}

	/**
	 * 按层次结构添加树节点
	 * 
	 * @param editParam
	 * @param srcSelectedNodes
	 *            要添加的节点id（多选）
	 */
	public void findNodesToAddByLevel(OrgTargetTreeEditParam editParam, List<String> srcSelectedNodes) {
		Map<String, TreeNode> selectedNodeMap = new HashMap<>(srcSelectedNodes.size());
		// Selection order matters: a node is nested under a selected parent only if that parent
		// came earlier in the list, otherwise it goes through skip-level handling.
		for (String nodeId : srcSelectedNodes) {
			TreeNode srcNode = editParam.getAllSourceNodes().get(nodeId);
			if (srcNode == null) {
				continue;
			}
			// Each clone starts as a childless leaf and gains children only as later selected
			// nodes attach to it.
			TreeNode targetNode = shallowCloneTreeNode(srcNode);
			targetNode.setLeaf(true);
			targetNode.setChildren(null);

			TreeNode parentNode = selectedNodeMap.get(targetNode.getParentid());
			if (parentNode == null) {
				acceptSkipLevelNode(editParam, targetNode);// 可能隔级选中
			} else {
				parentNode.addChild(targetNode);
			}
			selectedNodeMap.put(targetNode.getId(), targetNode);
		}

		// For each top-level planned node, the ids already in its subtree are collected first so
		// acceptChildren does not list them again; nodes it finds are appended after the loop so
		// the list being iterated is not changed.
		List<TreeNode> addChildren = new ArrayList<>();
		for (TreeNode node : editParam.getAddNodes()) {
			List<String> nodeIds = new ArrayList<>();
			OrgTreeUtils.getAllNodeId(node, true, nodeIds);
			acceptChildren(editParam, selectedNodeMap, node, nodeIds, addChildren);
		}
		editParam.getAddNodes().addAll(addChildren);
	}

	/**
	 * 处理上级跳级
	 * 
	 * @param editParam
	 * @param targetNode
	 *            新添加的节点
	 */
	private void acceptSkipLevelNode(OrgTargetTreeEditParam editParam, TreeNode targetNode) {
		List<TreeNode> addNodeList = editParam.getAddNodes();
		boolean isAddDirectOrg = true;

		// A node whose source parent is the drop node goes straight under it; if the target
		// already has it, the old copy is also marked for deletion so it is replaced.
		if (editParam.getParentId().equals(targetNode.getParentid())) {// 父节点是要添加到目标树
			// 同一个父节点下相同的节点
			TreeNode existsTargetNode = editParam.getAllTargetNodes().get(targetNode.getId());
			if (existsTargetNode != null) {
				editParam.getDeleteNodeIds().add(targetNode.getId());
			}
		} else if (StringUtils.isNotBlank(targetNode.getLongNumber())) {
			// 跳级，查找符合条件的父节点
			for (int i = addNodeList.size() - 1; i >= 0; i--) {
				TreeNode node = addNodeList.get(i);
				String parentLongNumberPre = node.getLongNumber() + "!";
				if (targetNode.getLongNumber().startsWith(parentLongNumberPre)) {
					targetNode.setParentid(node.getId());
					node.addChild(targetNode);

					isAddDirectOrg = false;
					break;
				}
			}
		}

		// With no planned ancestor found, or no long number, the node goes directly under the drop
		// node with its parent id rewritten to match.
		if (isAddDirectOrg) {
			targetNode.setParentid(editParam.getParentId());
			addNodeList.add(targetNode);
		}
	}

	/**
	 * @param editParam
	 * @param selectedNodeMap
	 *            结构合并后的树
	 * @param node
	 *            目标树 & 结构合并后的树
	 * @param nodeIds
	 *            新添加节点id
	 */
	private void acceptChildren(OrgTargetTreeEditParam editParam, Map<String, TreeNode> selectedNodeMap, TreeNode node,
			List<String> nodeIds, List<TreeNode> addChildren) {
		if (node == null) {
			return;
		}

		boolean addNew = false;// 若目标树已有该节点且层次结构已变更（如跳层选中），添加新节点
		TreeNode targetNode = editParam.getAllTargetNodes().get(node.getId());
		List<TreeNode> targetChildren = null;
		if (targetNode == null) {
			addNew = true;
		} else {
			targetChildren = targetNode.getChildren();
			TreeNode srcNode = selectedNodeMap.get(node.getId());

			// 节点层次结构已变更
			if (srcNode != null && isNodeChanged(srcNode.getParentid(), srcNode, targetNode, false)) {
				editParam.getDeleteNodeIds().add(node.getId());
				addNew = true;
			}
		}
		// Nodes already inside the subtree being walked travel with it and are not listed again.
		if (addNew && !nodeIds.contains(node.getId())) {
			addChildren.add(node);
		}
		// Unselected children already in the target tree are re-attached under the new node with
		// their leaf state, unless they are being deleted or are already in this subtree; selected
		// ones go where the selection puts them.
		if (targetChildren != null) {// 目标树下已有其他节点先添加到树
			for (int i = 0; i < targetChildren.size(); i++) {
				TreeNode targetChild = targetChildren.get(i);
				if (!editParam.getDeleteNodeIds().contains(targetChild.getId())
						&& !nodeIds.contains(targetChild.getId())
						&& !selectedNodeMap.containsKey(targetChild.getId())) {
					TreeNode child = shallowCloneTreeNode(targetChild);
					node.addChild(child);
				}
			}
		}

		// The walk also descends into the clones just attached, so the target's existing subtree
		// is copied level by level beneath the planned node.
		List<TreeNode> children = node.getChildren();// 新添加节点已有子节点（展开的子节点）
		if (children != null) {
			for (int i = 0; i < children.size(); i++) {
				TreeNode child = children.get(i);
				acceptChildren(editParam, selectedNodeMap, child, nodeIds, addChildren);
			}
		}
	}

	/**
	 * 查找要添加到目标树的节点，未处理跳级
	 * 
	 * @param editParam
	 * @param srcSelectedNodes
	 *            要添加的节点id（多选）
	 */
	private void findNodesToAdd(OrgTargetTreeEditParam editParam, List<String> srcSelectedNodes) {
		String parentId = editParam.getParentId();
		for (String nodeId : srcSelectedNodes) {
			TreeNode srcNode = editParam.getAllSourceNodes().get(nodeId);
			if (srcNode == null) {
				continue;
			}

			// The existing target node is edited in place: its children that are also selected are
			// removed so they do not stay under it when added again, and its leaf flag is
			// recomputed.
			TreeNode targetNode = editParam.getAllTargetNodes().get(nodeId);
			if (targetNode != null) {// 目标树已有该节点，调整该节点层次
				List<TreeNode> targetNodeChildren = targetNode.getChildren();
				if (targetNodeChildren != null) {
					Iterator<TreeNode> iterator = targetNodeChildren.iterator();
					while (iterator.hasNext()) {
						TreeNode child = iterator.next();
						if (srcSelectedNodes.contains(child.getId())) {// 要添加的子节点从目标树中移除
							iterator.remove();
						}
					}

					setTreeNodeLeaf(targetNode);
				}
			}

			// An unchanged node keeps its place; a changed one is deleted and re-added directly under
			// the drop target, with the children it still has in the target tree (a new one as a leaf).
			if (!isNodeChanged(editParam.getParentId(), srcNode, targetNode, true)) {// 节点层次结构不变
				continue;
			}
			// 层次结构变化
			TreeNode existsNode = targetNode;
			targetNode = shallowCloneTreeNode(srcNode);
			targetNode.setParentid(parentId);
			// A new node starts as a leaf; an existing one keeps its leaf state and remaining
			// children, e.g. one with two unselected children is re-added with both.
			targetNode.setLeaf(existsNode == null || existsNode.isLeaf());
			targetNode.setChildren(existsNode == null ? null : existsNode.getChildren());
			editParam.getAddNodes().add(targetNode);
			editParam.getDeleteNodeIds().add(nodeId);
		}
	}

	/**
	 * Yes if absent from the target or under another parent, otherwise decided by children: both
	 * childless gives unchanged; 3 source children against 2 gives changed only with
	 * checkChildrenSize. The size check runs only when both lists exist, since the earlier clauses
	 * catch a null.
	 */
	private boolean isNodeChanged(String parentId, TreeNode srcNode, TreeNode targetNode, boolean checkChildrenSize) {
		if (targetNode == null) {
			return true;
		}
		if (!parentId.equals(targetNode.getParentid())) {
			return true;
		}
		if (srcNode.getChildren() == null && targetNode.getChildren() == null) {
			return false;
		}
		boolean isChildrenChanged = (srcNode.getChildren() == null && targetNode.getChildren() != null)
				|| (srcNode.getChildren() != null && targetNode.getChildren() == null)
				|| (checkChildrenSize && srcNode.getChildren().size() != targetNode.getChildren().size());
		return isChildrenChanged;
	}

	/**
	 * Returns true whenever any deletion was planned, even if no id was found in the model.
	 */
	private boolean deleteExistsNodeBeforeAdd(OrgTargetTreeEditParam editParam) {
		List<String> deleteNodeIds = editParam.getDeleteNodeIds();
		if (CollectionUtils.isEmpty(deleteNodeIds)) {
			return false;
		}

		// The working copy is consumed by deleteChildNode, while the original list is still needed
		// for the tree control and the selection cache; afterwards the copy holds only ids no longer
		// found in the tree.
		List<String> deleteCacheIds = new ArrayList<>(deleteNodeIds);
		List<TreeNode> updateLeafNodes = new ArrayList<>(deleteNodeIds.size());
		deleteChildNode(rootNode, deleteCacheIds, updateLeafNodes);
		treeView.deleteNodes(deleteNodeIds);

		// Only the drop node is offered for re-checking after the update.
		List<String> originalSelectNodeIds = new ArrayList<>(1);// 节点勾选记录
		originalSelectNodeIds.add(editParam.getParentId());
		updateNodes(originalSelectNodeIds, updateLeafNodes);// 更新相关节点

		// 更新选中节点缓存
		List<String> selectedNodes = getSelectedNodes();
		// Deleted ids leave the selection cache, and ids re-added afterwards are not put back
		// here.
		selectedNodes.removeAll(deleteNodeIds);
		updateSelectedNodeCache(selectedNodes);
		return true;
	}

	/**
	 * Pushes the changed nodes to the control, then re-checks the listed ids found among them.
	 */
	public void updateNodes(List<String> originalSelectNodeIds, List<TreeNode> updateNodes) {
		treeView.updateNodes(updateNodes);
		reselectUpdateNode(originalSelectNodeIds, updateNodes);
	}

	/**
	 * 还原原来的勾选节点记录
	 */
	private void reselectUpdateNode(List<String> nodeIds, List<TreeNode> updateNodes) {
		if (CollectionUtils.isEmpty(nodeIds) || CollectionUtils.isEmpty(updateNodes)) {
			return;
		}
		List<TreeNode> targetParentNodes = new ArrayList<>(nodeIds.size());

		List<String> targetNodeIds = new ArrayList<>(nodeIds);
		// 可能有新节点被选中；这里不考虑
		List<String> selectedNodes = getSelectedNodes();
		// An id is re-checked only if it is both among the updated nodes and in the selection
		// cache; e.g. drop node P turned into a leaf while selected is checked again, an
		// unselected P is left alone.
		for (Iterator<String> iterator = targetNodeIds.iterator(); iterator.hasNext();) {
			String nodeId = iterator.next();
			for (TreeNode node : updateNodes) {
				if (nodeId.equals(node.getId()) && selectedNodes.contains(nodeId)) {
					targetParentNodes.add(node);
					break;
				}
			}
		}

		treeView.checkNodes(targetParentNodes);
	}

	/**
	 * 删除树节点下的所有子节点，递归删除
	 * 
	 * @param node
	 *            设置为叶子节点
	 * @param updateLeafNodes
	 *            节点子节点全删除后，更新该叶子节点
	 */
	private void deleteChildNode(TreeNode node, List<String> deleteNodeIds, List<TreeNode> updateLeafNodes) {
		if (node == null || node.getChildren() == null || CollectionUtils.isEmpty(deleteNodeIds)) {
			return;
		}

		Iterator<TreeNode> iterator = node.getChildren().iterator();
		while (iterator.hasNext()) {
			TreeNode child = iterator.next();
			// A matched child goes with its whole subtree, so its descendants are not searched;
			// unmatched children are searched recursively.
			if (deleteNodeIds.contains(child.getId())) {
				iterator.remove();
				// Taking the id off the list makes each id delete at most once and lets the search
				// stop once the list is empty.
				deleteNodeIds.remove(child.getId());

				setTreeNodeLeaf(node);// 子节点全被删除，设置叶子节点
				// A parent is queued for a view update only when its children list has become
				// null.
				if (node.getChildren() == null) {
					updateLeafNodes.add(node);
				}

				if (deleteNodeIds.isEmpty()) {
					break;
				}
			} else {
				deleteChildNode(child, deleteNodeIds, updateLeafNodes);
			}
		}
	}

	private boolean addNodes(OrgTargetTreeEditParam editParam) {
		List<TreeNode> addNodes = editParam.getAddNodes();
		if (CollectionUtils.isEmpty(addNodes)) {
			return false;
		}

		Map<String, TreeNode> allTargetNodes = editParam.getAllTargetNodes();
		List<TreeNode> addNewNodes = new ArrayList<>(addNodes.size());
		// list size判断不准确，因为addNodes可能父子关系合并了。后面可以优化下
		Map<String, TreeNode> existsChildren = new HashMap<>(addNodes.size());// 已勾选，未展开的子节点
		for (TreeNode treeNode : addNodes) {
			addNewNodes.add(shallowCloneTreeNode(treeNode));// 合并父子关系，此处clone为了清除子节点，保证addToViewNodes=existsChildren+addNodes；修改父节点子节点关系会相应修改原父节点子节点

			// Nodes whose parent is not in the target tree are still sent to the control but not
			// linked into the model here; nested planned nodes already hang under their planned
			// parent.
			TreeNode parentNode = allTargetNodes.get(treeNode.getParentid());
			if (parentNode == null) {
				continue;
			}

			// For a parent not yet opened, its existing children are collected so they are sent to
			// the control along with the new nodes.
			if (!parentNode.getIsOpened() && parentNode.getChildren() != null) {// 未展开父节点子节点处理
				for (TreeNode child : parentNode.getChildren()) {
					existsChildren.put(child.getId(), child);
				}
			}
			parentNode.addChild(treeNode);// 原treeNode添加到目标树 & 修改属性不会改动addNewNodes
		}

		List<TreeNode> addToViewNodes;// 避免重复添加节点，维护节点间关系
		if (existsChildren.isEmpty()) {
			addToViewNodes = addNewNodes;
		} else {
			addToViewNodes = new ArrayList<>(addNodes.size() + existsChildren.size());
			// Ids being added are dropped from the collected children so no node is sent twice;
			// existing children are sent first.
			for (TreeNode treeNode : addNewNodes) {
				existsChildren.remove(treeNode.getId());
			}

			addToViewNodes.addAll(existsChildren.values());
			addToViewNodes.addAll(addNewNodes);
		}
		treeView.addNodes(addToViewNodes);// 树控件新增节点

		// An empty target tree takes the first planned node as its root, and nothing is expanded.
		if (rootNode == null) {
			rootNode = addNodes.get(0);
		} else {
			treeView.expand(editParam.getParentId());// 展开添加到的父节点

			// 展开的父节点设置为不再更新
			TreeNode expandParentNode = allTargetNodes.get(editParam.getParentId());
			if (expandParentNode != null) {
				expandParentNode.setExpend(true);
				expandParentNode.setIsOpened(true);
			}
		}
		return true;
	}

	/**
	 * Deleting the root clears the whole tree and sends only the root id to the control, ignoring
	 * the rest of the list.
	 */
	public void deleteNodes(List<String> selectedNodes) {
		if (CollectionUtils.isEmpty(selectedNodes)) {
			return;
		}
		int count = selectedNodes.size();

		List<String> nodeIds = new ArrayList<>(count);
		List<TreeNode> updateLeafNodes = new ArrayList<>(count);

		for (String nodeId : selectedNodes) {
			if (nodeId.equals(rootNode.getId())) {
				rootNode = null;
				nodeIds = new ArrayList<>(1);
				nodeIds.add(nodeId);
				break;
			}

			nodeIds.add(nodeId);
			// An id not found in the model is still sent to the control.
			TreeNode node = OrgTreeUtils.getNode(rootNode, nodeId);
			if (node == null) {
				continue;
			}

			TreeNode parentNode = OrgTreeUtils.getNode(rootNode, node.getParentid());
			if (parentNode == null) {
				// Without a found parent, removal is tried on the root's direct children.
				rootNode.deleteChildNode(nodeId);
			} else {
				parentNode.deleteChildNode(nodeId);
				// The parent is queued for an update only when setTreeNodeLeaf returns true.
				if (setTreeNodeLeaf(parentNode)) {
					updateLeafNodes.add(parentNode);
				}
			}
		}
		updateRootNodeCache();// 更新组织树
		updateSelectedNodeCache(null);

		treeView.deleteNodes(nodeIds);
		treeView.updateNodes(updateLeafNodes);
	}

	@Override
	protected OrgTreeParam getOrgTreeParam() {
		OrgTreeParam orgTreeParam = super.getOrgTreeParam();
		// One flag governs both disabled and frozen organizations, so both are included or both
		// left out.
		boolean includeDisabled = isIncludeDisabled();
		orgTreeParam.setIncludeDisable(includeDisabled);
		orgTreeParam.setIncludeFreeze(includeDisabled);
		return orgTreeParam;
	}
}
