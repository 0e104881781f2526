// Stand-in for the kd.bos host platform: the host's tree model of a tree list page.
package kd.bos.mvc.list;

import kd.bos.entity.tree.TreeNode;
import kd.bos.list.ITreeModel;

public class TreeListModel implements ITreeModel {
    private TreeNode root;
    private Object currentNodeId;
    private Boolean gobackToRoot = Boolean.TRUE;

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

    @Override
    public TreeNode refreshNode(Object nodeId) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public Boolean getGobackToRoot() {
        return gobackToRoot;
    }

    public void setGobackToRoot(Boolean gobackToRoot) {
        this.gobackToRoot = gobackToRoot;
    }
}
