// Stand-in for the kd.bos host platform: a column of a bill list.
package kd.bos.list;

import kd.bos.dataentity.entity.LocaleString;

public interface IListColumn {
    String getListFieldKey();

    void setCaption(LocaleString caption);

    void setVisible(int visible);
}
