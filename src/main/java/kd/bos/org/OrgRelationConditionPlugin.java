/*
 * A pop-up that edits relation condition rows (property, operator, value, logic) and writes them
 * into the parent page's cache on save. afterCreateNewData fills the rows from the "map" show
 * parameter. Save replaces the list stored under the parent's "key" in the parent's
 * "relationCondCache" JSON map and then closes the page.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.form.IPageCache;
import kd.bos.form.control.Button;
import kd.bos.form.plugin.AbstractFormPlugin;

/**
 * @see 关系类型条件属性-弹出页面
 */
public class OrgRelationConditionPlugin extends AbstractFormPlugin {
	
	private static final String COND_PRO = "condpro";
	
	private static final String LOGIC = "logic";

	@Override
	public void initialize() {
		this.addClickListeners("bar_save");
	}
	
	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Button) {
			String key = ((Button)source).getKey();
			if ("bar_save".equals(key)) {
				this.save();
			}
		}
	}
	
	/**
	 * 保存
	 */
	private void save() {
		//获取父页面缓存
		IPageCache pageCache = this.getView().getParentView().getService(IPageCache.class);
		// The parent's "key" selects which list in the parent's map this pop-up owns.
		String cacheKey = pageCache.get("key");
		String relationCondJson = pageCache.get("relationCondCache");
		// Without a cached map nothing is written, but the page still closes.
		if(relationCondJson != null) {
			//把分录内的条件替换掉缓存
			Map<String, List<Map<String, Object>>> map = SerializationUtils.fromJsonString(relationCondJson, Map.class);
			int count = this.getModel().getEntryRowCount("entryentity");
			List<Map<String, Object>> list = new ArrayList<>(count);
			for(int i=0; i<count; ++i) {
				Map<String, Object> dataMap = new HashMap<>();
				// condpro and value must hold references in every row, because their primary keys
				// are read from the referenced objects.
				dataMap.put(COND_PRO, ((DynamicObject)this.getModel().getValue(COND_PRO, i)).getPkValue());
				dataMap.put("cond", this.getModel().getValue("cond", i));
				dataMap.put("value", ((DynamicObject)this.getModel().getValue("value", i)).getPkValue());
				dataMap.put(LOGIC, this.getModel().getValue(LOGIC, i));
				list.add(dataMap);
			}
			// Any previous list under the key is replaced whole, so rows deleted here drop out of
			// the cache too.
			map.put(cacheKey, list);
			pageCache.put("relationCondCache", SerializationUtils.toJsonString(map));
		}
		this.getView().close();
	}
	
	@Override
	public void afterCreateNewData(EventObject e) {
		super.afterCreateNewData(e);
		//初始化条件分录
		List<Map<String, Object>> param = (List<Map<String, Object>>)this.getView().getFormShowParameter().getCustomParam("map");
		if(param==null) 
			return;
		for(Map<String, Object> map : param) {
			// relationcondid is set on each row, while save copies only the four condition fields.
			Object relationcondid = map.get("relationcondid");
			Object condpro = map.get(COND_PRO);
			String cond = (String)map.get("cond");
			String value = (String)map.get("value");
			String logic = (String)map.get(LOGIC);
			
			int row = this.getModel().createNewEntryRow("entryentity");
			this.getModel().setValue(COND_PRO, condpro, row);
			this.getModel().setValue("cond", cond, row);
			this.getModel().setValue("value", value, row);
			this.getModel().setValue(LOGIC, logic, row);
			this.getModel().setValue("relationcondid", relationcondid, row);
		}
	}
}
