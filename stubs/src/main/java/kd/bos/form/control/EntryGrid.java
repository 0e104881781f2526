// Stand-in for the kd.bos host platform: the grid of an entry (rows, selection, row colours, listeners).
package kd.bos.form.control;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.HyperLinkClickListener;
import kd.bos.mvc.base.BaseView;

public class EntryGrid extends Control {
    private final List<RowClickEventListener> rowClickListeners = new ArrayList<>();
    private final List<HyperLinkClickListener> hyperClickListeners = new ArrayList<>();
    private final Map<Integer, String> rowBackcolors = new HashMap<>();
    private EntryState entryState = new EntryState();

    public void addRowClickListener(RowClickEventListener listener) {
        rowClickListeners.add(listener);
    }

    public void addHyperClickListener(HyperLinkClickListener listener) {
        hyperClickListeners.add(listener);
    }

    public List<HyperLinkClickListener> getHyperClickListeners() {
        return hyperClickListeners;
    }

    public EntryState getEntryState() {
        return entryState;
    }

    public void clearEntryState() {
        entryState = new EntryState();
    }

    public int[] getSelectRows() {
        return entryState.getSelectedRows();
    }

    public void selectRows(int row) {
        entryState.setSelectedRows(new int[] {row});
        entryState.setFocusRow(row);
    }

    // The row is selected and becomes the entry's current row, then the row-click listeners hear of it.
    public void entryRowClick(int row) {
        selectRows(row);
        ((BaseView) getView()).setCurrentRow(getKey(), row);
        RowClickEvent event = new RowClickEvent(this, row);
        for (RowClickEventListener listener : new ArrayList<>(rowClickListeners)) {
            listener.entryRowClick(event);
        }
    }

    public void setRowBackcolor(String color, int[] rows) {
        for (int row : rows) {
            if (color == null) {
                rowBackcolors.remove(row);
            } else {
                rowBackcolors.put(row, color);
            }
        }
    }

    public String getRowBackcolor(int row) {
        return rowBackcolors.get(row);
    }
}
