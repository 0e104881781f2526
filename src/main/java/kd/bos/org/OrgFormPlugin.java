/*
 * Keeps an org edit form's page state in step with the data it shows. On a new record,
 * afterCreateNewData copies the parent id passed in by the list into the parent field. After
 * binding, afterBindData stores in the page cache which default views the stored org already
 * belonged to, as a JSON map of view number to view name. It then lets a subclass set the org
 * pattern through isSetOrgPatternForGalaxy. Each binding either rewrites or removes the cache
 * entry, so an entry from an earlier record does not linger.
 */
package kd.bos.org;

import java.util.EventObject;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * 组织编辑表单插件基类
 */
public class OrgFormPlugin extends AbstractFormPlugin {

	/**
	 * 页面缓存：打开时组织已有的默认视图（视图编码 -> 视图名称）
	 */
	private static final String ORIGINAL_CHECKED_PARENT_VIEW = "originalCheckedParentView";

	/**
	 * 新增组织：取列表传入的上级组织（自定义参数 parent）
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);

		// A blank or absent parent param leaves the parent field at whatever the new record
		// already holds.
		Object parentId = this.getView().getFormShowParameter().getCustomParam("parent");
		if (StringUtils.isNotBlank(parentId)) {
			this.getModel().setValue("parent", parentId);
		}
	}

	/**
	 * 初始化字段名：记录组织原有的默认视图，并设置组织形态
	 */
	@Override
	public void afterBindData(EventObject e) {
		super.afterBindData(e);

		// The data is read right after binding, so the cached map reflects the stored org and not
		// later edits made in the form.
		DynamicObject dataEntity = this.getModel().getDataEntity();
		this.cacheOriginalCheckedParentView(dataEntity);

		// The subclass decides the org pattern; the base has no default of its own.
		this.isSetOrgPatternForGalaxy(dataEntity);
	}

	/**
	 * 设置组织形态
	 *
	 * @param dataEntity 组织数据
	 * @return true 已处理；false 未处理
	 */
	protected boolean isSetOrgPatternForGalaxy(DynamicObject dataEntity) {
		// The base returns false, meaning no pattern was set. Subclasses override it to set the
		// pattern and return true.
		return false;
	}

	/**
	 * 已保存组织：缓存其默认视图，保存前用于确认哪些视图将被移除
	 *
	 * @param dataEntity 组织数据
	 */
	private void cacheOriginalCheckedParentView(DynamicObject dataEntity) {
		// A new record has no stored views to compare against, so any entry from a previous
		// binding is dropped.
		if (!dataEntity.getDataEntityState().getFromDatabase()) {
			this.getPageCache().remove(ORIGINAL_CHECKED_PARENT_VIEW);
			return;
		}

		// TreeMap keeps view numbers sorted, so the JSON has a stable order. A repeated view
		// number keeps the last name seen.
		Map<String, String> checkedParentViewMap = new TreeMap<>();
		DynamicObjectCollection structureObjCol = dataEntity.getDynamicObjectCollection("structure");
		for (DynamicObject structureObj : structureObjCol) {
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			// Rows with no view, or whose view is not a default view, are skipped. If view 01 is
			// default and 15 is not, only 01 is cached.
			if (viewObj == null || !viewObj.getBoolean("isdefault")) {
				continue;
			}

			checkedParentViewMap.put(viewObj.getString("number"), viewObj.getString("name"));
		}

		if (checkedParentViewMap.isEmpty()) {
			this.getPageCache().remove(ORIGINAL_CHECKED_PARENT_VIEW);
		} else {
			this.getPageCache().put(ORIGINAL_CHECKED_PARENT_VIEW, SerializationUtils.toJsonString(checkedParentViewMap));
		}
	}
}
