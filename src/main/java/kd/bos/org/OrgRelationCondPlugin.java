/*
 * Lets the user pick business objects into the entry grid and edit one filter condition per object
 * in the "rule" filter grid, then returns the list of {objectId: conditionJson} maps to the parent
 * on save. That list lives as JSON in the page cache under CONDITION_CACHE and is parsed again on
 * every event, so each change must be written back with put. LAST_ENTRY_ROW_INDEX names the row
 * whose condition the filter grid currently shows. Row clicks and save first store the grid into
 * that row's entry, and a row click then loads the clicked row's condition. Objects are added
 * through a list popup handled in closedCallBack, and beforeDeleteRow prunes the cache when rows
 * are deleted.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityTypeUtil;
import kd.bos.entity.MainEntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.BeforeDeleteRowEventArgs;
import kd.bos.entity.filter.FilterCondition;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.Button;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.FilterGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListFilterParameter;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;

public class OrgRelationCondPlugin extends AbstractFormPlugin implements RowClickEventListener {

	private static final String BASE_CONDITION_CACHE = "base_condition_cache";
	
    private static final String CONDITION_CACHE = "condition_cache";
    
	/**
	 * Holds an entry row index as a decimal string; when absent the filter grid is tied to no row,
	 * so nothing is stored from it.
	 */
	private static final String LAST_ENTRY_ROW_INDEX = "lastEntryRowIndex";
	
	private static final String BOS_ENTITYOBJECT = "bos_entityobject";

	@Override
	public void initialize() {
		this.addClickListeners(new String[] { "bar_save" });
		this.addItemClickListeners(new String[] { "toolbar" });
		EntryGrid entryentity = this.getControl("entryentity");
		// Registered so that row clicks reach entryRowClick, which switches the filter grid
		// between objects.
		entryentity.addRowClickListener(this);

	}

	@Override
	public void afterCreateNewData(EventObject e) {
		// 初始化页面数据
		this.initConditionParam();
	}

	/**
	 * 初始化页面数据
	 */
	private void initConditionParam() {
		// The parameter is a JSON list of maps from business object id to serialized condition; a
		// blank value leaves the grid without rows and every cache key unset.
		Object conditionParam = this.getView().getFormShowParameter().getCustomParam("condition");
		if (StringUtils.isBlank(conditionParam)) {
			return;
		}
		// List<Map<Entity,Condition>>
		@SuppressWarnings("unchecked")
		List<Map<String, String>> conditionMapList = SerializationUtils
				.fromJsonString(conditionParam.toString(), List.class);
		if (Utils.isListEmpty(conditionMapList)) {
			return;
		}
		// 设置业务实体单据体分录数据
		for (Map<String, String> conditionMap : conditionMapList) {
			// 新增分录
			int index = this.getModel().createNewEntryRow("entryentity");
			// 业务对象ID
			for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
				// Each key overwrites the name on the same new row, so a map with several keys
				// leaves only its last-iterated key on that row.
				this.getModel().setValue("name", entry.getKey(), index);
			}
		}
		// 记录pageCache,List<{businessObjectId:condition}>
		String condition = SerializationUtils.toJsonString(conditionMapList);
		// BASE_CONDITION_CACHE keeps the list as received, while CONDITION_CACHE is the working
		// copy that later events rewrite; the remembered row starts at 0.
		this.getPageCache().put(BASE_CONDITION_CACHE, condition);
		this.getPageCache().put(CONDITION_CACHE, condition);
		// 第一行分录初始化
		this.getPageCache().put(LAST_ENTRY_ROW_INDEX, "0");
	}
	/**
	 * 绑定完插件数据后初始化页面数据
	 */
	public void afterBindData(EventObject e) {
	    // Only the first cached map is loaded at bind time, matching the remembered row 0 set
	    // during initialization; with an empty cache the filter grid keeps its default.
	    List<Map<String, String>> conditionMapList = this.getConditionCache();
	    if (!conditionMapList.isEmpty()) {
	        // 解析成对象
	        Map<String, String> conditionMap = conditionMapList.get(0);
	        for (Map.Entry<String, String> entry : conditionMap.entrySet()) {
	            this.updateFilterGrid(entry.getKey(), entry.getValue());
	        }
	    }
	}
	/**
	 * Parses a fresh list on each call, so callers edit their own copy and must put it back; a
	 * blank or missing cache yields an empty mutable list, never null.
	 */
	private List<Map<String, String>> getConditionCache() {
	    String conditionCache = this.getPageCache().get(CONDITION_CACHE);
	    List<Map<String, String>> conditionMapList = null;
        if (StringUtils.isNotBlank(conditionCache)) {
            // 解析成对象
            conditionMapList = SerializationUtils.fromJsonString(conditionCache, List.class);
        }
        return conditionMapList == null ?  new ArrayList<>(0) : conditionMapList;
	}
	/**
	 * 更新过滤控件
	 * @param bizObjectId
	 * @param condition
	 */
	private void updateFilterGrid(final String bizObjectId, final String condition) {
        FilterGrid filterGrid = this.getControl("rule");
        FilterCondition filterCondition = null;
        // A blank condition, such as the "" stored for newly added objects, becomes an empty
        // FilterCondition, so the grid shows no rules.
        if (StringUtils.isBlank(condition)) {
            filterCondition = new FilterCondition();
        } else {
            filterCondition = SerializationUtils.fromJsonString(condition, FilterCondition.class);
        }
        filterGrid.SetValue(filterCondition);
        // 设置过滤字段
        MainEntityType entityType = EntityMetadataCache.getDataEntityType(bizObjectId);
        EntityTypeUtil entityTypeUtil = new EntityTypeUtil();
        // entity过滤字段
        List<Map<String, Object>> filterColumns = entityTypeUtil.getFilterColumns(entityType);
        filterGrid.setEntityNumber(entityType.getName());
        filterGrid.setFilterColumns(filterColumns);
        // Pushes the new value and columns to the client; without it the grid keeps showing the
        // previous object.
        this.getView().updateView("rule");
    }
	/**
	 * Runs the grid's row click for the index and also marks that row as selected.
	 */
	private void selectEntryRow(final int selectedRowIndex) {
        EntryGrid entryentity = this.getControl("entryentity");
        entryentity.entryRowClick(selectedRowIndex);
        entryentity.selectRows(selectedRowIndex);
	}
	/**
	 * 单击事件
	 */
	@Override
	public void click(EventObject evt) {
		Object source = evt.getSource();
		if (source instanceof Button) {
			Button button = (Button) source;
			String key = button.getKey();
			// 保存按钮
			if ("bar_save".equals(key)) {
				List<Map<String, String>> conditionList = this.getConditionCache();
				String lastEntryRowIndex = this.getPageCache().get(LAST_ENTRY_ROW_INDEX);
				// Before returning, the filter grid's condition is stored into the entry of the
				// row it belongs to, so edits to the current object are included in the List
				// handed to the parent.
				if (StringUtils.isNotBlank(lastEntryRowIndex)) {
                    int entryRowIndex = Integer.parseInt(lastEntryRowIndex);
					this.updateConditionCache(conditionList, entryRowIndex);
				}
				// 高级过滤条件数据回填
				this.getView().returnDataToParent(conditionList);
				this.getView().close();
			}
		}
	}

	/**
	 * 按钮点击事件
	 */
	@Override
	public void itemClick(ItemClickEvent evt) {
		String key = evt.getItemKey();
		switch (key) {
			case "btn_add" :
				// 添加按钮
				this.showEntityObjectF7();
				break;
			case "btn_delete" :
				// 删除
				break;
		}
	}
	
	/**
	 * 显示业务实体对象标识F7
	 */
	private void showEntityObjectF7() {
		ListShowParameter lsp = ShowFormHelper.createShowListForm(BOS_ENTITYOBJECT, true);
		DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
		// Objects already in the grid are excluded with a "not in" filter on their ids, so the
		// same object cannot be picked twice; rows with an empty name add no id.
		if (Utils.isListNotEmpty(entryentity)) {
			List<Object> selectedList = new ArrayList<>(entryentity.size());
			for (DynamicObject bizObj : entryentity) {
				DynamicObject obj = bizObj.getDynamicObject("name");
				if (obj != null) {
					// obj对象保存了BOS_ENTITYOBJECT的pkvalue
					selectedList.add(obj.getPkValue());
				}
			}
			// 去掉已选择的业务对象标识
			List<QFilter> filterList = new ArrayList<>();
			QFilter idFilter = new QFilter("id", "not in", selectedList);
			filterList.add(idFilter);
			lsp.setListFilterParameter(new ListFilterParameter(filterList, null));
		}
		// The callback key matches the case in closedCallBack, which routes the popup's result
		// there.
		lsp.setCloseCallBack(new CloseCallBack(this, BOS_ENTITYOBJECT));
		this.getView().showForm(lsp);
	}
	
	/**
	 * 关闭回调事件
	 * @param e
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		// The popup returns its chosen rows; null or empty means nothing was chosen, so the page
		// is left unchanged.
		ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) e.getReturnData();
		if (Utils.isListEmpty(selectedRows)) {
			return;
		}
		switch (actionId) {
			case BOS_ENTITYOBJECT :
	            // 分录行号
	            int index = 0;
		        List<Map<String, String>> conditionList = this.getConditionCache();
	            // 赋值到业务对象标识分录
		        for (ListSelectedRow row : selectedRows) {
		            // The bos_entityobject primary key becomes both the row's name value and the
		            // cache key, paired with an empty condition.
		            String bizObjectId = row.getPrimaryKeyValue().toString();
		            index = this.getModel().createNewEntryRow("entryentity");
		            this.getModel().setValue("name", bizObjectId, index);
		            // 更新缓存数据
		            Map<String, String> conditionMap = new HashMap<>(1);
		            conditionMap.put(bizObjectId, "");
		            conditionList.add(conditionMap);
		        }
		        // 更新页面缓存
		        this.getPageCache().put(CONDITION_CACHE, SerializationUtils.toJsonString(conditionList));
		        // 跳转到第一条新增分录
                int newRows = selectedRows.size();
                int selectedRowIndex = 0;
                // index is the last row created, so the first new row is index + 1 - newRows. For
                // example, two existing rows and three picked objects give rows 2 to 4, index 4,
                // and 4 + 1 - 3 = 2; with no existing rows the result is 0.
                if (index >= newRows) {
                    selectedRowIndex = index + 1 - newRows;
                }
                // The cache already holds the new entries when the row is selected.
                this.selectEntryRow(selectedRowIndex);
				break;
		}
	}
	
	/**
	 * 删除分录行前事件
	 * @param e
	 */
	@Override
	public void beforeDeleteRow(final BeforeDeleteRowEventArgs e) {
	    List<Map<String, String>> conditionList = this.getConditionCache();
	    // With an empty cache there is nothing to prune, and this early return also leaves
	    // LAST_ENTRY_ROW_INDEX unchanged.
	    if (conditionList.isEmpty()) {
	        return;
	    }
		for (int rowIndex : e.getRowIndexs()) {
			// Rows are looked up by the indexes about to be deleted, so this must run while those
			// rows still exist.
			DynamicObject entryentityObj = this.getModel().getEntryRowEntity("entryentity", rowIndex);
			if (entryentityObj != null) {
				// obj对象保存了BOS_ENTITYOBJECT的pkvalue
				DynamicObject bizObj = entryentityObj.getDynamicObject("name");
				if (bizObj != null) {
				    String bizObjectId = bizObj.getString("id");
		            // 更新缓存数据
				    for (Iterator<Map<String, String>> iterator = conditionList.iterator(); iterator.hasNext();) {
				        Map<String, String> conditionMap = iterator.next();
			            // Only the first map holding the id is removed.
			            if (conditionMap.containsKey(bizObjectId)) {
			                iterator.remove();
                            break;
			            }
				    }
				}
			}
		}
		// The remembered row follows its object: forgotten when it is deleted, else moved up by the rows deleted before it.
		String lastEntryRowIndex = this.getPageCache().get(LAST_ENTRY_ROW_INDEX);
		if (StringUtils.isNotBlank(lastEntryRowIndex)) {
			int entryRowIndex = Integer.parseInt(lastEntryRowIndex);
			// Example: remembered row 3 with rows 1 and 2 deleted gives deletedBefore 2 and a new
			// index of 1; distinct keeps a repeated index from being counted twice.
			long deletedBefore = Arrays.stream(e.getRowIndexs()).distinct().filter(i -> i < entryRowIndex).count();
			if (Arrays.stream(e.getRowIndexs()).anyMatch(i -> i == entryRowIndex)) {
				this.getPageCache().remove(LAST_ENTRY_ROW_INDEX);
			} else {
				this.getPageCache().put(LAST_ENTRY_ROW_INDEX, Long.toString(entryRowIndex - deletedBefore));
			}
		}
        // 更新页面缓存
        this.getPageCache().put(CONDITION_CACHE, SerializationUtils.toJsonString(conditionList));
	}
	/**
	 * 分录行点击事件
	 */
	@Override
	public void entryRowClick(final RowClickEvent evt) {
		int rowIndex = evt.getRow();

		// One list serves both the store and the load below, so clicking the same row again
		// reloads the condition just stored.
		List<Map<String, String>> conditionList = this.getConditionCache();

		String lastEntryRowIndex = this.getPageCache().get(LAST_ENTRY_ROW_INDEX);
		if (StringUtils.isNotBlank(lastEntryRowIndex)) {
            int entryRowIndex = Integer.parseInt(lastEntryRowIndex);
		    // The grid is saved before any reload, also when the same row is clicked again, so its
		    // edits are kept.
		    this.updateConditionCache(conditionList, entryRowIndex);
		}

		// 更换业务对象
		this.changeBizObject(conditionList, rowIndex);
		// Recorded after loading, so the next click or save stores the grid's content into this
		// row.
		this.getPageCache().put(LAST_ENTRY_ROW_INDEX, Integer.toString(rowIndex));
	}

	/**
	 * 页面切换时更新缓存
	 * @param conditionList
	 * @param entryRowIndex
	 */
    private void updateConditionCache(List<Map<String, String>> conditionList, int entryRowIndex) {
	    // 业务实体对象ID
        DynamicObject entryentityObj = this.getModel().getEntryRowEntity("entryentity", entryRowIndex);
        // An index with no row, or a row without an object, stores nothing.
        if (entryentityObj == null) {
			return;
		}
		DynamicObject bizObject = entryentityObj.getDynamicObject("name");
		if (bizObject == null) {
			return;
		}
		// 封装过滤条件数据
		FilterGrid filterGrid = this.getControl("rule");
		FilterGrid.FilterGridState filterGridState = filterGrid.getFilterGridState();
		FilterCondition filterCondition = filterGridState.getFilterCondition();
		// 过滤条件写入到pagecache中
		String filterConditionJson = SerializationUtils.toJsonString(filterCondition);
		// 储存页面切换的新旧过滤条件
		String bizObjectId = bizObject.getString("id");
		// 更新缓存中的过滤条件
		boolean isUpdateToCache = false;
		// The first map with the id gets the new condition; if none has it, a one-entry map is
		// appended, so the object always ends up with an entry.
		for (Map<String, String> conditionMap : conditionList) {
			if (conditionMap.containsKey(bizObjectId)) {
				conditionMap.put(bizObjectId, filterConditionJson);
				isUpdateToCache = true;
				break;
			}
		}
		if (!isUpdateToCache) {
			Map<String, String> conditionMap = new HashMap<>(1);
			conditionMap.put(bizObjectId, filterConditionJson);
			conditionList.add(conditionMap);
		}
		// Written back at once, because later events parse the cache again and would otherwise
		// miss the change.
		this.getPageCache().put(CONDITION_CACHE, SerializationUtils.toJsonString(conditionList));
    }
	
	/**
	 * 分录变更时更新过滤控件
	 * @param conditionList
	 * @param entryRowIndex
	 */
	private void changeBizObject(final List<Map<String, String>> conditionList, final int entryRowIndex) {
		// 业务实体对象ID
		DynamicObject entryentityObj = this.getModel().getEntryRowEntity("entryentity", entryRowIndex);
		if (entryentityObj == null) {
			return;
		}
		// obj对象保存了BOS_ENTITYOBJECT的pkvalue
		DynamicObject bizObj = entryentityObj.getDynamicObject("name");
		if (bizObj == null) {
			return;
		}
		String bizObjectId = bizObj.getString("id");
		if (StringUtils.isBlank(bizObjectId)) {
			return;
		}
		// 更新过滤控件内容
		for (Map<String, String> conditionMap : conditionList) {
			// Loads the first condition found for the id; an object with no entry leaves the grid
			// showing its previous content, while an empty string still resets the grid.
			String condition = conditionMap.get(bizObjectId);
			if (condition != null) {
			    this.updateFilterGrid(bizObjectId, condition);
                break;
			}
		}
	}
}
