/*
 * Limits base-data lookups that use this controller to records whose visiable field is true, by
 * adding one filter to the event's filter list.
 */
package kd.bos.org.biz.plugin;

import kd.bos.base.AbstractBasedataController;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.orm.query.QFilter;

public class OrgBizController extends AbstractBasedataController {

	@Override
	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
		
		QFilter visiableFilter = new QFilter("visiable", "=", Boolean.TRUE);
		event.getQfilters().add(visiableFilter);
	}
}
