// Stand-in for the kd.bos host platform: the host's tree model of a tree list page.
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.list.ITreeModel;

public class TreeListModel implements ITreeModel {
    private final ListView view;
    private TreeNode root;
    private Object currentNodeId;

    public TreeListModel(ListView view) {
        this.view = view;
    }

    @Override
    public TreeNode getRoot() {
        return root;
    }

    @Override
    public void setRoot(TreeNode root) {
        this.root = root;
    }

    @Override
    public Object getCurrentNodeId() {
        return currentNodeId;
    }

    @Override
    public void setCurrentNodeId(Object nodeId) {
        this.currentNodeId = nodeId;
    }

    // refreshNode on the plugins, then the node (from the root, else from the tree) with the children
    // they gave.
    @Override
    public TreeNode refreshNode(Object nodeId) {
        RefreshNodeEvent event = new RefreshNodeEvent(this, nodeId);
        view.fireRefreshNode(event);
        String id = String.valueOf(nodeId);
        TreeNode node = root == null ? null : root.getTreeNode(id);
        if (node == null) {
            node = view.findTreeNode(id);
        }
        if (node == null) {
            node = new TreeNode(null, id, "");
        }
        if (event.getChildNodes() != null) {
            node.setChildren(event.getChildNodes());
        }
        return node;
    }

    public void setGobackToRoot(Boolean gobackToRoot) {
    }
}
