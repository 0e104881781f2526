/*
 * Organization edit form that controls which organization-business checkboxes are shown, locked,
 * relabelled or reset. After binding it caches the organization management mode, locks fields by
 * mode, shows up to ten preset business fields, and locks and relabels fields whose structure
 * entries are frozen. It also shows or hides the enterprise tab by organization pattern. Changing
 * orgpattern reruns the tab logic and, in mode 3, can force fisaccounting on. Unticking another
 * boolean on a saved organization is reverted when the organization heads a view of that business.
 * The page cache keys orgmanagemode and treetype are written during afterBindData.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.form.container.Tab;
import kd.bos.form.field.FieldEdit;
import kd.bos.org.model.OrgParam;
import kd.bos.org.service.common.OrgParamValidator;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class OrgBillPlugin extends OrgFormPlugin {

	/**
	 * 隐藏信息面板-企业标签页
	 */
	private static final String HIDENINFO_TABPAGEAP = "tabpageap";

	/**
	 * 绑定数据完成后，裁剪视图
	 */
	@Override
	public void afterBindData(EventObject e) {

		// 初始化字段名
		super.afterBindData(e);

		DynamicObject dataEntity = this.getModel().getDataEntity();

		// 是否锁定组织字段
		this.lockOrgUnitBiz(dataEntity);

		// 处理隐去信息面板
		this.hiddenCompanyPanel(dataEntity);

		// The lock and panel steps can call setValue, for example fisaccounting on new group-mode
		// organizations or clearing tax numbers for pattern types 3 and 4; clearing the changed
		// flag keeps these from counting as user edits.
		this.getView().getModel().setDataChanged(false);

	}

	@Override
	protected boolean isSetOrgPatternForGalaxy(DynamicObject dataEntity) {
		// The super result is ignored; this override returns true on every path.
		super.isSetOrgPatternForGalaxy(dataEntity);

		// 修改操作
		long orgId = dataEntity.getLong("id");
		// Existing organizations (id above 0) keep their pattern.
		if (orgId > 0) {
			return true;
		}

		// New organizations with a parent get pattern id 4 unless the parent is the root and the
		// corporate count check on a fresh OrgParam passes. Example: a new organization under the
		// root with the check passing gets 1; under any other parent it gets 4.
		long orgPatternId = 4L;

		// 1.若父组织为空，不设置组织形态
		DynamicObject parentObj = dataEntity.getDynamicObject("parent");
		if (null == parentObj) {
			return true;
		}

		// 2.父组织为根组织且通过企业组织数量许可校验时，组织形态取1
		long rootOrgId = OrgUnitServiceHelper.getRootOrgId();
		if (rootOrgId == parentObj.getLong("id") && OrgParamValidator.checkCorporateLimitCountOfGalaxy(new OrgParam())) {
			orgPatternId = 1L;
		}

		this.getModel().setValue("orgpattern", orgPatternId);

		return true;
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		if ("orgpattern".equals(proName)) {
			// The pattern is read from the row of the first change.
			DynamicObject obj = e.getChangeSet()[0].getDataEntity();
			this.hiddenCompanyPanel(obj);
			DynamicObject patternObj = obj.getDynamicObject("orgpattern");
			if (patternObj == null) {
				return;
			}
			long patternId = patternObj.getLong("id");
			// lockOrgUnitBiz cached the mode in afterBindData; in mode 3, pattern 7 or 1 forces
			// fisaccounting to true.
			String orgManageMode = this.getPageCache().get("orgmanagemode");
			if (Integer.toString(3).equals(orgManageMode)
					&& (patternId == 7L
							|| patternId == 1L)) {
				this.getModel().setValue("fisaccounting", Boolean.TRUE);
			}
		} else {
			// Every other property goes to the business check with the new value of the first
			// change.
			this.bizPropertyChanged(proName, e.getChangeSet()[0].getNewValue());
		}
	}

	/**
	 * 组织承载业务变更
	 *
	 * @param proName 字段名
	 * @param value   值
	 */
	private void bizPropertyChanged(String proName, Object value) {
		// Acts only when a boolean becomes false; true values and non-boolean fields return at
		// once.
		if (!(value instanceof Boolean)) {
			return;
		}

		if (Boolean.parseBoolean(value.toString())) {
			return;
		}

		DynamicObject dataEntity = this.getModel().getDataEntity();
		// A new organization has nothing stored yet, so there is no structure to check.
		if (!dataEntity.getDataEntityState().getFromDatabase()) {
			return;
		}

		// Reloads the stored organization so the structure entries reflect saved data, not unsaved
		// edits.
		DynamicObject orgObj = BusinessDataServiceHelper.loadSingleFromCache(dataEntity.getPkValue(),
				dataEntity.getDynamicObjectType());
		if (orgObj == null) {
			return;
		}

		// 组织架构分录
		DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
		for (DynamicObject structureObj : structureObjCol) {
			// 只处理视图中无上级且非叶子的节点
			DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
			// Only structure nodes with no view parent that are not leaves count, meaning this
			// organization heads a tree with children in that view.
			if (parentObj != null || structureObj.getBoolean("isleaf")) {
				continue;
			}

			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if (viewObj == null) {
				continue;
			}

			DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
			if (bizObj == null) {
				continue;
			}

			// Reloads the business definition to read its propertyname and fname.
			bizObj = BusinessDataServiceHelper.loadSingleFromCache(bizObj.getPkValue(), "bos_org_biz");
			if (bizObj == null) {
				continue;
			}

			// Keeps only the business whose checkbox was just changed.
			if (!Objects.equals(proName, bizObj.get("propertyname"))) {
				continue;
			}

			this.getView().showTipNotification(OrgMessage.getMessage("M00225", bizObj.getString("fname")), 5000);

			// Wrapping the revert in beginInit/endInit keeps it from raising another property
			// change that would re-enter this handler; updateView then refreshes the field.
			// Example: unticking a business while the organization heads a view of it shows the
			// tip and re-ticks the box.
			this.getModel().beginInit();
			this.getModel().setValue(proName, Boolean.TRUE);
			this.getModel().endInit();
			this.getView().updateView(proName);

			// One matching view is enough to revert the field.
			break;
		}
	}

	/**
	 * 根据不同的组织模式锁定所需字段
	 *
	 * @param orgObj 组织动态对象
	 */
	private void lockOrgUnitBiz(DynamicObject orgObj) {
		// A set, because the frozen step may add names that are already collected.
		Set<String> lockProperties = new HashSet<>(64);

		int orgManageMode = OrgUnitServiceHelper.getOrgmanageMode();
		// Cached as a string for propertyChanged to compare.
		this.getPageCache().put("orgmanagemode", Integer.toString(orgManageMode));

		Long orgID = (Long) orgObj.getPkValue();
		// Business definitions keyed by primary key; lockFreezeBiz looks them up by the key of
		// each view's treetypeid.
		Map<Object, DynamicObject> bizMap = BusinessDataServiceHelper.loadFromCache("bos_org_biz", null);
		if (1 == orgManageMode) {
			this.lockOrgUnitBizWhenSingleMode(orgID, bizMap, lockProperties);
		} else {
			this.lockOrgUnitBizWhenGroupMode(orgID, lockProperties);
		}

		// 展示维护组织承载业务的字段
		this.showPresetBiz(bizMap, orgObj);

		// 冻结的组织承载业务也需要锁定
		this.lockFreezeBiz(bizMap, lockProperties);

		if (lockProperties.isEmpty()) {
			return;
		}

		this.getView().setEnable(Boolean.FALSE, lockProperties.toArray(new String[0]));
	}

	/**
	 * 单体模式
	 *
	 * @param orgID          组织主键
	 * @param bizMap         组织承载业务字段集合
	 * @param lockProperties 锁定字段名
	 */
	private void lockOrgUnitBizWhenSingleMode(long orgID, Map<Object, DynamicObject> bizMap,
			Set<String> lockProperties) {
		// 根组织锁定是否核算
		if (OrgUnitServiceHelper.getRootOrgId() == orgID) {
			// In single mode the root organization locks only fisaccounting.
			lockProperties.add("fisaccounting");
		} else {
			// 统一锁定所有组织承载业务.
			for (DynamicObject dyo : bizMap.values()) {
				// Every other organization locks each business field that has a property name.
				String propertyName = dyo.getString("propertyname");
				if (StringUtils.isBlank(propertyName)) {
					continue;
				}

				lockProperties.add(propertyName);
			}
		}
	}

	/**
	 * 集团模式
	 *
	 * @param orgID          组织主键
	 * @param lockProperties 锁定字段名
	 */
	private void lockOrgUnitBizWhenGroupMode(long orgID, Set<String> lockProperties) {
		// 根组织锁定是否核算
		if (OrgUnitServiceHelper.getRootOrgId() == orgID) {
			// In group mode the root organization locks fisaccounting.
			lockProperties.add("fisaccounting");
		}

		// 新增组织默认为核算组织
		if (orgID == 0L) {
			// A new organization has key 0 and starts as an accounting organization; afterBindData
			// clears the resulting changed flag.
			this.getModel().setValue("fisaccounting", Boolean.TRUE);
		}
	}

	/**
	 * 展示预置组织承载业务的字段
	 *
	 * @param bizMap 组织承载业务缓存
	 * @param orgObj 组织对象
	 */
	private void showPresetBiz(Map<Object, DynamicObject> bizMap, DynamicObject orgObj) {
		int count = bizMap.size();
		// 缓存可见的预置组织承载业务.
		Map<String, DynamicObject> visibleMap = new HashMap<>(count);
		// 储存该组织已经启用的组织职能.
		List<String> oldDutyList = new ArrayList<>(count);
		// 获取本次打开页面需显示的预置组织承载业务
		this.getShowPresetBiz(bizMap, orgObj, visibleMap, oldDutyList);
		// 储存--用于判断修改后组织职能是否已经被占用.
		this.getPageCache().put("treetype", SerializationUtils.toJsonString(oldDutyList));

		// 展示维护组织承载业务
		for (int i = 1; i <= 10; i++) {
			// Fixed slots fispresetbiz1 to fispresetbiz10: a slot in visibleMap is shown with the
			// business name as text and caption, any other slot is hidden. Example: if only slots
			// 2 and 5 are in visibleMap, the other eight are hidden.
			String propertyName = "fispresetbiz" + i;
			DynamicObject bizObj = visibleMap.get(propertyName);
			if (bizObj == null) {
				this.getView().setVisible(Boolean.FALSE, new String[] { propertyName });
				continue;
			}

			this.getView().setVisible(Boolean.TRUE, new String[] { propertyName });
			String bizName = bizObj.getString("fname");
			FieldEdit bizField = this.getControl(propertyName);
			if (bizField != null) {
				bizField.setText(bizName);
				bizField.setCaption(new LocaleString(bizName));
			}
		}
	}

	/**
	 * 获取本次打开页面需显示的预置组织承载业务
	 *
	 * @param bizMap      组织承载业务
	 * @param orgObj      组织对象
	 * @param visibleMap  预置承载业务可见的
	 * @param oldDutyList 已被使用的组织职能，用于校验--组织职能是否已被使用
	 */
	private void getShowPresetBiz(Map<Object, DynamicObject> bizMap, DynamicObject orgObj,
			Map<String, DynamicObject> visibleMap, List<String> oldDutyList) {

		for (DynamicObject bizObj : bizMap.values()) {
			String propertyName = bizObj.getString("propertyname");
			if (StringUtils.isBlank(propertyName)) {
				continue;
			}
			// Every business field with a property name gets its name as text, even one hidden
			// just below.
			FieldEdit bizField = this.getControl(propertyName);
			if (bizField != null) {
				String bizName = bizObj.getString("fname");
				bizField.setText(bizName);
			}

			// 禁用、不可见、不能主数据维护的隐藏
			if (!bizObj.getBoolean("enable") || !bizObj.getBoolean("visiable") || !bizObj.getBoolean("basemaintain")) {
				// A hidden business is added to neither oldDutyList nor visibleMap.
				this.getView().setVisible(Boolean.FALSE, new String[] { propertyName });
				continue;
			}
			// 组织是否使用该归属，并且不是新增组织
			if (orgObj.getBoolean(propertyName) && orgObj.getLong("id") != 0L) {
				String treeType = bizObj.getString("fnumber");
				oldDutyList.add(treeType);
			}

			// Only preset fields go into visibleMap, which showPresetBiz reads for slots 1 to 10.
			if (propertyName.startsWith("fispresetbiz")) {
				visibleMap.put(propertyName, bizObj);
			}
		}
	}

	/**
	 * 控制企业面板显示
	 *
	 * @param obj 组织数据对象
	 */
	private void hiddenCompanyPanel(DynamicObject obj) {
		DynamicObject patternObj = obj.getDynamicObject("orgpattern");
		// 组织形态为空
		if (patternObj == null) {
			// With no pattern the enterprise tab is hidden.
			this.getView().setVisible(Boolean.FALSE, new String[] { OrgBillPlugin.HIDENINFO_TABPAGEAP });
			return;
		}

		String patterntype = patternObj.getString("patterntype");
		// Pattern types 1 and 2 show the enterprise tab.
		if ("1".equals(patterntype)
				|| "2".equals(patterntype)) {
			this.getView().setVisible(Boolean.TRUE, new String[] { OrgBillPlugin.HIDENINFO_TABPAGEAP });
		} else {
			this.getView().setVisible(Boolean.FALSE, new String[] { OrgBillPlugin.HIDENINFO_TABPAGEAP });
			// The enterprise tab is hidden, so the form switches to tabpageap1.
			Tab tab = this.getControl("tabap");
			tab.activeTab("tabpageap1");

			// Types 3 and 4 also clear the credit code and the tax number.
			if ("3".equalsIgnoreCase(patterntype) || "4".equalsIgnoreCase(patterntype)) {
				this.getModel().setValue("uniformsocialcreditcode", "");
				this.getModel().setValue("ftaxregnum", "");
			}
		}
	}

	/**
	 * 处理冻结组织承载业务
	 *
	 * @param bizMap         组织承载业务缓存
	 * @param lockProperties 锁定的组织承载业务字段
	 */
	private void lockFreezeBiz(Map<Object, DynamicObject> bizMap, Set<String> lockProperties) {
		// Reads the structure entries from the current model, not from stored data as
		// bizPropertyChanged does.
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("structure");
		List<String> freezeProperties = new ArrayList<>(entryEntity.size());
		for (DynamicObject structureObj : entryEntity) {
			if (!structureObj.getBoolean("isfreeze")) {
				continue;
			}

			DynamicObject viewObj = structureObj.getDynamicObject("view");
			if (viewObj == null) {
				continue;
			}

			DynamicObject viewBizObj = viewObj.getDynamicObject("treetypeid");
			if (viewBizObj == null) {
				continue;
			}

			// bizMap is keyed by primary key, so the key of the view's treetypeid finds its
			// definition.
			DynamicObject bizObj = bizMap.get(viewBizObj.getPkValue());
			if (bizObj == null) {
				continue;
			}

			String property = bizObj.getString("propertyname");
			if (StringUtils.isNotBlank(property)) {
				freezeProperties.add(property);
			}
		}

		if (freezeProperties.isEmpty()) {
			return;
		}

		// Frozen fields join the lock set, and each found field's caption gets the M00069 message
		// text appended to its property display name.
		lockProperties.addAll(freezeProperties);
		String freezeLabel = BaseMessage.getMessage("M00069");
		for (String property : freezeProperties) {
			FieldEdit bizField = this.getControl(property);
			if (bizField == null) {
				continue;
			}

			LocaleString displayName = bizField.getProperty().getDisplayName();
			if (displayName == null) {
				continue;
			}

			bizField.setCaption(new LocaleString(displayName.getLocaleValue() + freezeLabel));
		}
	}

}
