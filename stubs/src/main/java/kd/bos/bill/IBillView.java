// Stand-in for the kd.bos host platform: an open bill page.
package kd.bos.bill;

import kd.bos.form.IFormView;

public interface IBillView extends IFormView {
    void load(Object pkId);
}
