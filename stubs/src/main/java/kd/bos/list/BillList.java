// Stand-in for the kd.bos host platform: the grid of a bill list (selection, filter, refresh).
package kd.bos.list;

import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.form.control.Control;
import kd.bos.form.control.EntryState;
import kd.bos.orm.query.QFilter;

public class BillList extends Control {
    private final ListSelectedRowCollection selectedRows = new ListSelectedRowCollection();
    private final EntryState entryState = new EntryState();
    private ListSelectedRow currentSelectedRowInfo;
    private QFilter filter;

    public ListSelectedRowCollection getSelectedRows() {
        return selectedRows;
    }

    public ListSelectedRow getCurrentSelectedRowInfo() {
        return currentSelectedRowInfo;
    }

    public void setCurrentSelectedRowInfo(ListSelectedRow currentSelectedRowInfo) {
        this.currentSelectedRowInfo = currentSelectedRowInfo;
    }

    public void clearSelection() {
        selectedRows.clear();
        currentSelectedRowInfo = null;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public QFilter getFilter() {
        return filter;
    }

    public void setFilter(QFilter filter) {
        this.filter = filter;
    }

    // The list page queries its rows again.
    public void refresh() {
        ((IListView) getView()).refresh();
    }
}
