// Stand-in for the kd.bos host platform: tree list plugin with a lazily loaded tree model.
package kd.bos.list.plugin;

import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.ITreeListView;
import kd.bos.list.ITreeModel;

public abstract class StandardTreeListPlugin extends AbstractTreeListPlugin {
    protected ITreeListView treeListView;

    public ITreeListView getTreeListView() {
        return treeListView;
    }

    public void setTreeListView(ITreeListView treeListView) {
        this.treeListView = treeListView;
    }

    public ITreeModel getTreeModel() {
        return treeListView.getTreeModel();
    }

    /**
     * Empty here, where the platform's tree list plugin reloads, expands and searches tree nodes
     * itself.
     */
    public void refreshNode(RefreshNodeEvent e) {
    }

    public void expendTreeNode(TreeNodeEvent e) {
    }

    public void search(SearchEnterEvent evt) {
    }
}
