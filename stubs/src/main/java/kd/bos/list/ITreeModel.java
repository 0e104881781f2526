// Stand-in for the kd.bos host platform: the model of the tree of a tree list page.
package kd.bos.list;

import kd.bos.entity.tree.TreeNode;

public interface ITreeModel {
    TreeNode getRoot();

    void setRoot(TreeNode root);

    Object getCurrentNodeId();

    void setCurrentNodeId(Object nodeId);

    TreeNode refreshNode(Object nodeId);
}
