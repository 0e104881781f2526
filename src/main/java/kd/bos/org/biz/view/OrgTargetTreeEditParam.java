/*
 * Carries the state of one edit on the target tree. It holds the source tree, the target node to
 * add under, id-to-node maps of both trees, the nodes to add and the ids to delete. The maps and
 * lists are created empty and final, so callers fill them through the getters instead of replacing
 * them.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.entity.tree.TreeNode;

/**
 * 目标树编辑参数
 */
public class OrgTargetTreeEditParam {
	/**
	 * 原树
	 */
	private OrgSourceTreeView srcTreeView;

	/**
	 * 要添加到此树节点下
	 */
	private String parentId;

	/**
	 * 原树全部树节点
	 */
	private final Map<String, TreeNode> allSourceNodes = new HashMap<>();

	/**
	 * 目标树全部树节点
	 */
	private final Map<String, TreeNode> allTargetNodes = new HashMap<>();

	/**
	 * 要添加的树节点
	 */
	private final List<TreeNode> addNodes = new ArrayList<>();

	/**
	 * 要删除的树节点id
	 */
	private final List<String> deleteNodeIds = new ArrayList<>();

	public void setSrcTreeView(OrgSourceTreeView srcTreeView) {
		this.srcTreeView = srcTreeView;
	}

	public String getParentId() {
		return parentId;
	}

	public void setParentId(String parentId) {
		this.parentId = parentId;
	}

	public Map<String, TreeNode> getAllSourceNodes() {
		return allSourceNodes;
	}

	public Map<String, TreeNode> getAllTargetNodes() {
		return allTargetNodes;
	}

	public List<TreeNode> getAddNodes() {
		return addNodes;
	}

	public List<String> getDeleteNodeIds() {
		return deleteNodeIds;
	}
}
