/*
 * Narrows the org list and F7 to orgs in the view scheme whose number the tree list passed in the
 * custom param orgViewSchemeNumber. It can then narrow further to an id set from
 * OrgControllerFilter. Without a scheme number no filter is added.
 */
package kd.bos.org.controller;

import java.util.Set;

import kd.bos.base.AbstractBasedataController;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.PageCache;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.controller.filter.OrgControllerFilter;
import kd.bos.orm.query.QFilter;

/**
 * 组织基础资料控制器：组织列表和组织F7只显示所选视图方案中的组织，并按自定义参数和权限过滤主组织。
 */
public class OrgController extends AbstractBasedataController {

	@Override
	public void buildBaseDataCoreFilter(BaseDataCustomControllerEvent event) {
		ListShowParameter listShowParameter = (ListShowParameter) event.getFormShowParameter();
		// 组织树列表插件写入的视图方案编码
		String orgViewNumber = (String) listShowParameter.getCustomParam("orgViewSchemeNumber");
		if (StringUtils.isBlank(orgViewNumber)) {
			return;
		}
		event.getQfilters().add(new QFilter("structure.view.number", "=", orgViewNumber));
		// 主组织过滤集合，为null表示不过滤
		Set<Long> orgIds = new OrgControllerFilter(listShowParameter, new PageCache(listShowParameter.getPageId()),
				orgViewNumber).getOrgIdFilterSet();
		// Any non-null set, even an empty one, is added as an id filter.
		if (orgIds != null) {
			event.getQfilters().add(new QFilter("id", "in", orgIds));
		}
	}
}
