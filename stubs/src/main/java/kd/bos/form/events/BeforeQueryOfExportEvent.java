// Stand-in for the kd.bos host platform: a list export is about to query its rows; plugins may set the order.
package kd.bos.form.events;

import java.util.EventObject;

public class BeforeQueryOfExportEvent extends EventObject {
    private static final long serialVersionUID = 1L;
    private String orderBys;

    public BeforeQueryOfExportEvent(Object source) {
        super(source);
    }

    public String getOrderBys() {
        return orderBys;
    }

    public void setOrderBys(String orderBys) {
        this.orderBys = orderBys;
    }
}
