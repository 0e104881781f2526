// Stand-in for the kd.bos host platform: base class of tree list plugins (a tree beside a list).
package kd.bos.list.plugin;

import java.util.EventObject;

import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;

public abstract class AbstractTreeListPlugin extends AbstractListPlugin {
    public void initializeTree(EventObject e) {
    }

    public void treeNodeClick(TreeNodeEvent e) {
    }

    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
    }
}
