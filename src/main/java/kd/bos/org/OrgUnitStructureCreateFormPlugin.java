/*
 * Runs before a save of an organization form to check its parent, build the "structure" entry rows
 * for each checked view schema, and ask for confirmation when views that were checked before have
 * been dropped. getCheckedViewDynamicObject loads the views into defaultViewObjMap, and
 * getExistsViewStructureMap then shrinks that map, so it must run first. dynamicObjectTypeMap must
 * be set before setStructureParent and setCurrentParent read it. The page cache carries a flag
 * from the confirm callback into the next save, so the re-issued save skips the prompt. After any
 * successful operation the structure grid is refreshed.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.CloneUtils;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.Save;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 从组织结构视图中复制产生组织结构
 */

public class OrgUnitStructureCreateFormPlugin extends AbstractFormPlugin {

	/**
	 * Views matched by getCheckedViewFilter, keyed as the cache loader returns them. Views whose
	 * row types are not checked are pruned from it. getExistsViewStructureMap then removes views
	 * that already have a default-view row, so what is left is the set of views that still need a
	 * row.
	 */
	protected Map<Object, DynamicObject> defaultViewObjMap;

	/**
	 * Types from OrgUtils for the current data entity, read with the keys "org" and "parent". They
	 * are set in createStructureEntry before any parent is loaded.
	 */
	protected Map<String, DynamicObjectType> dynamicObjectTypeMap;

	/**
	 * Used both as the confirm callback id and as the page cache key whose value "1" lets the next
	 * save pass the confirm check.
	 */
	private static final String SAVE_CONFIRM_FLAG = "saveConfirmFlag_deleteView";

	/**
	 * The steps run in a fixed order: parent check, then structure rows, then the deleted-view
	 * confirm. createStructureEntry returns at once when the parent check has already cancelled,
	 * so both kinds of failure reach the tip notification below.
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Another plugin or the base class may already have cancelled; nothing is checked or built
		// then.
		if (args.isCancel()) {
			return;
		}
		// 组织结构视图保存增强
		if (args.getSource() instanceof Save) {
			// 组织上级校验
			this.validateParent(args);
			createStructureEntry(args);
			if (args.isCancel()) {
				this.getView().showTipNotification(args.getCancelMessage());
				return;
			}
			// Runs only after the rows were built and checked, so it sees the final set of
			// default-view rows.
			addDeleteViewConfirm(args);
		}
	}
	
	/**
	 * Refreshes the grid after any successful operation, not only save, because rows may have been
	 * added or removed in beforeDoOperation.
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs event) {
		super.afterDoOperation(event);
		OperationResult operationResult = event.getOperationResult();
		if (operationResult != null && operationResult.isSuccess()) {
			this.getView().updateView("structure");
		}
	}

	/**
	 * With no parent selected, getCurrentParentId returns 0, so the comparison is against 0.
	 */
	protected void validateParent(BeforeDoOperationEventArgs operationEvent) {
		// 获取当前组织上级
		long currentParentId = getCurrentParentId();
		// 组织的上级不能是自身
		if (this.getModel().getDataEntity().getLong("id") == currentParentId) {
			operationEvent.setCancel(true);
			operationEvent.setCancelMessage(OrgMessage.getMessage("M00192"));
		}
	}

	/**
	 * Each step may cancel the event, and every later step is skipped once it has.
	 */
	private void createStructureEntry(BeforeDoOperationEventArgs operationEvent) {
		if (operationEvent.isCancel()){
			return;
		}

		getCheckedViewDynamicObject(operationEvent);
		if (operationEvent.isCancel()){
			return;
		}

		this.dynamicObjectTypeMap = OrgUtils.getOrgEntityDynamicObjectType(getModel().getDataEntity());

		// These maps are filled only for an org that already exists in the database; otherwise
		// both stay empty.
		Map<Long, DynamicObject> dbViewStructureMap = new HashMap<>(defaultViewObjMap.size());// 数据库视图对应的组织结构Map
		Map<Long, DynamicObject> dbStructureViewMap = new HashMap<>(defaultViewObjMap.size());// 数据库组织结构对应的视图Map
		getStructureFromDataBase(dbStructureViewMap, dbViewStructureMap, operationEvent);

		if (operationEvent.isCancel()){
			return;
		}

		checkView(getModel().getEntryEntity("structure"), dbStructureViewMap, operationEvent);

		if (operationEvent.isCancel()){
			return;
		}

		createStructureEntry(dbViewStructureMap);
	}

