// Stand-in for the kd.bos host platform: the tree part of a tree list page (tree control and tree model).
package kd.bos.list;

import kd.bos.form.control.TreeView;

public interface ITreeListView {
    TreeView getTreeView();

    ITreeModel getTreeModel();
}
