// Stand-in for the kd.bos host platform: an entry grid shown as a tree (rows expand and collapse).
package kd.bos.form.control;

import java.util.Set;
import java.util.TreeSet;

public class TreeEntryGrid extends EntryGrid {
    private final Set<Integer> expandedRows = new TreeSet<>();

    public void expand(int[] rows) {
        for (int row : rows) {
            expandedRows.add(row);
        }
    }

    public void expandOne(int row) {
        expandedRows.add(row);
    }

    public void collapse(int row) {
        expandedRows.remove(row);
    }
}
