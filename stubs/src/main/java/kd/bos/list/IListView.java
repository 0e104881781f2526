// Stand-in for the kd.bos host platform: an open list page.
package kd.bos.list;

import kd.bos.entity.datamodel.IListModel;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.IFormView;

public interface IListView extends IFormView {
    IListModel getListModel();

    ListSelectedRowCollection getSelectedRows();

    void refresh();
}
