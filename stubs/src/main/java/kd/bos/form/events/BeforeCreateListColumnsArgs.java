// Stand-in for the kd.bos host platform: a list is building its columns; plugins may hide some.
package kd.bos.form.events;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.list.IListColumn;

public class BeforeCreateListColumnsArgs extends EventObject {
    private static final long serialVersionUID = 1L;
    private final List<IListColumn> listColumns;

    public BeforeCreateListColumnsArgs(Object source, List<IListColumn> listColumns) {
        super(source);
        this.listColumns = listColumns == null ? new ArrayList<>() : listColumns;
    }

    public List<IListColumn> getListColumns() {
        return listColumns;
    }

    public IListColumn getListColumn(String listFieldKey) {
        for (IListColumn column : listColumns) {
            if (listFieldKey != null && listFieldKey.equals(column.getListFieldKey())) {
                return column;
            }
        }
        return null;
    }
}
