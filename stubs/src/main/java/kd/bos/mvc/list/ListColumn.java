// Stand-in for the kd.bos host platform: a column of an open list (field key, caption, visibility).
package kd.bos.mvc.list;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.entity.list.column.AbstractColumnDesc;
import kd.bos.list.IListColumn;

public class ListColumn extends AbstractColumnDesc implements IListColumn {
    private LocaleString caption;
    // Bit flags of where the column shows; 0 is hidden.
    private int visible = -1;

    public ListColumn(String fieldKey) {
        setFieldKey(fieldKey);
    }

    @Override
    public String getListFieldKey() {
        return getFieldKey();
    }

    @Override
    public void setCaption(LocaleString caption) {
        this.caption = caption;
    }

    @Override
    public void setVisible(int visible) {
        this.visible = visible;
    }
}
