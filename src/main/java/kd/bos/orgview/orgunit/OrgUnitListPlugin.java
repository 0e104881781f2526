/*
 * Adjusts the business-duty columns of the org-unit list before they are created, and sets the
 * page caption from the current org function. The key set is every business record's propertyname
 * plus ten preset keys. When the function id is "01", every column with one of these keys is
 * removed. Otherwise only enabled, visible records outside the OT category keep their column,
 * captioned with the business name and hidden unless maintained in base data. The function id is
 * read from the page cache, falling back to the show parameter. afterCreateNewData uses the same
 * id to find the matching bos_org_biz record and copy its fname into the caption.
 */
package kd.bos.orgview.orgunit;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.FormShowParameter;
import kd.bos.form.ListVisible;
import kd.bos.form.events.BeforeCreateListColumnsArgs;
import kd.bos.list.IListColumn;
import kd.bos.org.OrgListPlugin;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orgview.OrgViewTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class OrgUnitListPlugin extends OrgListPlugin {
	
	/**
	 * Category value checked against a business record's "category"; columns of records in this
	 * category are dropped in addOtherDutyColumn.
	 */
	private static final String BIZ_CATEGORY_OT = "2";
	
	@Override
	public void beforeCreateListColumns(BeforeCreateListColumnsArgs args) {
		List<IListColumn> listColumns = args.getListColumns();
		// With no columns there is nothing to adjust, and returning here also skips fetching the
		// business list.
		if (CollectionUtils.isEmpty(listColumns)) {
			return;
		}
		modifyDutyColumn(listColumns);
	}
	
	private void modifyDutyColumn(List<IListColumn> listColumns) {
		List<DynamicObject> bizObjList = OrgUtils.getAllOrgBizNameList();
		// Without business records there are no keys to match, so the columns stay as created.
		if (CollectionUtils.isEmpty(bizObjList)) {
			return;
		}
		int bizCount = bizObjList.size();
		List<String> orgBizProAllList = new ArrayList<>(bizCount);
		Map<String, DynamicObject> baseBizObjMap = new HashMap<>(bizCount);
		/**
		 * 基础资料维护的业务字段
		 */
		String fieldKey;
		for (DynamicObject dutyObj : bizObjList) {
			fieldKey = dutyObj.getString("propertyname");
			orgBizProAllList.add(fieldKey);
			// A duplicate propertyname appears twice in the list, but the map keeps only the last
			// record for it.
			baseBizObjMap.put(fieldKey, dutyObj);
		}
		// Preset keys go into the list but not the map, so in addOtherDutyColumn their lookup
		// yields null and those columns are removed.
		addPresetBiz(orgBizProAllList);
		// Any other id, including null, takes the filtering path.
		if ("01".equals(getCurrentOrgFunctionId())) {
			removeAllDutyColumn(listColumns, orgBizProAllList);
		} else {
			addOtherDutyColumn(listColumns, orgBizProAllList, baseBizObjMap);
		}
	}
	
	private String getCurrentOrgFunctionId() {
		// A cached value wins; the show parameter is consulted only when the cache entry is blank.
		String orgFuncId = getPageCache().get(OrgViewTreeListPlugin.ORG_FUNC_ID);
		if (StringUtils.isBlank(orgFuncId)) {
			// 页面缓存中无值时，从显示参数获取
			orgFuncId = (String) getView().getFormShowParameter().getCustomParam(OrgViewTreeListPlugin.ORG_FUNC_ID);
		}
		return orgFuncId;
	}
	
	private void removeAllDutyColumn(List<IListColumn> listColumns, List<String> orgBizProAllList) {
		Iterator<IListColumn> iterator = listColumns.iterator();
		while (iterator.hasNext()) {
			IListColumn listColumn = iterator.next();
			// Iterator.remove lets entries be dropped while walking the list.
			if (orgBizProAllList.contains(listColumn.getListFieldKey())) {
				iterator.remove();
			}
		}
	}
	
	private void addOtherDutyColumn(List<IListColumn> listColumns, List<String> orgBizProAllList, 
			Map<String, DynamicObject> baseBizObjMap) {
		Iterator<IListColumn> columnIterator = listColumns.iterator();
		String fieldKey;
		boolean visible;
		DynamicObject bizObj;
		while (columnIterator.hasNext()) {
			IListColumn listColumn = columnIterator.next();
			fieldKey = listColumn.getListFieldKey();
			// Columns outside the key set are ordinary list columns and are left untouched.
			if (!orgBizProAllList.contains(fieldKey)) {
				continue;
			}
			// 仅保留启用、可见且类别不为OT的业务字段
			bizObj = baseBizObjMap.get(fieldKey);
			visible = bizObj != null && bizObj.getBoolean("enable") 
					&& bizObj.getBoolean("visiable") 
					&& !BIZ_CATEGORY_OT.equals(bizObj.getString("category"));
			if (visible) {
				// 列标题使用业务名称
				listColumn.setCaption(new LocaleString(bizObj.getString("fname")));
				// 非基础资料维护的业务字段隐藏
				if (!bizObj.getBoolean("basemaintain")) {
					// The column stays in the list with its new caption but is not shown, unlike
					// the removal below.
					listColumn.setVisible(ListVisible.NOT.getVisible());
				}
				// Skips the removal at the end of the loop for kept columns.
				continue;
			}
			columnIterator.remove();
		}
	}
	
	private void addPresetBiz(List<String> orgBizProAllList) {
		// Adds exactly ten keys, fispresetbiz1 through fispresetbiz10.
		for (int i = 1; i <= 10; i++) {
			orgBizProAllList.add("fispresetbiz" + i);
		}
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		updateOrgViewAndTitle(getCurrentOrgFunctionId());
	}

	private void updateOrgViewAndTitle(String orgFuncId) {
		// A blank id leaves the caption unchanged.
		if (StringUtils.isBlank(orgFuncId)) {
			return;
		}
		QFilter numberFilter = new QFilter("fnumber", "=", orgFuncId);
		QFilter[] filters = new QFilter[] { numberFilter };
		DynamicObject bizObj = BusinessDataServiceHelper.loadSingleFromCache(
				"bos_org_biz", "id,fname ", filters);
		// When no record matches the function id, the caption is left as it was.
		if (bizObj != null) {
			String name = bizObj.getString("fname");
			// 使用业务名称更新页面标题
			FormShowParameter formShowParameter = getView().getFormShowParameter();
			formShowParameter.setCaption(name);
			formShowParameter.getFormConfig().setCaption(new LocaleString(name));
		}
	}
}
