/*
 * Lets a user pick an entity, lists the organization-relation rules declared on its organization
 * fields, and tests one rule against chosen organizations. Changing the entity rebuilds the
 * relation entry from runtime metadata. Clicking a relation row, or changing the
 * from-organization, clears the result entry and reapplies that row's rule. Each row carries its
 * rule as JSON; the rule is deserialized, rebound to the from-organization field, set as the
 * to-organization field's only relation, and then evaluated to fill the result entry with matching
 * organization ids. F7 lookups on both organization fields need a selected relation row and read
 * its business type columns.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.property.OrgProp;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.entity.property.org.OrgRelationItemDirect;
import kd.bos.entity.property.org.OrgRelationItemOrg;
import kd.bos.entity.property.org.OrgRelationItemType;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RowClickEvent;
import kd.bos.form.control.events.RowClickEventListener;
import kd.bos.form.field.OrgEdit;
import kd.bos.form.field.events.BeforeF7SelectEvent;
import kd.bos.form.field.events.BeforeF7SelectListener;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.metadata.AbstractElement;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.BillEntity;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.EntryEntity;
import kd.bos.metadata.entity.SubEntryEntity;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.org.controller.filter.OrgRelationFilter;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;

/**
 * 组织+关联组织测试工具
 * */
public class OrgRelationCheckPlugin extends AbstractFormPlugin
		implements BeforeF7SelectListener, RowClickEventListener {

	private static final String ENTITY_OBJ = "entityobj";//实体
	private static final String RELATION_TYPE_ENTRY = "relationtypeentry";//组织关联关系
	/**
	 * Result entry whose org column receives the ids matched for the selected rule; it is cleared
	 * before every refresh.
	 */
	private static final String TO_ORG_ENTRY = "toorgentry";

	/**
	 * Row-click listening is attached only when the relation grid exists, since row clicks drive
	 * refreshOrg; the toolbar listener feeds itemClick.
	 */
	@Override
	public void registerListener(java.util.EventObject e) {
		super.registerListener(e);
		OrgEdit fromOrg = this.getControl("fromorg");
		fromOrg.addBeforeF7SelectListener(this);

		OrgEdit toOrg = this.getControl("toorg");
		toOrg.addBeforeF7SelectListener(this);

		EntryGrid relationTypeEntry = this.getControl(RELATION_TYPE_ENTRY);
		if (relationTypeEntry != null) {
			relationTypeEntry.addRowClickListener(this);
		}
		this.addItemClickListeners("toolbarap");
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		// The refresh button rebuilds everything from the current entity, the same as changing
		// entityobj.
		if ("tblrefresh".equals(evt.getItemKey())) {
			refreshAll();
		}
	}

	/**
	 * 点击分录行
	 * */
	@Override
	public void entryRowClick(RowClickEvent evt) {
		Object source = evt.getSource();
		if (source instanceof EntryGrid) {
			String evtKey = ((EntryGrid) source).getKey();
			if (RELATION_TYPE_ENTRY.equals(evtKey)) {
				// Only rows of the relation entry trigger a re-evaluation, and the clicked row
				// index is used rather than the grid selection.
				refreshOrg(evt.getRow());
			}
		}
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String name = e.getProperty().getName();
		if (ENTITY_OBJ.equals(name)) {
			refreshAll();
		} else if ("fromorg".equals(name)) {
			// A new from-organization changes the rule's result, so the selected relation row is
			// re-evaluated; with no selection the index is -1 and refreshOrg only clears the
			// result.
			refreshOrg(getSelectedRowIndex());
		}
	}

	@Override
	public void beforeF7Select(BeforeF7SelectEvent event) {
		String name = event.getProperty().getName();
		if ("fromorg".equals(name)) {
			setOrgFuncId(event, "fromtype");
		} else if ("toorg".equals(name)) {
			// The to-organization lookup is filtered relative to the from-organization, so it is
			// blocked until one is chosen.
			if (getModel().getValue("fromorg") == null) {
				this.getView().showTipNotification(ResManager.loadKDString("请先选择关联组织。",
						"OrgRelationCheckPlugin_0", "bos-org-formplugin", new Object[0]));
				event.setCancel(true);
				return;
			}
			setOrgFuncId(event, "totype");
		}
	}

	/**
	 * Restores the plain captions that refreshOrgPropRelation replaces, and clears both entries
	 * and toorg before reading, so no rows or values from a previous entity survive.
	 */
	private void refreshAll() {
		OrgEdit orgEdit = this.getControl("toorg");
		orgEdit.setCaption(new LocaleString(
				ResManager.loadKDString("本组织", "OrgRelationCheckPlugin_9", "bos-org-formplugin", new Object[0])));

		OrgEdit fromOrgEdit = this.getControl("fromorg");
		fromOrgEdit.setCaption(new LocaleString(
				ResManager.loadKDString("关联组织", "OrgRelationCheckPlugin_10", "bos-org-formplugin", new Object[0])));

		getModel().deleteEntryData(RELATION_TYPE_ENTRY);
		getModel().deleteEntryData(TO_ORG_ENTRY);
		getModel().setValue("toorg", null);

		DynamicObject entityObj = (DynamicObject) getModel().getValue(ENTITY_OBJ);
		if (entityObj != null) {
			readOrgRelation(entityObj);
		}
	}

	/**
	 * 读取组织关联字段关联数据
	 * */
	private void readOrgRelation(DynamicObject entityObj) {
		// Loads the entity's runtime metadata by its primary key; missing metadata or an entity
		// without items ends with a tip and leaves the entries empty.
		String entityId = entityObj.getPkValue().toString();
		EntityMetadata runtimeMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
		if (runtimeMeta == null) {
			this.getView()
					.showTipNotification(
							String.format(
									ResManager.loadKDString("%1$s：获取运行时表单信息失败。", "OrgRelationCheckPlugin_3", "bos-org-formplugin",
											new Object[0])
					,  entityId));
			return;
		}

		List<EntityItem<?>> items = runtimeMeta.getItems();
		if (CollectionUtils.isEmpty(items)) {
			this.getView()
					.showTipNotification(
							String.format(
									ResManager.loadKDString("%1$s：表单不存在字段信息。", "OrgRelationCheckPlugin_4", "bos-org-formplugin",
											new Object[0])
					,  entityId));
			return;
		}

		int count = items.size();
		// Groups rules by organization field, ordered by field key so the rows come out in key
		// order. Fields with no rules are skipped, and the relation type numbers are gathered for
		// one batched lookup.
		Map<OrgField, List<OrgRelationItem>> orgRelationMap = new TreeMap<>(
				Comparator.comparing(AbstractElement::getKey));
		Set<String> relationTypeNumberList = new HashSet<>(count);
		for (EntityItem item : items) {
			if (item instanceof OrgField) {
				OrgField orgField = (OrgField) item;
				List<OrgRelationItem> orgRelation = orgField.getOrgRelation();
				if (CollectionUtils.isEmpty(orgRelation)) {
					continue;
				}
				orgRelationMap.computeIfAbsent(orgField, v -> new ArrayList<>()).addAll(orgRelation);

				for (OrgRelationItem relationItem : orgRelation) {
					OrgRelationItemType relationItemType = relationItem.getType();
					relationTypeNumberList.add(relationItemType.getNumber());
				}
			}
		}
		// No organization field declares a rule, so the relation entry stays empty.
		if (CollectionUtils.isEmpty(orgRelationMap)) {
			return;
		}

		// Both lookups are keyed by number; a type or business number absent from the cache leaves
		// the matching cell null.
		Map<String, DynamicObject> relationIdMap = getRelationType(relationTypeNumberList);
		Map<String, DynamicObject> bizIdMap = getBiz();
		for (Map.Entry<OrgField, List<OrgRelationItem>> entry : orgRelationMap.entrySet()) {
			OrgField orgField = entry.getKey();
			List<OrgRelationItem> orgRelationItemList = entry.getValue();
			for (OrgRelationItem relationItem : orgRelationItemList) {
				int index = getModel().createNewEntryRow(RELATION_TYPE_ENTRY);
				OrgRelationItemType relationItemType = relationItem.getType();
				// The whole rule is stored as JSON so refreshOrg can rebuild it from the row
				// later.
				getModel().setValue("relationitem", SerializationUtils.toJsonString(relationItem), index);
				getModel().setValue("relationtype", relationIdMap.get(relationItemType.getNumber()), index);

				OrgRelationItemDirect direct = relationItem.getDirect();
				getModel().setValue("direct", direct.getIndex(), index);
				getModel().setValue("directname", direct.getDisplay(), index);

				OrgRelationItemOrg org = relationItem.getOrg();
				// tofieldname names the field that owns the rule, and fromfieldname names the
				// field the rule points at; an id not found in the metadata yields an empty name.
				getModel().setValue("tofieldname", getOrgDisplayName(runtimeMeta, orgField), index);
				getModel().setValue("fromfieldname", getOrgDisplayName(runtimeMeta, runtimeMeta.getItemById(org.getId())),
						index);
				// When the direction index is fromorg the business types are swapped: totype gets
				// the relation type's fromtype and fromtype gets its totype. Otherwise they are
				// copied as declared. These two columns later feed the F7 orgFuncId.
				if ("fromorg".equals(direct.getIndex())) {
					getModel().setValue("totype", bizIdMap.get(relationItemType.getFromtype()), index);
					getModel().setValue("fromtype", bizIdMap.get(relationItemType.getTotype()), index);
				} else {
					getModel().setValue("totype", bizIdMap.get(relationItemType.getTotype()), index);
					getModel().setValue("fromtype", bizIdMap.get(relationItemType.getFromtype()), index);
				}
			}
		}
	}

	/**
	 * 获取实体中组织字段的名称
	 * */
	private String getOrgDisplayName(EntityMetadata runtimeMeta, EntityItem item) {
		String orgDisplayName = "";
		if (item == null) {
			return orgDisplayName;
		}

		// The label prefix follows the item's parent: no parent or a bill entity gives the header
		// label, a sub-entry or an entry gives its own label, and any other parent adds no prefix.
		// For key org named Org on the bill header, the result is "(org)" followed by the header
		// label and then "Org".
		EntityItem<?> parentItem = runtimeMeta.getItemById(item.getParentId());
		if (parentItem == null || parentItem instanceof BillEntity) {
			orgDisplayName = ResManager.loadKDString("单头·", "OrgRelationCheckPlugin_5", "bos-org-formplugin", new Object[0]);
		} else {
			// Sub-entry is tested first, so an item that matches both types gets the sub-entry
			// label.
			if (parentItem instanceof SubEntryEntity) {
				orgDisplayName = ResManager.loadKDString("子单体·", "OrgRelationCheckPlugin_6", "bos-org-formplugin", new Object[0]);
			} else if (parentItem instanceof EntryEntity) {
				orgDisplayName = ResManager.loadKDString("单体·", "OrgRelationCheckPlugin_7", "bos-org-formplugin", new Object[0]);
			}
		}

		return String.format("(%s)%s", item.getKey(), orgDisplayName + item.getName());
	}

	/**
	 * 获取组织关联类型
	 */
	private Map<String, DynamicObject> getRelationType(Set<String> numberList) {
		// Loads the relation types whose number is in the set, through the cache, and re-keys them
		// by number, because the cache map is keyed by primary key.
		Map<String, DynamicObject> numberObjMap = new HashMap<>(numberList.size());
		QFilter numberFilter = new QFilter("number", "in", numberList);
		QFilter[] filters = new QFilter[] {numberFilter};
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_org_typerelation", filters);
		if (CollectionUtils.isEmpty(objectMap)) {
			return numberObjMap;
		}

		for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
			DynamicObject obj = entry.getValue();
			numberObjMap.put(obj.getString("number"), obj);
		}
		return numberObjMap;
	}

	/**
	 * Loads every business type with no filter and keys each one by fnumber, the form in which
	 * relation types refer to them.
	 */
	private Map<String, DynamicObject> getBiz() {
		Map<String, DynamicObject> numberObjMap = new HashMap<>(64);
		Map<Object, DynamicObject> objectMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", "id,fnumber,fname",
				null);
		if (CollectionUtils.isEmpty(objectMap)) {
			return numberObjMap;
		}

		for (Map.Entry<Object, DynamicObject> entry : objectMap.entrySet()) {
			DynamicObject obj = entry.getValue();
			numberObjMap.put(obj.getString("fnumber"), obj);
		}
		return numberObjMap;
	}

	/**
	 * 获取组织关联关系分录选中行
	 * */
	private int getSelectedRowIndex() {
		// Only the first selected row counts; -1 means nothing is selected, and callers treat that
		// as cancel or clear.
		EntryGrid relationTypeEntry = getControl(RELATION_TYPE_ENTRY);
		int[] selectRows = relationTypeEntry.getSelectRows();
		if (selectRows == null || selectRows.length == 0) {
			return -1;
		}
		return selectRows[0];
	}

	/**
	 * Passes the selected row's business type number to the lookup as orgFuncId. Without a
	 * selected row the lookup is cancelled, and a null type column leaves the lookup unchanged.
	 */
	private void setOrgFuncId(final BeforeF7SelectEvent event, String typeId) {
		int selectRow = getSelectedRowIndex();
		if (selectRow == -1) {
			this.getView()
					.showTipNotification(ResManager.loadKDString("请先选择一种协作类型。", "OrgRelationCheckPlugin_8", "bos-org-formplugin", new Object[0]));
			event.setCancel(true);
			return;
		}

		DynamicObject bizObj = (DynamicObject) getModel().getValue(typeId, selectRow);
		if (bizObj != null) {
			event.getFormShowParameter().setCustomParam("orgFuncId", bizObj.getString("fnumber"));
		}
	}

	/**
	 * 刷新组织字段值
	 * */
	private void refreshOrg(int rowIndex) {
		// The result entry and toorg are cleared first, so a negative index, a blank row or a
		// missing from-organization leaves an empty result rather than stale ids.
		getModel().deleteEntryData(TO_ORG_ENTRY);
		getModel().setValue("toorg", null);
		if (rowIndex < 0) {
			return;
		}

		Object relationItem = getModel().getValue("relationitem", rowIndex);
		if (StringUtils.isBlank(relationItem)) {
			return;
		}

		// The rule is rebuilt from JSON as a new object, so the changes below apply to this copy
		// and not to the entity's field metadata.
		OrgRelationItem orgRelationItem =
				SerializationUtils.fromJsonString(relationItem.toString(), OrgRelationItem.class);
		refreshOrgPropRelation(orgRelationItem, rowIndex);
		refreshRelationOrg(orgRelationItem);
	}

	/**
	 *  刷新当前组织关联属性
	 */
	private void refreshOrgPropRelation(OrgRelationItem orgRelationItem, int rowIndex) {
		OrgEdit orgEdit = this.getControl("toorg");
		orgEdit.setCaption(new LocaleString(String.format(
				ResManager.loadKDString("本组织%1$s%2$s", "OrgRelationCheckPlugin_1", "bos-org-formplugin", new Object[0]), "-",
				getModel().getValue("tofieldname", rowIndex))));

		OrgProp orgProp = (OrgProp) orgEdit.getProperty();
		OrgRelationItemOrg org = orgRelationItem.getOrg();
		OrgEdit fromOrgEdit = this.getControl("fromorg");
		fromOrgEdit.setCaption(new LocaleString(String.format(
				ResManager.loadKDString("关联组织%1$s%2$s", "OrgRelationCheckPlugin_2", "bos-org-formplugin", new Object[0]), "-",
				getModel().getValue("fromfieldname", rowIndex))));

		// Repoints the rule's org at the from-organization control, so the toorg property
		// evaluates the rule against this form's fromorg field instead of the entity's original
		// field.
		org.setId(fromOrgEdit.getId());
		org.setNumber(fromOrgEdit.getKey());
		org.setName(fromOrgEdit.getProperty().getDisplayName().getLocaleValue());

		List<OrgRelationItem> orgRelation = new ArrayList<>(1);
		orgRelation.add(orgRelationItem);
		// Replacing the list means toorg carries only the rule of the selected row.
		orgProp.setOrgRelation(orgRelation);
	}

	/**
	 * 刷新和当前组织关联的关联组织
	 * */
	private void refreshRelationOrg(OrgRelationItem orgRelationItem) {
		DynamicObject fromOrgObj = (DynamicObject) getModel().getValue("fromorg");
		if (fromOrgObj == null) {
			return;
		}

		// The rule's valid map, plus the from-organization's primary key, is passed through a list
		// parameter, which OrgRelationFilter reads to compute the related organization ids.
		Map<String, Object> mapRet = orgRelationItem.toValidMap();
		mapRet.put("orgpkid", fromOrgObj.getPkValue());
		ListShowParameter listShowParameter = new ListShowParameter();
		listShowParameter.setCustomParam("orgRelation", mapRet);
		OrgRelationFilter relationFilter = new OrgRelationFilter(listShowParameter);
		List<Long> bizRelationOrgIds = relationFilter.getOrgIds();
		if (CollectionUtils.isEmpty(bizRelationOrgIds)) {
			return;
		}

		// Rows are created in one batch and filled in the filter's order, one id per row.
		int[] indexArr = getModel().batchCreateNewEntryRow(TO_ORG_ENTRY, bizRelationOrgIds.size());
		int index = 0;
		for (Long relationOrgId : bizRelationOrgIds) {
			getModel().setValue("org", relationOrgId, indexArr[index++]);
		}
	}
}
