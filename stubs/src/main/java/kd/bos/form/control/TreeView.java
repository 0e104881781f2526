// Stand-in for the kd.bos host platform: a tree control (its nodes, focus, checked nodes, listeners).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.TreeNodeCheckListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.mvc.base.BaseView;

public class TreeView extends Control {
    private final List<TreeNode> nodes = new ArrayList<>();
    private final TreeState treeState = new TreeState();
    private final List<TreeNodeClickListener> treeNodeClickListeners = new ArrayList<>();
    private final List<TreeNodeQueryListener> treeNodeQueryListeners = new ArrayList<>();
    private final List<TreeNodeCheckListener> treeNodeCheckListeners = new ArrayList<>();

    public void addTreeNodeClickListener(TreeNodeClickListener listener) {
        treeNodeClickListeners.add(listener);
    }

    public List<TreeNodeClickListener> getTreeNodeClickListeners() {
        return treeNodeClickListeners;
    }

    public void addTreeNodeQueryListener(TreeNodeQueryListener listener) {
        treeNodeQueryListeners.add(listener);
    }

    public List<TreeNodeQueryListener> getTreeNodeQueryListeners() {
        return treeNodeQueryListeners;
    }

    public void addTreeNodeCheckListener(TreeNodeCheckListener listener) {
        treeNodeCheckListeners.add(listener);
    }

    public List<TreeNodeCheckListener> getTreeNodeCheckListeners() {
        return treeNodeCheckListeners;
    }

    public TreeState getTreeState() {
        return treeState;
    }

    public List<TreeNode> getNodes() {
        return nodes;
    }

    public void addNode(TreeNode node) {
        removeById(node.getId());
        nodes.add(node);
    }

    public void addNodes(List<TreeNode> treeNodes) {
        for (TreeNode node : treeNodes) {
            addNode(node);
        }
    }

    public void updateNode(TreeNode node) {
        for (int i = 0; i < nodes.size(); i++) {
            if (node.getId() != null && node.getId().equals(nodes.get(i).getId())) {
                nodes.set(i, node);
                return;
            }
        }
        nodes.add(node);
    }

    public void updateNodes(List<TreeNode> treeNodes) {
        for (TreeNode node : treeNodes) {
            updateNode(node);
        }
    }

    public void deleteNode(String nodeId) {
        removeById(nodeId);
        treeState.getCheckedNodeIds().remove(nodeId);
    }

    public void deleteNodes(List<String> nodeIds) {
        for (String nodeId : nodeIds) {
            deleteNode(nodeId);
        }
    }

    public void deleteAllNodes() {
        nodes.clear();
        treeState.getCheckedNodeIds().clear();
        treeState.getExpandedNodeIds().clear();
    }

    public void focusNode(TreeNode node) {
        treeState.setFocusNode(node.getParentid(), node.getId());
        focusShows(node);
    }

    // The focus carries the text the tree shows and whether the node has children.
    private void focusShows(TreeNode node) {
        treeState.getFocusNode().put("text", node.getText());
        treeState.getFocusNode().put("isParent", !node.isLeaf());
    }

    public void expand(String nodeId) {
        if (!treeState.getExpandedNodeIds().contains(nodeId)) {
            treeState.getExpandedNodeIds().add(nodeId);
        }
    }

    public void checkNodes(List<TreeNode> treeNodes) {
        for (TreeNode node : treeNodes) {
            if (!treeState.getCheckedNodeIds().contains(node.getId())) {
                treeState.getCheckedNodeIds().add(node.getId());
            }
        }
    }

    public void uncheckNodes(List<String> nodeIds) {
        treeState.getCheckedNodeIds().removeAll(nodeIds);
    }

    // The node gets the focus, then the click listeners (and, on a tree list, the list) hear of it.
    public void treeNodeClick(String parentId, String nodeId) {
        treeState.setFocusNode(parentId, nodeId);
        TreeNode node = findNode(nodeId);
        if (node != null) {
            focusShows(node);
        }
        ((BaseView) getView()).fireTreeNodeClick(this, new TreeNodeEvent(this, parentId, nodeId));
    }

    // The query listeners (and, on a tree list, the list) are asked for the node's children.
    public void queryTreeNodeChildren(String parentId, String nodeId) {
        expand(nodeId);
        ((BaseView) getView()).fireTreeNodeQuery(this, new TreeNodeEvent(this, parentId, nodeId));
    }

    // Stand-in internal: a node the tree shows (searching the children of its nodes), or null.
    public TreeNode findNode(String nodeId) {
        for (TreeNode node : nodes) {
            TreeNode found = node.getTreeNode(nodeId);
            if (found != null) {
                return found;
            }
        }
        return null;
    }

    private void removeById(String nodeId) {
        Iterator<TreeNode> it = nodes.iterator();
        while (it.hasNext()) {
            if (nodeId != null && nodeId.equals(it.next().getId())) {
                it.remove();
            }
        }
    }
}
