/*
 * Configures the business type list. It hides the new, delete, disable and one more toolbar item,
 * opens each bill read-only, and outside lookup mode shows only rows whose basemaintain is true.
 */
package kd.bos.org.biz.plugin;

import java.util.EventObject;

import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.orm.query.QFilter;

public class OrgBizListPlugin extends AbstractListPlugin {

	@Override
	public void afterCreateNewData(EventObject e) {
		getView().setVisible(Boolean.FALSE, new String[] { "tblnew", "tbldel", "tbldisable", "baritemap" });
	}

	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		BillShowParameter parameter = e.getParameter();
		parameter.setStatus(OperationStatus.VIEW);
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		super.setFilter(e);
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
		// In lookup mode the basemaintain filter is skipped, so every row can be picked.
		if (!listShowParameter.isLookUp()) {
			e.getQFilters().add(new QFilter("basemaintain", "=", Boolean.TRUE));
		}
	}
}