	/**
	 * getExistsViewStructureMap runs first and removes views that already have a row from
	 * defaultViewObjMap. Each remaining view then either reuses the row from the saved copy or
	 * gets a new row with the view and a clone of the org. Afterwards, every default-view row gets
	 * its view parent.
	 */
	private void createStructureEntry(Map<Long, DynamicObject> dbViewStructureMap) {
		// 原有的组织结构信息
		Map<Long, DynamicObject> currentStructureMap = getExistsViewStructureMap();
		// 组织结构集合
		DynamicObjectCollection currentStructureCol = getModel()
				.getEntryEntity("structure");

		DynamicObject dataEntity = getModel().getDataEntity();

		CloneUtils cloneUtils = new CloneUtils(true, false);
		// 视图基础业务实体对应的DynamicObjectType
		Map<String, DynamicObjectType> orgTypeMap = OrgUtils.getOrgEntityDynamicObjectType(dataEntity);
		DynamicObjectType viewOrgType = orgTypeMap.get("org");
		// The org is cloned into the view's "org" type so it can be stored as the row's vieworg.
		DynamicObject orgObject = (DynamicObject) cloneUtils.clone(viewOrgType, dataEntity);

		boolean fromDatabase = dataEntity.getDataEntityState().getFromDatabase();
		// 增加组织结构记录
		for (Map.Entry<Object, DynamicObject> viewEntry : defaultViewObjMap.entrySet()) {
			DynamicObject viewObj = viewEntry.getValue();
			long viewId = viewObj.getLong("id");

			// 利润中心视图不为表头生成行权限
			if (fromDatabase && 16L == viewId) {
				continue;
			}

			DynamicObject structureObj = currentStructureMap.get(viewId);
			if (structureObj == null) {
				// A saved row that was deleted from the grid is added back, so it keeps its
				// database id instead of a new row being created.
				structureObj = dbViewStructureMap.get(viewId);
				if (structureObj == null) {
					structureObj = currentStructureCol.addNew();
					//组织结构视图
					structureObj.set("view", viewObj);
					//组织结构视图业务实体
					structureObj.set("vieworg", orgObject);
				}else {
					currentStructureCol.add(structureObj);
				}
			}
		}

		long currentParentId = getCurrentParentId();// 获取当前组织的上级
		for (DynamicObject structureObj : currentStructureCol) {
			DynamicObject viewObj = structureObj.getDynamicObject("view");

			if (viewObj.getBoolean("isdefault")) {
				// 默认视图设置视图上级
				setStructureParent(structureObj, viewObj.getLong("id"), currentParentId);
			}

		}
		// 更新模型集合缓存
		getModel().updateEntryCache(currentStructureCol);
	}

	/**
	 * 当前 单据视图Map
	 * @return
	 */
	protected Map<Long, DynamicObject> getExistsViewStructureMap() {
		// Has side effects on two collections. Rows with no view are removed from the grid.
		// Default-view rows whose view is no longer in defaultViewObjMap (unchecked) are removed.
		// Non-default rows are kept untouched and are not returned.
		DynamicObjectCollection currentStructureCol = getModel()
				.getEntryEntity("structure");
		Map<Long, DynamicObject> currentStructureMap = new HashMap<>(currentStructureCol.size());

		Iterator<DynamicObject> iterator = currentStructureCol.iterator();
		while (iterator.hasNext()) {
			DynamicObject structureObj = iterator.next();
			DynamicObject viewObj = structureObj.getDynamicObject("view");

			if (viewObj == null) {
				iterator.remove();
				continue;
			}

			if (!viewObj.getBoolean("isdefault")) {
				continue;
			}

			// The removal doubles as the membership test and marks the view as already covered.
			if (defaultViewObjMap.remove(viewObj.getLong("id")) == null) {
				iterator.remove();
				continue;
			}

			long viewId = viewObj.getLong("id");
			currentStructureMap.put(viewId, structureObj);
		}
		return currentStructureMap;
	}

