// Stand-in for the kd.bos host platform: the host's implementation of a list page.
package kd.bos.mvc.list;

import kd.bos.list.IListView;
import kd.bos.mvc.base.BaseView;

public abstract class ListView extends BaseView implements IListView {
}
