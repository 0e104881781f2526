// Stand-in for the kd.bos host platform: client state of a grid (focused row, selected rows, page).
package kd.bos.form.control;

public class EntryState {
    private int focusRow = -1;
    private int[] selectedRows = new int[0];
    private int currentPageIndex;

    public int getFocusRow() {
        return focusRow;
    }

    public void setFocusRow(int focusRow) {
        this.focusRow = focusRow;
    }

    public int[] getSelectedRows() {
        return selectedRows;
    }

    public void setSelectedRows(int[] selectedRows) {
        this.selectedRows = selectedRows == null ? new int[0] : selectedRows;
    }

    public void setCurrentPageIndex(int currentPageIndex) {
        this.currentPageIndex = currentPageIndex;
    }
}