	/**
	 * Returns 0 when the org has no parent.
	 */
	protected long getCurrentParentId() {
		long currentParentId = 0;
		DynamicObject parentObj = (DynamicObject) this.getModel().getValue("parent");
		if (parentObj != null) {
			currentParentId = parentObj.getLong("id");
		}
		return currentParentId;
	}
	
	/**
	 * For view 15, the row takes the org's own parent. For other views, only rows not loaded from
	 * the database get a parent, which the service derives from the org parent and the view. Saved
	 * rows keep their viewparent.
	 */
	protected void setStructureParent(DynamicObject structureObj, long viewId, long currentParentId) {
		// 默认视图
		if (viewId == 15L) {
			setCurrentParent(structureObj, currentParentId);

		} else if (!structureObj.getDataEntityState().getFromDatabase()){
			long viewParentId = OrgUnitServiceHelper.getParentIdBySelfOrOrgUnitView(currentParentId, viewId);

			structureObj.set("viewparent",
					BusinessDataServiceHelper.loadSingleFromCache(
							viewParentId,
							this.dynamicObjectTypeMap.get("parent")));
		}
	}

	/**
	 * Loads the parent with the "parent" type, so dynamicObjectTypeMap must already be set.
	 */
	protected void setCurrentParent(DynamicObject structureObj, long currentParentId) {
		// 无上级时清空视图上级
		if (currentParentId == 0) {
			structureObj.set("viewparent", null);
		} else {
			structureObj.set("viewparent",
					BusinessDataServiceHelper.loadSingleFromCache(currentParentId,
							dynamicObjectTypeMap.get("parent")));
		}
	}

	/**
	 * 校验视图、组织结构数据是否正确
	 *
	 * @param operationEvent
	 */
	private void checkView(DynamicObjectCollection currentStructureCol, Map<Long, DynamicObject> dbStructureViewMap, BeforeDoOperationEventArgs operationEvent) {
		// 检查重复视图
		List<Long> viewIds = new ArrayList<>(currentStructureCol.size());

		// Removes rows with no view and cancels on the first problem found. Example: a saved row
		// with id 100 that the saved copy maps to view 15 but now shows view 20 fails with M00178.
		Iterator<DynamicObject> iterator = currentStructureCol.iterator();
		while (iterator.hasNext()) {
			DynamicObject structureObj = iterator.next();
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			// 删除空数据
			if (viewObj == null) {
				iterator.remove();
				continue;
			}

			long viewId = viewObj.getLong("id");
			// 重复视图
			if (viewIds.contains(viewId)) {
				operationEvent.setCancel(true);
				operationEvent.setCancelMessage(OrgMessage.getMessage("M00177",
						new Object[] { getModel().getDataEntity().getString("name"), viewObj.getString("name") }));
				return;
			}

			viewIds.add(viewId);

			// 仅检查来自数据库的组织结构
			if (!structureObj.getDataEntityState().getFromDatabase()) {
				continue;
			}

			long structureId = structureObj.getLong("id");
			DynamicObject dbViewObj = dbStructureViewMap.get(structureId);

			// 视图不一样
			if (dbViewObj != null && dbViewObj.getLong("id") != viewId) {
				operationEvent.setCancel(true);
				operationEvent.setCancelMessage(OrgMessage.getMessage("M00178",
						new Object[] { dbViewObj.getString("name"), viewObj.getString("name") }));
				return;
			}
		}
	}

	/**
	 * Cancels with M00015 when no view matches the filter. Views 15 and 16 are always kept. Any
	 * other view is kept only when its treetypeid names a property of the org and that boolean
	 * field is true.
	 */
	private void getCheckedViewDynamicObject(BeforeDoOperationEventArgs operationEvent) {
		// 获取已经勾选的视图
		String selectFields = "id,number,name,treetype,treetypeid,isdefault";
		QFilter[] filters = new QFilter[] { getCheckedViewFilter() };

		defaultViewObjMap = BusinessDataServiceHelper.loadFromCache(
				"bos_org_viewschema",
				selectFields,
				filters);
		if (CollectionUtils.isEmpty(defaultViewObjMap)) {
			// 未找到视图
			operationEvent.setCancel(true);
			operationEvent.setCancelMessage(OrgMessage.getMessage("M00015"));
			return;
		}

		DataEntityPropertyCollection properties = getModel().getDataEntity().getDynamicObjectType().getProperties();
		// 清理未勾选权限

		Iterator<Map.Entry<Object, DynamicObject>> iterator = defaultViewObjMap.entrySet().iterator();
		while (iterator.hasNext()) {
			Map.Entry<Object, DynamicObject> viewEntry = iterator.next();
			DynamicObject viewObj = viewEntry.getValue();
			long viewId = viewObj.getLong("id");
			if ((15 == viewId) || (16 == viewId)) {// 默认视图和利润中心视图不为表头生成行权限
				continue;
			}
			boolean checked = false;
			DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
			if (bizObj != null) {
				String propertyName = bizObj.getString("propertyname");
				// The property lookup guards getBoolean against a field name the org type does not
				// have.
				if (properties.get(propertyName) != null && getModel().getDataEntity().getBoolean(propertyName)) {
					checked = true;
				}
			}

			if (!checked) {
				iterator.remove();
			}
		}
	}

	/**
	 * 查询需要创建组织结构的视图（生成权限的视图）
	 * @return
	 */
	protected QFilter getCheckedViewFilter() {
		// Protected so a subclass can widen or narrow the set of views that get structure rows.
		return new QFilter("isdefault", "=", Boolean.TRUE);
	}

	/**
	 * 组织结构集合转组织结构Map
	 * @param dbStructureViewMap  组织结构对应视图Map
	 * @param dbViewStructureMap  视图对应的组织结构Map
	 * @param structureObjCol  组织结构集合
	 */
	private void parseStructureCollectionToMap(Map<Long, DynamicObject> dbStructureViewMap, Map<Long, DynamicObject> dbViewStructureMap, DynamicObjectCollection structureObjCol) {
		// Rows without a view are skipped. If two rows share a view, the later one wins in
		// dbViewStructureMap. A null dbStructureViewMap is allowed and is simply not filled.
		for (DynamicObject structureObj : structureObjCol) {
			DynamicObject viewObj = structureObj.getDynamicObject("view");

			if (viewObj == null) {
				continue;
			}

			if (dbStructureViewMap != null) {
				dbStructureViewMap.put(structureObj.getLong("id"), viewObj);
			}

			dbViewStructureMap.put(viewObj.getLong("id"), structureObj);
		}
	}

	/**
	 * 获取 数据库的组织结构对应视图、视图对应组织结构Map
	 * @param dbStructureMap  数据库组织结构对应的视图Map
	 * @param dbViewStructureMap  数据库视图对应的组织结构Map
	 * @param operationEvent
	 */
	private void getStructureFromDataBase(Map<Long, DynamicObject> dbStructureMap, Map<Long, DynamicObject> dbViewStructureMap, BeforeDoOperationEventArgs operationEvent) {
		// 单据未保存时无需读取
		if (!getModel().getDataEntity().getDataEntityState().getFromDatabase()) {
			return;
		}

		// 从缓存中读取
		DynamicObject orgObj = BusinessDataServiceHelper
				.loadSingleFromCache(this.getModel().getDataEntity().getPkValue(), getModel().getDataEntity().getDynamicObjectType());
		// The org was read as saved but no copy is found, so the save is cancelled with M00062.
		if(orgObj == null) {
			operationEvent.setCancel(true);
			operationEvent.setCancelMessage(BaseMessage.getMessage("M00062"));
			return;
		}

		// 单据已保存时
		parseStructureCollectionToMap(dbStructureMap, dbViewStructureMap, orgObj.getDynamicObjectCollection("structure"));
	}

	private void addDeleteViewConfirm(BeforeDoOperationEventArgs args) {
		// 二次确认后不再检查
		// The flag is set only by confirmCallBack after the user pressed OK, and is
		// consumed here so the confirm prompt reappears on the next separate save.
		if ("1".equals(this.getPageCache().get(SAVE_CONFIRM_FLAG))) {
			this.getPageCache().remove(SAVE_CONFIRM_FLAG);
			return;
		}

		// A JSON map from view number to display name. When the page cache holds no such map, no
		// dropped-view check is done.
		String originalCheckedParentView = getPageCache().get("originalCheckedParentView");
		// 为空时无需判断
		if(StringUtils.isBlank(originalCheckedParentView)){
			return;
		}

		// The TreeMap orders the names by view number in the message. Numbers that are still
		// present as default-view rows are removed below, and what remains are the dropped views.
		@SuppressWarnings("unchecked")
		Map<String, String> checkedParentViewMap = (Map<String, String>)SerializationUtils.fromJsonString(originalCheckedParentView, TreeMap.class);

		// 获取集合
		DynamicObjectCollection structureObjCol = getModel().getDataEntity()
				.getDynamicObjectCollection("structure");

		// 留下的视图在原有checkedParentViewMap中移除
		for(DynamicObject structureObj : structureObjCol){
			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if(viewObj == null){
				continue;
			}

			if (viewObj.getBoolean("isdefault")) {
				checkedParentViewMap.remove(viewObj.getString("number"));
			}
		}

		// 原有视图都被保留了
		if(CollectionUtils.isEmpty(checkedParentViewMap)){
			return;
		}

		StringBuilder bizNames = new StringBuilder();
		boolean first = true;
		String caesura = BaseMessage.getMessage("M00071");// 顿号
		String doubleQuotation = BaseMessage.getMessage("M00072");// 双引号
		// Each name is formatted through the quotation message and joined by the separator.
		// Example: leftovers {"A":"X","B":"Y"} give X and Y quoted with one separator between
		// them.
		for (Map.Entry<String,String> entry : checkedParentViewMap.entrySet()) {
			if (first) {
				first = false;
			} else {
				bizNames.append(caesura);
			}
			bizNames.append(String.format(doubleQuotation, entry.getValue()));
		}

		// This save is cancelled. Choosing OK triggers confirmCallBack, which saves again.
		args.setCancel(true);
		getView().showConfirm(OrgMessage.getMessage("M00190",  new Object[] { bizNames }),
				MessageBoxOptions.OKCancel,
				new ConfirmCallBackListener(SAVE_CONFIRM_FLAG));

	}

	/**
	 * Cancel leaves the save cancelled. OK stores the flag and invokes "save", which reruns
	 * beforeDoOperation, where addDeleteViewConfirm consumes the flag and skips the prompt.
	 */
	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		super.confirmCallBack(evt);
		if(evt.getResult().getValue() == MessageBoxResult.Cancel.getValue()){
			return;
		}

		String callBackId = evt.getCallBackId();
		if(SAVE_CONFIRM_FLAG.equals(callBackId)){
			getPageCache().put(SAVE_CONFIRM_FLAG, "1");
			this.getView().invokeOperation("save");
		}
	}
}
