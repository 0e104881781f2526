/*
 * Drives an organization tree list: a lazily loaded org tree whose focused node filters the bill
 * list beside it. initializeTree resolves the org function type and view scheme number, then
 * initRootNode builds the root. Tree queries all go through OrgTreeParam objects from
 * getOrgTreeParam, which combine base-data controller filters, a subclass hook filter and, when in
 * range, the list's own filters. Toolbar items and operations open the change record, sort and
 * edit forms and run a health check, and closedCallBack patches tree nodes and reloads the list.
 * The field isShowDisableChanged is set in beforePropertyChanged and cleared in propertyChanged;
 * while it is set, the refresh, expand and click handlers do nothing.
 */
package kd.bos.orgview;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.BaseShowParameter;
import kd.bos.base.BasedataHelper;
import kd.bos.base.IBasedataController;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.BaseMessageUtils;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.bill.BillOperationStatus;
import kd.bos.bill.BillShowParameter;
import kd.bos.bill.OperationStatus;
import kd.bos.cache.CacheFactory;
import kd.bos.cache.DistributeCacheHAPolicy;
import kd.bos.cache.DistributeSessionlessCache;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.BasedataEntityType;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.EntityType;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.Donothing;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.ConfirmTypes;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.AfterQueryOfExportEvent;
import kd.bos.form.events.BeforeDoOperationEventArgs;
import kd.bos.form.events.BeforeQueryOfExportEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.HyperLinkClickArgs;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.field.events.BaseDataCustomControllerEvent;
import kd.bos.form.field.events.BasedataControllerSourceEnum;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.BillList;
import kd.bos.list.IListView;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.mvc.list.ListView;
import kd.bos.mvc.list.TreeListModel;
import kd.bos.org.controller.filter.OrgFilterCacheKey;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.opplugin.common.OrgFieldLengthValidator;
import kd.bos.org.utils.OrgBillListCommon;
import kd.bos.org.utils.OrgTreeBuilder;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 *
 * 组织视图树列表.
 *
 */
public class OrgViewTreeListPlugin extends StandardTreeListPlugin {

	public static final Log logger = LogFactory.getLog(OrgViewTreeListPlugin.class);

	/** 组织职能功能ID */
	public static final String ORG_FUNC_ID = "orgFuncId";
	/** 组织视图方案编码 */
	public static final String ORG_VIEW_SCHEME_NUMBER = "orgViewSchemeNumber";
	public static final String KEY_ORGF7_TITLE = ".orgF7Title";

	/** 维度属性标识 */
	protected static final String KEY_ORG_VIEW_PROPERTY_NAME = ".orgViewPropertyName";
	/** 是否查询单据列表标识 */
	private boolean isSearchClick = false;

	/**
	 * F7 style codes that getOrgTreeParam compares with ListShowParameter.getF7Style(); a lookup
	 * opened with either style still builds its root inside the list filter range.
	 */
	private static final int F7_STYLE_DEFAULT = 0;
	private static final int F7_STYLE_CONTROLLED = 3;

	/** 组织表名 */
	private static final String TABLE_T_ORG_STRUCTURE = "t_org_structure";

	/** 基础资料维控件的过滤条件 */
	private List<QFilter> controllerFilters = null;
	/**
	 * Created on first use by getDistributeCache and kept for the life of this plugin instance.
	 */
	private DistributeSessionlessCache cache;
	/** 组织类型 */
	private String orgViewType;
	/** 组织视图方案编码 */
	private String orgViewSchemeNumber;
	/**
	 * 健康检查
	 */
	private static final String HEALTH_CHECK = "healthcheck";
	/**
	 * 显示禁用状态变更后相关的业务逻辑不执行
	 */
	private boolean isShowDisableChanged;

	/**
	 * The tree model is told not to jump back to the root after a query, and this is done before
	 * the base class runs its own initialization.
	 */
	@Override
	public void initialize() {
		// 查询后不返回根节点
		((TreeListModel) this.getTreeModel()).setGobackToRoot(Boolean.FALSE);
		super.initialize();
	}

	@Override
	public void initializeTree(EventObject e) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// Logs the caller's custom params and preset list filters, which decide the root, the
		// scheme and the filter range built below.
		logger.info("【组织查询】初始化参数：" + formShowParameter.getCustomParams());
		logger.info("【组织查询】业务设置的初始化过滤条件：" + ((ListShowParameter) formShowParameter).getListFilterParameter()
				.getQFilters());
		// Runs before initializeOrgView so a subclass can set the type and scheme number first;
		// initializeOrgView then keeps them, because it returns early when both are already set.
		beforeInitializeOrgView();
		// 初始化组织视图类型和视图方案编码
		this.initializeOrgView();
		// 缓存是否锁定职能控制的缓存
		this.cacheLockDutyCombo();

		// initOrgId is the org to focus after loading. It is cached only when it differs from
		// initRootOrgId; for example initOrgId 200 with initRootOrgId 100 is cached, while 100 and
		// 100 is not, and then the root's children load at once.
		Object initOrgId = formShowParameter.getCustomParam("initOrgId");
		if(StringUtils.isNotBlank(initOrgId) && !initOrgId.equals(formShowParameter.getCustomParam("initRootOrgId"))){
			this.getPageCache().put("initOrgId",initOrgId.toString());
		}
		// Must come after initOrgId is cached, because initRootNode reads that page cache key to
		// decide whether to load the root's children now.
		initRootNode();

	}

	/**
	 * 初始化组织视图方案参数。
	 */
	public void initializeOrgView() {
		// “组织视图类型”和”组织视图方案编码“已存在时，不再初始化。
		if (StringUtils.isNotBlank(this.getOrgViewType()) && StringUtils.isNotBlank(this.getOrgViewNumber())) {
			// Keeps values that a subclass or an earlier call already set, whether they are held
			// in the fields or in the page cache.
			return;
		}
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		// The returned map is keyed by ORG_FUNC_ID and ORG_VIEW_SCHEME_NUMBER, and
		// getDefaultViewType is passed in as the fallback type.
		Map<String, String> initializeOrgView = OrgBillListCommon.getInitializeOrgView(formShowParameter,
				this.getDefaultViewType());

		// 初始化组织视图类型和视图方案编码，业务可重写。
		this.setOrgViewType(initializeOrgView.get(OrgViewTreeListPlugin.ORG_FUNC_ID));
		// Each setter writes the value to the field, the form's custom params and the page cache,
		// so later requests can read it back through the getters.
		this.setOrgViewNumber(initializeOrgView.get(OrgViewTreeListPlugin.ORG_VIEW_SCHEME_NUMBER));
		logger.info("组织树视图方案参数初始化后表单参数：" + formShowParameter.getCustomParams());
	}

	/**
	 * 初始化组织视图方案参数前，钩子方法。应用于业务重写，扩展初始化参数操作。
	 */
	protected void beforeInitializeOrgView() {
		logger.debug("使用默认视图方案加载方式。");
	}

	/**
	 * 缓存职能组合框，是否锁定控制信息（控制框是否可编辑）。
	 */
	private void cacheLockDutyCombo() {
		// A missing "islockfunc" param counts as false, and the flag is cached as the text "true"
		// or "false".
		Boolean isLockDutyCombo = (Boolean) this.getView().getFormShowParameter().getCustomParam("islockfunc");
		// 默认值
		if (isLockDutyCombo == null) {
			isLockDutyCombo = Boolean.FALSE;
		}
		this.getPageCache().put("islockfunc", Boolean.toString(isLockDutyCombo));
	}

	/**
	 * 默认职能.
	 *
	 * @return
	 */
	protected String getDefaultViewType() {
		return "15";
	}

	/**
	 * 单组织模式下默认包含下级，设置显示禁用控件，并聚焦根节点。
	 *
	 */
	@Override
	public void afterCreateNewData(EventObject e) {
		// Turns on "include children" in single-org license mode, sets how the show-disabled
		// checkbox looks, then focuses the root that initRootNode placed in the model.
		super.afterCreateNewData(e);
		if (LicenseServiceHelper.isSingleOrgManageMode()) {
			getModel().setValue("chkincludechild", Boolean.TRUE);
		}
		showDisabledOrg((ListShowParameter) getView().getFormShowParameter(), getOrgViewType());
		TreeNode root = this.getTreeModel().getRoot();
		if (root != null) {
			this.getTreeListView().getTreeView().focusNode(root);
		}
	}

	/**
	 * 构建树列表过滤条件.
	 *
	 * 当业务设计的 bos 树列表，重写 buildTreeListFilter() 方法时，需要继承此方法。
	 *
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// 取消默认处理，由本插件构造过滤条件
		e.setCancel(true);
		// 执行查询按钮后，查询数据而非下级数据
		if (isSearchClick) {
			// A quick search from the filter container sets isSearchClick. The event is already
			// cancelled, so no node filter is added and the list shows the search result instead
			// of the focused node's subtree.
			return;
		}

		// 其它节点映射相应的过滤条件
		QFilter subOrgFilter = getBuildTreeListFilter(e.getNodeId().toString());
		// A null filter means a blank node id, the virtual root "0", or an org with no structure
		// row in the scheme; in each case no node restriction is added.
		if (subOrgFilter == null) {
			return;
		}

		e.addQFilter(subOrgFilter);
	}

	/**
	 * Supplies a node's children fresh from the service. It is skipped while a show-disabled
	 * change is pending, because propertyChanged rebuilds the whole tree then.
	 */
	public void refreshNode(RefreshNodeEvent e) {
		if (this.isShowDisableChanged) {
			return;
		}
		String nodeId = e.getNodeId().toString();
		OrgTreeParam param = this.getOrgTreeParam(Long.parseLong(nodeId));
		e.setChildNodes(OrgUnitServiceHelper.getTreeChildren(param));
	}

	/**
	 * 构建过滤树列表过滤条件.
	 *
	 * @param nodeId
	 * @return
	 */
	private QFilter getBuildTreeListFilter(String nodeId) {
		// "0" is the id of the virtual "All" root built in initRootNode, so selecting it leaves
		// the list unfiltered by node.
		if (StringUtils.isBlank(nodeId) || "0".equals(nodeId)) {
			return null;
		}

		String orgFilterPro;
		String parentFilterPro;
		String longNumberFilterPro;
		// With the default "id" key the list entity reaches the structure fields through the
		// "structure." prefix; any other key means the list entity holds org, parent and
		// longnumber directly.
		if ("id".equals(getListPKPropertyName())) {
			orgFilterPro = "structure.vieworg";
			parentFilterPro = "structure.viewparent";
			longNumberFilterPro = "structure.longnumber";
		} else {
			orgFilterPro = "org";
			parentFilterPro = "parent";
			longNumberFilterPro = "longnumber";
		}

		// Node ids are numeric org ids, so a non-numeric id throws NumberFormatException here.
		long orgId = Long.parseLong(nodeId);
		QFilter subOrgFilter;
		// isIncludeGrand treats a missing "include children" value as true, so the default is the
		// whole subtree.
		if (this.isIncludeGrand()) {
			// 当前节点的所有下级节点：[方案编号] = orgViewNumber and [长编码] like [树节点的长编码]!%
			String orgViewNumber = this.getOrgViewNumber();

			QFilter viewFilter = new QFilter("view.number", "=", orgViewNumber);
			QFilter orgFilter = new QFilter("org", "=", orgId);

			QFilter[] filters = {viewFilter, orgFilter};

			// Reads the node's long number within the current scheme; the same org can have a
			// different long number in another scheme.
			DynamicObject structObj = BusinessDataServiceHelper.loadSingleFromCache("bos_org_structure",
					"longnumber", filters);
			if (structObj == null) {
				return null;
			}

			// "!" separates long number levels. For "A!B" the pattern is "A!B!%", which matches
			// "A!B!C" and "A!B!C!D" but not "A!BC" or "A!B" itself.
			String longNumberFilter = structObj.getString("longnumber")
					+ "!" + "%";
			subOrgFilter = QFilter.like(longNumberFilterPro, longNumberFilter);
		} else {
			// 仅直接下级节点
			subOrgFilter = new QFilter(parentFilterPro, "=", orgId);
		}

		// 增加当前节点
		QFilter currentOrgFilter = new QFilter(orgFilterPro, "=", orgId);
		// The like pattern and the parent filter both leave out the node itself, so OR-ing in the
		// org filter keeps it in the list. For org 100 without children this gives org = 100 OR
		// parent = 100.
		currentOrgFilter = currentOrgFilter.or(subOrgFilter);
		return currentOrgFilter;
	}

	/**
	 * 显示被封存组织.
	 *
	 */
	public void showDisabledOrg(ListShowParameter listShowParameter, String orgFuncId) {
		// Does nothing when the form has no "isshowdisabled" field.
		FieldEdit showDisableEdit = (FieldEdit) this.getControl("isshowdisabled");
		if (null == showDisableEdit) {
			return;
		}
		// 设置屏蔽和启用状态
		if (!listShowParameter.isLookUp()) {
			// In a plain list the checkbox is only made visible for orgFuncId "01", which the
			// code's own comment marks as administrative organization; for other types its
			// visibility is left as designed.
			if ("01".equals(orgFuncId)) {// 只有行政组织才显示出
				this.getView().setVisible(Boolean.TRUE, "isshowdisabled");
			}
		} else if (!listShowParameter.isF7ClickByFilter()) {
			// A lookup not opened from a filter field always hides the checkbox.
			this.getView().setVisible(Boolean.FALSE, "isshowdisabled");
		} else {
			// A lookup opened from a filter field shows the checkbox and picks its caption by org
			// type: "show frozen" for "01", "show disabled" for all others.
			this.getView().setVisible(Boolean.TRUE, "isshowdisabled");
			if ("01".equals(orgFuncId)) {// 行政组织显示“封存”
				showDisableEdit.setCaption(
						new LocaleString(ResManager.loadKDString("显示封存", "OrgViewTreeListPlugin_7", "bos-org-formplugin", new Object[0])));
			} else {
				showDisableEdit.setCaption(
						new LocaleString(ResManager.loadKDString("显示禁用", "OrgViewTreeListPlugin_8", "bos-org-formplugin", new Object[0])));
			}
		}
	}

	/**
	 * 基础资料维控件，加载数据时的构造查询条件，树列表调用。
	 *
	 * @param qFilters
	 */
	public void buildBaseDataControllerTreeFilter(List<QFilter> qFilters) {
		// Tree variant: isAddListFilter false makes getBillListEntityType always use an org
		// entity, never the list entity.
		buildBaseDataControllerFilter(qFilters, false);
	}

	/**
	 * 基础资料维控件，加载列表数据时构造查询条件，单据列表调用。
	 *
	 * @param qFilters
	 */
	public void buildBaseDataControllerListFilter(List<QFilter> qFilters) {
		// List variant: isAddListFilter true lets a non-F7 view use its own list entity's
		// controllers.
		buildBaseDataControllerFilter(qFilters, true);
	}

	/**
	 * 构造F7或者单据列表加载时基础资料基础资料维控件的查询条件
	 * @param qFilters
	 */
	public void buildBaseDataControllerFilter(List<QFilter> qFilters, boolean isAddListFilter) {
		// The controller filters are computed once and then reused, except when the list entity
		// alias is t_org_structure, where they are rebuilt on every call. Either way they are
		// appended to qFilters, which the caller owns.
		ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();

		EntityType dataEntityType = ((IListView) getView()).getListModel().getDataEntityType();

		// 查询组织相关的单据列表 || F7，加入基础资料控制维
		if (controllerFilters == null || TABLE_T_ORG_STRUCTURE.equalsIgnoreCase(dataEntityType.getAlias())) {
			// 业务可能没有业务属性，所以使用形式参数传递
			String orgViewType = getOrgViewType();
			// The type and scheme are put into the show parameter because the event passed to the
			// controllers carries that parameter, and not every entity has matching properties.
			listShowParameter.setCustomParam(ORG_FUNC_ID, orgViewType);
			listShowParameter.setCustomParam(ORG_VIEW_SCHEME_NUMBER, getOrgViewNumber());
			BaseDataCustomControllerEvent event = new BaseDataCustomControllerEvent(this, listShowParameter,
					BasedataControllerSourceEnum.F7);

			// The entity type decides which base-data controller plugins are created below.
			BasedataEntityType entityType = getBillListEntityType(orgViewType, isAddListFilter, dataEntityType);

			// Each controller adds its filters to the shared event, and event.getQfilters() then
			// returns the combined list.
			List<IBasedataController> controllers = BasedataHelper.createPlugin(entityType.getBasedataControllersProp());

			for (IBasedataController controller : controllers) {
				controller.buildBaseDataCoreFilter(event);
			}
			// 缓存起来，提升性能
			controllerFilters = event.getQfilters();
		}
		if (!CollectionUtils.isEmpty(controllerFilters)) {
			qFilters.addAll(controllerFilters);
		}
	}

	/**
	 * 获取单据列表类型
	 * @param orgViewType
	 * @param isAddListFilter
	 * @param dataEntityType
	 * @return
	 */
	private BasedataEntityType getBillListEntityType(String orgViewType, boolean isAddListFilter, EntityType dataEntityType) {
		BasedataEntityType entityType = null;
		// F7 | bos_positionorg | bos_adminorg
		if (isAddListFilter && !isOrgF7()) {
			// A bill-list filter on a non-lookup view uses the list's own entity, cast to
			// BasedataEntityType.
			entityType = ((BasedataEntityType) dataEntityType);
		}

		if (entityType == null) {
			// Otherwise the controllers come from the administrative org entity for type "01" and
			// from the general org entity for all other types.
			if ("01".equals(orgViewType)) {
				entityType = ((BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_adminorg"));
			} else {
				entityType = ((BasedataEntityType) EntityMetadataCache.getDataEntityType("bos_org"));
			}
		}
		return entityType;
	}

	/**
	 * 初始化根节点.
	 *
	 */
	public TreeNode initRootNode() {
		// Root priority: the "rootId" param, then "initRootOrgId", then 0 for the default root.
		// The "show all orgs" checkbox stays visible only when initRootOrgId is positive, its node
		// is found, and it is not top-level.
		logger.info(String.format("组织职能查询的参数：[职能类型]%s[视图方案]%s", getOrgViewType(), getOrgViewNumber()));

		FormShowParameter formShowParameter = getView().getFormShowParameter();

		// 1.获取入参rootId
		Object rootId = formShowParameter.getCustomParam("rootId");
		// 2.根节点组织ID，默认0
		long orgId = 0L;
		// 3.是否隐藏“显示全部组织”复选框
		boolean isHideShowAllOrgCheckbox = true;

		// An explicit rootId always hides the show-all checkbox, because isHideShowAllOrgCheckbox
		// keeps its initial true.
		if (StringUtils.isNotBlank(rootId)) {
			orgId = Long.parseLong(rootId.toString());
		} else {
			// 2.若没有入参rootId,则使用initRootOrgId
			rootId = formShowParameter.getCustomParam("initRootOrgId");
			if (StringUtils.isNotBlank(rootId)) {
				// 设置组织为默认根节点。
				orgId = Long.parseLong(rootId.toString());
				// For example initRootOrgId "100" makes the checkbox a candidate for showing,
				// while "0" or "-1" keeps it hidden.
				isHideShowAllOrgCheckbox = orgId <= 0;
			}
		}

		// 4.组装组织树查询条件
		OrgTreeParam param = getOrgTreeParam(orgId);
		// Looks up the root with the scheme, freeze and filter settings built by getOrgTreeParam.
		TreeNode root = OrgUnitServiceHelper.getTreeRootNodeById(param);

		// 5.未查询到根节点时的处理
		if (root == null) {
			// With the default root and range building on, a second lookup is made with range
			// building turned off; the filters already in the param are kept.
			if (orgId == 0L) {
				if (param.isBuildRootNodeInRange()) {
					param.setId(0L);
					// 不再限制在列表过滤范围内构建根节点，重新查询。
					param.setBuildRootNodeInRange(false);
					root = OrgUnitServiceHelper.getTreeRootNodeById(param);
				}
			} else {
				// 传入的根节点不存在；隐藏树复选框。
				isHideShowAllOrgCheckbox = true;
				// 使用默认根节点。
				param.setId(0L);
				// A requested root that does not exist falls back to the default root, and the
				// checkbox stays hidden.
				root = OrgUnitServiceHelper.getTreeRootNodeById(param);
			}

			// 仍未找到时，构造虚拟根节点“全部”。
			if (root == null) {
				// Last resort: a virtual "All" node with id "0" and an empty parent id. Its
				// children are never loaded below, and getBuildTreeListFilter adds no filter for
				// it.
				root = new TreeNode("", "0",
						ResManager.loadKDString("全部", "OrgViewTreeListPlugin_0", "bos-org-formplugin", new Object[0]));
			}
		} else {
			// 根节点为顶级组织（长编码不含分隔符）时，隐藏“显示全部组织”复选框。
			if (!isHideShowAllOrgCheckbox && StringUtils.isNotBlank(root.getLongNumber())
					&& root.getLongNumber().indexOf("!") == -1) {
				// A long number with no "!" separator marks a top-level org, so showing all orgs
				// would change nothing and the checkbox is hidden.
				isHideShowAllOrgCheckbox = true;
			}
		}

		// From here on rootId is the id of the node actually shown, which may differ from the
		// requested one after a fallback.
		rootId = root.getId();

		// 6.没有指定聚焦节点，加载根节点的下级节点。
		if (StringUtils.isBlank(this.getPageCache().get("initOrgId"))) {
			// Without an org to focus, the root's direct children are loaded now. An empty result
			// is stored as null, and the virtual root "0" also gets null children.
			long rootOrgId = Long.parseLong(rootId.toString());
			List<TreeNode> children = null;
			// 存在子组织，加载子组织
			if (rootOrgId != 0L) {
				param = getOrgTreeParam(rootOrgId);
				children = OrgUnitServiceHelper.getTreeChildren(param);
				children = CollectionUtils.isEmpty(children) ? null : children;
			}
			// When initOrgId is cached, the else branch leaves the children empty; expendTreeNode
			// then focuses that org once the root is expanded.
			root.setChildren(children);
		} else {
			// 传递过来聚焦的组织节点参数，不需要设置根节点子节点。
			root.setChildren(new ArrayList<TreeNode>());
		}

		// Clears the client nodes before the model gets the new root, so nodes from an earlier
		// tree do not remain after a rebuild.
		treeListView.getTreeView().deleteAllNodes();
		this.getTreeModel().setRoot(root);
		this.getTreeModel().setCurrentNodeId(rootId);

		// Applies the checkbox decision worked out above.
		if (isHideShowAllOrgCheckbox) {
			this.getView().setVisible(Boolean.FALSE, "showallorg");
		} else {
			this.getView().setVisible(Boolean.TRUE, "showallorg");
		}
		return root;
	}

	/**
	 * Builds a new param on each call, so filters are never carried over between calls; note that
	 * this also runs the base-data controller step each time.
	 */
	private OrgTreeParam getOrgTreeParam(long orgId) {
		ListShowParameter listShowParameter = (ListShowParameter) this.getView().getFormShowParameter();
		OrgTreeParam param = new OrgTreeParam();
		param.setId(orgId);
		String orgViewNumber = this.getOrgViewNumber();
		param.setOrgViewNumber(orgViewNumber);
		// 标记并包含封存组织
		param.setMarkFreeze(true);
		// Frozen orgs are always included and marked, while disabled orgs are included only when
		// the model's show-disabled setting asks for it.
		param.setIncludeFreeze(true);
		boolean includeDisable = OrgBillListCommon.isIncludeFreeze(this.getModel());
		param.setIncludeDisable(includeDisable);

		// 基础资料控制维的过滤
		this.buildBaseDataControllerTreeFilter(param.getCustomFilterList());
		// 业务界面的过滤条件
		QFilter otherFilter = this.addTreeNodeFilter();
		// Adds the subclass filter from addTreeNodeFilter only when it is non-null.
		if (otherFilter != null) {
			param.getCustomFilterList().add(otherFilter);
		}
		// 列表或默认/受控方式的F7时，在列表过滤范围内构建根节点。
		boolean buildRootNodeInRange = !listShowParameter.isLookUp() || F7_STYLE_DEFAULT == listShowParameter.getF7Style()
				|| F7_STYLE_CONTROLLED == listShowParameter.getF7Style();
		// The list's own preset QFilters also bound the tree when buildRootNodeInRange is true:
		// always in a plain list, and in a lookup only for F7 style 0 or 3.
		if (buildRootNodeInRange) {
			param.getCustomFilterList().addAll(listShowParameter.getListFilterParameter().getQFilters());
		}
		param.setBuildRootNodeInRange(buildRootNodeInRange);
		return param;
	}

	/**
	 * 判断在给定的组织查范围内，当前登录用户具有组织特定职能下的管理员权限，如果有的话就返回其管理员的组织，
	 * 如果没有的话，就返回给定范围内的所有组织。
	 *
	 * @return
	 */
	public List<Long> getAdminChargeOrgs() {
		// Returns the orgs the user administers within the given range; the callers below treat a
		// null result as "no restriction".
		return OrgBillListCommon.getPermOrgs(this.getView(), this.getOrgViewNumber(),
				this.getView().getFormShowParameter().getCustomParams(), isOrgF7());
	}

	/**
	 * 展开指点nodeId下级节点
	 *
	 * @param e
	 */
	public void expendTreeNode(TreeNodeEvent e) {
		if (this.isShowDisableChanged) {
			// 显示禁用组织变更时不处理。
			return;
		}
		// 使用树的本地缓存
		TreeNode rootNode = this.getTreeModel().getRoot();
		// Works on the tree cached in the model, not on a fresh query.
		if (rootNode == null) {
			return;
		}
		// Node ids are expected to be strings here.
		String nodeId = (String) e.getNodeId();
		TreeNode curNode = OrgTreeUtils.getNode(rootNode, nodeId);
		// Ids not found in the cached tree are ignored.
		if (curNode == null) {
			return;
		}
		// The opened flag is set only once, and the root is written back so the changed flag is
		// kept in the model.
		if (!curNode.getIsOpened()) {
			curNode.setIsOpened(true);
			this.getTreeModel().setRoot(rootNode);
			e.setExpandedNode(curNode);
		}

		// 展开根节点时聚焦初始组织节点。
		if (nodeId.equals(rootNode.getId())) {
			// Expanding the root is the point where an org passed as initOrgId gets focused in the
			// lazily loaded tree.
			OrgTreeUtils.focusInitOrgTreeNode((ListView) this.getView(), this.getOrgViewNumber());
		}
	}

	/**
	 * 点击树节点事件.
	 *
	 */
	public void treeNodeClick(TreeNodeEvent e) {
		// Ignored while a show-disabled change is pending; otherwise it clears the cached search
		// parent ids and asks the tree view to load the clicked node's children.
		if (this.isShowDisableChanged) {
			return;
		}
		// 清除检索树节点的父节点缓存
		OrgTreeUtils.removeSearchTreeNodeCache(this.getPageCache(), "_parentIdCacheKey");
		// 展开指点nodeId下级节点
		this.treeListView.getTreeView().queryTreeNodeChildren(String.valueOf(e.getParentNodeId()),
				String.valueOf(e.getNodeId()));
	}

	/**
	 * 单据列表查询条件按钮.
	 *
	 */
	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {
		super.filterContainerSearchClick(args);
		// 使用快速过滤条件才认为是单据列表查询
		if (!CollectionUtils.isEmpty(args.getFastQFilters())) {
			// Only fast filters count as a list search; other filter changes keep the node-driven
			// filtering.
			this.isSearchClick = true;
		}
		// 清除列表行点击的缓存
		OrgTreeUtils.removeListRowClickCache(this.getPageCache());
	}

	/**
	 * 获取TreeNode
	 *
	 * @param nodeId
	 * @return
	 */
	public TreeNode getNode(Object nodeId) {
		// Looks a node up in the model's cached tree by id.
		return OrgTreeUtils.getNode(nodeId, this.getTreeModel());
	}

	/**
	 * 是否包含下级
	 *
	 * @return true:包含 false:不包含
	 */
	private boolean isIncludeGrand() {
		// A null value, for example on a form without this field, counts as including all
		// descendants.
		boolean isIncludeGrand = true;
		Object includeChild = this.getModel().getValue("chkincludechild");
		if (includeChild != null) {
			isIncludeGrand = Boolean.parseBoolean(includeChild.toString());
		}
		return isIncludeGrand;
	}

	/**
	 * 在属性变化之前执行。
	 */
	public void beforePropertyChanged(final PropertyChangedArgs e) {
		// Raises the flag before the value changes, so the tree events that follow are ignored
		// until propertyChanged rebuilds the tree.
		if ("isshowdisabled".equals(e.getProperty().getName())) {
			this.isShowDisableChanged = true;
		}
	}

	/**
	 * 包含下级、显示禁用、显示全部组织等属性变化后，刷新组织树。
	 */
	public void propertyChanged(final PropertyChangedArgs e) {
		final String proName = e.getProperty().getName();
		BaseMessageUtils.showLoading(this.getView(), () -> {
			// Runs under a loading indicator. An "include children" change re-clicks the focused
			// node so the list is filtered again with the new scope.
			if ("chkincludechild".equals(proName)) {
				// 点击树节点，重新聚焦
				clickFocusNode();
			} else if ("isshowdisabled".equals(proName)) {
				// The flag is cleared first so that the events caused by the rebuild are handled
				// again.
				this.isShowDisableChanged = false;
				TreeView treeView = this.getTreeListView().getTreeView();
				String focusNodeId = treeView.getTreeState().getFocusNodeId();
				// Putting the current focus id into initOrgId makes initRootNode leave the root's
				// children empty, so the tree is rebuilt and then refocused on the same org.
				this.getPageCache().put("initOrgId", focusNodeId);
				TreeNode rootNode = initRootNode();
				treeView.addNode(rootNode);
				treeView.treeNodeClick(rootNode.getParentid(), rootNode.getId());
				// Removes the page cache entry "orgTreeTriggerBySearch" after the rebuild has been
				// clicked.
				this.getPageCache().remove("orgTreeTriggerBySearch");
			} else if ("showallorg".equals(proName)) {
				showAllOrg();
			}
		});
	}

	/**
	 * 客户端触发聚焦树节点的点击事件，重新加载列表
	 */
	private void clickFocusNode() {
		// Takes the client's focused node, or the model root when nothing is focused, and clicks
		// it so the tree and list reload for it.
		TreeNode node;
		Map<String, Object> focusNode = this.getTreeListView().getTreeView().getTreeState().getFocusNode();
		if (focusNode == null) {
			node = this.getTreeModel().getRoot();
		} else {
			node = new TreeNode(String.valueOf(focusNode.get("parentid")), String.valueOf(focusNode.get("id")),
					String.valueOf(focusNode.get("text")));
		}
		this.treeListView.getTreeView().treeNodeClick(node.getParentid(), node.getId());
	}


	/**
	 * 显示全部组织.
	 */
	private void showAllOrg() {
		// Only works when the form was opened with initRootOrgId. Checked means root 0, the whole
		// tree; unchecked means the initial root.
		Object paramInitRootOrgId = this.getView().getFormShowParameter().getCustomParam("initRootOrgId");
		if (paramInitRootOrgId == null) {
			return;
		}
		long rootOrgId = 0;
		// 未勾选显示全部组织时，以初始根组织为根节点
		if (!((Boolean) this.getModel().getValue("showallorg"))) {
			rootOrgId = Long.parseLong(paramInitRootOrgId.toString());
		}
		OrgTreeParam param = getOrgTreeParam(rootOrgId);
		OrgTreeUtils.fireClickShowAllOrgCheckBox((ListView) this.getView(), param);
	}

	/*
	 * 单据列表超链接点击：默认打开组织编辑表单，子类可通过 isUseDefaultClickEvent 使用平台默认处理。
	 */
	@Override
	public void billListHyperLinkClick(HyperLinkClickArgs args) {
		// Unless a subclass chooses the platform default, the link is cancelled and the org edit
		// form is opened for the clicked row.
		if (this.isUseDefaultClickEvent()) {
			super.billListHyperLinkClick(args);
		} else {
			args.setCancel(true);
			this.clickRow(args.getHyperLinkClickEvent().getRowIndex());
		}
	}

	/*
	 * 点击单据列表行的处理逻辑
	 */
	public void listRowClick(ListRowClickEvent evt) {
		// Default row handling is always cancelled, and focusTreeNodeAfterListRowClick returning
		// false stops here.
		evt.setCancel(true);
		// 在其它的地方已经处理了
		if (!OrgTreeUtils.focusTreeNodeAfterListRowClick(evt, this.getPageCache())) {
			return;
		}
		// 查询跟列表记录同级的组织
		ListSelectedRow row = evt.getCurrentListSelectedRow();
		String rowPkId = row.getPrimaryKeyValue().toString();

		// 列表行对应的组织，子类可重写 getCurrentListSelectedOrg 方法。
		String orgId = getCurrentListSelectedOrg(rowPkId);
		// 页面聚焦的节点，没必要重新再聚焦
		String focusNodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
		// When the row's org is already focused, its ancestors are expanded again; a new
		// loopController list is passed on each call.
		if (orgId.equals(focusNodeId)) {
			// 重新展开上级树节点。
			// 传递临时参数loopController，该参数为此操作防重复计数。
			List<String> loopController = new ArrayList<>();
			OrgTreeUtils.expandParentNode(treeListView.getTreeView(), treeListView.getTreeModel(), orgId,
					loopController);
		} else {
			// 在树中检索并聚焦该组织
			OrgTreeSearchParam searchParam = new OrgTreeSearchParam(orgId, (ListView) this.getView(),
					this.getOrgViewNumber());
			// Otherwise the org is searched by id in the lazily loaded tree so that it gets
			// focused.
			searchParam.setSearchById(true);
			OrgTreeUtils.searchFromLazyOrgTree(searchParam);
		}

		// Reads the focus again after the expand or search above.
		Object currentFocusNodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
		boolean isFocusRootNode = false;
		TreeNode rootNode = this.getTreeModel().getRoot();
		if (StringUtils.isBlank(currentFocusNodeId)) {
			// 没有聚焦节点时聚焦根节点。
			isFocusRootNode = true;
		} else {
			TreeNode currentNode = OrgTreeUtils.getNode(rootNode, currentFocusNodeId);
			// An org found outside the cached tree, for example one outside the filter range, has
			// no node here, so the root is focused instead.
			if (currentNode == null) {
				// 单据列表点击的数据不在树列表范围内
				isFocusRootNode = true;
			}
		}
		if (isFocusRootNode) {
			this.treeListView.getTreeView().focusNode(rootNode);
		}
	}

	/**
	 * getCurrentListSelectedOrg, 由于列表可能显示成部门等，不能都是组织，所以不能用单据列表的组织字段。
	 * 而由子类去处理，重载此方法。
	 *
	 * @param rowPkId
	 * @return
	 */
	public String getCurrentListSelectedOrg(String rowPkId) {
		return rowPkId;
	}

	/**
	 * isUseDefaultClickEvent
	 *
	 * @return
	 */
	public boolean isUseDefaultClickEvent() {
		return false;
	}

	/**
	 * clickRow.
	 *
	 * @param rowIndex
	 */
	private void clickRow(int rowIndex) {
		// Opens the edit form for the first selected row whose row key equals rowIndex; nothing
		// opens when that row is not among the selected rows.
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection col = billList.getSelectedRows();
		if (Utils.isListEmpty(col)) {
			return;
		}

		for (ListSelectedRow listRow : col) {
			if (rowIndex == listRow.getRowKey()) {
				this.showOrgEditForm(listRow.getPrimaryKeyValue());
				break;
			}
		}
	}

	/**
	 * 按钮事件.
	 *
	 */
	@Override
	public void beforeItemClick(final BeforeItemClickEvent evt) {
		super.beforeItemClick(evt);

		// The change-record button is handled here in full, so the platform item click is
		// cancelled.
		if ("tblorgchange".equals(evt.getItemKey())) {
			this.showOrgChange();
			evt.setCancel(true);
		} else if ("tblhealthcheck".equals(evt.getItemKey())) {
			// A health check with nothing selected asks for confirmation and cancels the click;
			// confirmCallBack runs the operation only after a Yes.
			ListSelectedRowCollection selectedRows = ((ListView) this.getView()).getSelectedRows();
			//未选中数据
			if(CollectionUtils.isEmpty(selectedRows)){
				// 弹出确认框
				ConfirmCallBackListener confirmCallBacks =new ConfirmCallBackListener(HEALTH_CHECK,this);
				this.getView().showConfirm(ResManager.loadKDString("未选择数据时，将执行全部组织的健康检查。确认执行吗？", "OrgViewTreeListPlugin_1", "bos-org-formplugin", new Object[0]), MessageBoxOptions.OKCancel,confirmCallBacks);
				evt.setCancel(true);
			}
		}
		// 清除组织过滤条件缓存
		OrgFilterCacheKey keyObj = new OrgFilterCacheKey(this.getOrgViewNumber());
		// Every toolbar item clears the cached org filter for the current scheme, so the next
		// query rebuilds it.
		this.getPageCache().remove(keyObj.getKey());
	}

	/**
	 * 跳转到组织异动记录.
	 *
	 */
	private void showOrgChange() {

		// 增加权限控制
		if (!PermissionServiceHelper.checkPermission(RequestContext.get().getCurrUserId(),
				this.getView().getFormShowParameter().getAppId(), "bos_org_changerecord",
				"47150e89000000ac")) {
			// Without the given permission on "bos_org_changerecord", an error naming that form's
			// caption is shown and nothing opens.
			String caption = FormMetadataCache.getFormConfig("bos_org_changerecord").getCaption()
					.getLocaleValue();
			this.getView().showErrorNotification(
					BaseMessage.getMessage("M00065", new Object[]{caption, BaseMessage.getMessage("M00075")}));
			return;
		}

		// The page id is this page's id plus the bill form id, so each open from this page gets
		// the same page id.
		ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_org_changerecord",
				true, 0, false);
		listShowParameter.setPageId(getView().getPageId() + listShowParameter.getBillFormId());
		this.getView().showForm(listShowParameter);
	}

	/**
	 * 操作.
	 *
	 */
	@Override
	public void beforeDoOperation(BeforeDoOperationEventArgs args) {
		super.beforeDoOperation(args);
		// Only Donothing operations are handled: "sort" and the health check.
		if (args.getSource() instanceof Donothing) {
			Donothing operation = (Donothing) args.getSource();
			String operateKey = operation.getOperateKey();
			// isSortCancelled returns true when a tip or confirm box
			// was shown instead. False opens the sort form.
			if ("sort".equals(operateKey)) {
				// A cancelled sort shows no form; otherwise the modal sort form opens while the
				// operation itself goes on.
				if (isSortCancelled()) {
					args.setCancel(true);
				} else {
					showOrgSortForm();
				}
			} else if (HEALTH_CHECK.equals(operateKey)) {
				//健康检查
				healthCheck(operation);
			}
		}
	}

	/**
	 * Fills the operation's selected rows when they come in empty: with the list selection, or
	 * with every bos_org row when nothing is selected.
	 */
	private void healthCheck(Donothing healthCheckOp) {
		ListSelectedRowCollection listSelectedData = healthCheckOp.getListSelectedData();
		if(listSelectedData == null){
			return;
		}
		//已填充
		if(!CollectionUtils.isEmpty(listSelectedData)){
			// A selection that is already filled, for example a rerun, is left as it is.
			return;
		}
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection selectedRows = billList.getSelectedRows();
		//未选中数据
		if(CollectionUtils.isEmpty(selectedRows)){
			//获取全部组织数据
			try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgViewTreeListPlugin.healthCheck",
					"bos_org", "id,number,name", null, "")) {
                // With no filter every org is read; each row becomes a selected row with id,
                // number and name, and try-with-resources closes the DataSet.
                for (Row row : dataSet) {
					ListSelectedRow selectedRow = new ListSelectedRow(row.get("id"));
					selectedRow.setNumber(row.getString("number"));
					selectedRow.setName(row.getString("name"));
					listSelectedData.add(selectedRow);
				}
			}
		}else{
			//添加选中的组织
			listSelectedData.addAll(selectedRows);
		}
		logger.info("【组织】执行健康检查", listSelectedData.size());
	}


	/**
	 * afterDoOperation.
	 *
	 */
	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		// A missing result is ignored.
		if (operationResult == null) {
			return;
		}
		//自定义健康检查
		if (HEALTH_CHECK.equals(args.getOperateKey())) {
			//过滤原始提示消息
			operationResult.getAllErrorInfo().clear();
			//校验组织结构字段长度
			OrgFieldLengthValidator validator = new OrgFieldLengthValidator();
			// For the health check the platform's error list is cleared, and a non-blank result of
			// the structure field length check is shown instead.
			String message = validator.validateStructureField();
			if(StringUtils.isNotBlank(message)){
				this.getView().showMessage(message);
			}
		}
	}

	/**
	 * Subclasses return the scheme id passed to the sort form; 1 picks the "admin org sort"
	 * caption, and null or any other value picks "business unit sort".
	 */
	protected Long getSortViewId() {
		return null;
	}

	/**
	 * 操作前校验的扩展点，默认不处理。
	 *
	 * @param evt 点击操作的事件
	 * @param btnKey 操作的key标识
	 */
	@SuppressWarnings("unused")
	protected void operationPreCheck(final BeforeItemClickEvent evt, final String btnKey) {
	}

	/**
	 * isSortCancelled, 返回true表示不能排序，需取消操作。
	 *
	 * @return
	 */
	private boolean isSortCancelled() {
		// 排序
		String orgSortSchema = OrgUnitServiceHelper.getOrgSortSchema();
		// With the sort schema "sortcode" or "sortnumber", sorting needs a focused node not marked
		// as a leaf; a missing isParent value still allows it.
		if ("sortcode".equals(orgSortSchema) || "sortnumber".equals(orgSortSchema)) {
			boolean isCancelled = false;
			Map<String, Object> focMap = this.treeListView.getTreeView().getTreeState().getFocusNode();

			if (focMap == null) {
				isCancelled = true;
				this.getView().showTipNotification(OrgMessage.getMessage("M00048"));
			} else {
				// 是否是父节点
				Object isParent = focMap.get("isParent");
				if (isParent != null && !(Boolean) isParent) {
					isCancelled = true;
					this.getView().showTipNotification(OrgMessage.getMessage("M00048"));
				}
			}
			return isCancelled;
		} else {
			// Any other schema always cancels and asks whether to go change the system parameter;
			// a Yes opens that page through confirmCallBack under id "tblsort".
			ConfirmCallBackListener confirmCallBacks = new ConfirmCallBackListener("tblsort", this);
			Map<Integer, String> btnNameMaps = new HashMap<Integer, String>();
			btnNameMaps.put(MessageBoxResult.Cancel.getValue(), ResManager.loadKDString("取消", "OrgViewTreeListPlugin_2", "bos-org-formplugin", new Object[0]));
			btnNameMaps.put(MessageBoxResult.Yes.getValue(), ResManager.loadKDString("去修改参数", "OrgViewTreeListPlugin_3", "bos-org-formplugin", new Object[0]));
			MessageBoxOptions options = MessageBoxOptions.OKCancel;
			this.getView().showConfirm(OrgMessage.getMessage("M00047"), "", options, ConfirmTypes.Save, confirmCallBacks,
					btnNameMaps);
			return true;
		}
	}

	/**
	 * 组织排序.
	 *
	 */
	private void showOrgSortForm() {
		// Opens the sort form for the focused node's children, but only when getParentOrgId
		// accepts that node.
		FormShowParameter formShowParameter = new FormShowParameter();
		formShowParameter.setFormId("bos_org_sort");
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		String parentNodeId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
		String parentOrgId = getParentOrgId(formShowParameter, parentNodeId);
		if (StringUtils.isBlank(parentOrgId)) {
			this.getView().showTipNotification(OrgMessage.getMessage("M00049"));
			return;
		}

		// 视图
		Long sortViewId = this.getSortViewId();
		// Passes the subclass scheme id, which may be null, and picks the caption from it.
		formShowParameter.setCustomParam("view", sortViewId);
		if (sortViewId != null && 1L == sortViewId) {
			formShowParameter.setCaption(ResManager.loadKDString("行政组织排序", "OrgViewTreeListPlugin_5", "bos-org-formplugin", new Object[0]));
		} else {
			formShowParameter.setCaption(ResManager.loadKDString("业务单元排序", "OrgViewTreeListPlugin_6", "bos-org-formplugin", new Object[0]));
		}
		formShowParameter.setCustomParam("parent", parentNodeId);
		// The callback id "bos_org_sort" is what closedCallBack matches to re-click the focused
		// node after a save.
		formShowParameter.setCloseCallBack(this.genClosedCallBack(this, "bos_org_sort"));
		this.getView().showForm(formShowParameter);
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent event) {
		super.confirmCallBack(event);
		// Only a Yes result acts: "tblsort" opens the system parameter page, and HEALTH_CHECK runs
		// the health check operation.
		if (event.getResult() == MessageBoxResult.Yes) {
			// 排序，跳系统参数修改界面
			String callBackId = event.getCallBackId();
			if ("tblsort".equals(callBackId)) {
				YzjSyncImplUtils.openSysParameterPage(getView(), false);
				return;
			}
			if(HEALTH_CHECK.equals(callBackId)){
				this.getView().invokeOperation(HEALTH_CHECK);
			}
		}
	}

	/**
	 * 获取父组织ID.
	 *
	 * @param formShowParameter
	 * @param parentNodeId
	 * @return
	 */
	private String getParentOrgId(FormShowParameter formShowParameter, String parentNodeId) {
		// Returns the focused node id only if the user may act on it. A null admin list allows any
		// node; otherwise the id must match an entry by string, so node "100" with list [100, 200]
		// gives "100" and with [200] gives "".
		if (StringUtils.isBlank(parentNodeId)) {
			return "";
		}

		List<Long> chargeOrgList = this.getAdminChargeOrgs();
		if (chargeOrgList == null) {
			formShowParameter.setCustomParam("parent", parentNodeId);
			return parentNodeId;
		}

		String parentOrgId = "";
		for (int i = 0, max = chargeOrgList.size(); i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			if (parentNodeId.equals(orgId.toString())) {
				parentOrgId = parentNodeId;
				break;
			}
		}
		return parentOrgId;
	}

	/**
	 * 跳到列表or表单.
	 *
	 */
	@Override
	public void beforeShowBill(BeforeShowBillFormEvent e) {
		// Passes the focused node as the default parent when addDefaultParent allows it, and
		// clears the cached org filter.
		super.beforeShowBill(e);
		BillShowParameter formShowParameter = e.getParameter();
		Object curNodeId = this.treeListView.getTreeModel().getCurrentNodeId();
		if (addDefaultParent(curNodeId)) {
			formShowParameter.setCustomParam("parent", curNodeId);
		}

		// The callback id is ADDNEW whatever status the bill opens with.
		formShowParameter.setCloseCallBack(genClosedCallBack(this, OperationStatus.ADDNEW.name()));
		OrgFilterCacheKey keyObj = new OrgFilterCacheKey(this.getOrgViewNumber());
		this.getPageCache().remove(keyObj.getKey());
	}

	/**
	 * 跳到表单时，是否需要默认上级
	 */
	private boolean addDefaultParent(Object curNodeId) {
		// Same rule as getParentOrgId: a blank node adds no parent, a null admin list adds it, and
		// otherwise the node must be in the list.
		if (StringUtils.isBlank(curNodeId)) {
			return false;
		}

		List<Long> chargeOrgList = this.getAdminChargeOrgs();
		if (chargeOrgList == null) {
			return true;
		}

		boolean isAddAble = false;
		for (int i = 0, max = chargeOrgList.size(); i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			if (curNodeId.equals(orgId.toString())) {
				isAddAble = true;
				break;
			}
		}
		return isAddAble;
	}

	/**
	 * showOrgEditForm.
	 *
	 * @param rowPkId
	 */
	public void showOrgEditForm(Object rowPkId) {

		// 清除组织过滤条件缓存
		String orgViewNumber = this.getOrgViewNumber();
		// Clears the cached org filter before the form opens.
		OrgFilterCacheKey keyObj = new OrgFilterCacheKey(orgViewNumber);
		this.getPageCache().remove(keyObj.getKey());

		BaseShowParameter formShowParameter = null;
		// A null key opens the add form and any other key opens the edit form;
		// addEditShowFormParameter then rejects a null parameter.
		if (rowPkId == null) {
			formShowParameter = getAddNewShowFormParameter();
		} else {
			formShowParameter = getEditShowFormParameter(rowPkId);
		}
		addEditShowFormParameter(formShowParameter);
		this.getView().showForm(formShowParameter);
	}

	/**
	 * 返回新增加的表单参数
	 *
	 * @return
	 */
	private BaseShowParameter getAddNewShowFormParameter() {
		// New orgs get the focused node as parent only when the user administers it or no admin
		// list applies.
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);
		formShowParameter.setCloseCallBack(genClosedCallBack(this, OperationStatus.ADDNEW.name()));
		String parentId = this.treeListView.getTreeView().getTreeState().getFocusNodeId();
		if (StringUtils.isBlank(parentId)) {
			return formShowParameter;
		}
		List<Long> chargeOrgList = this.getAdminChargeOrgs();
		if (chargeOrgList == null) {
			formShowParameter.setCustomParam("parent", parentId);
			return formShowParameter;
		}

		for (int i = 0, max = chargeOrgList.size(); i < max; i++) {
			Object orgId = chargeOrgList.get(i);
			if (parentId.equals(orgId.toString())) {
				formShowParameter.setCustomParam("parent", parentId);
				break;
			}
		}
		return formShowParameter;
	}

	/**
	 * 返回编辑表单参数
	 *
	 * @param rowPkId
	 * @return
	 */
	private BaseShowParameter getEditShowFormParameter(Object rowPkId) {
		BaseShowParameter formShowParameter = new BaseShowParameter();
		formShowParameter.setBillStatus(BillOperationStatus.EDIT);
		formShowParameter.setCloseCallBack(genClosedCallBack(this, OperationStatus.EDIT.name()));
		QFilter filter = null;

		// Rows of a t_org_structure list carry the structure id; other lists carry the org id,
		// which together with the scheme number picks the structure row.
		EntityType dataEntityType = ((IListView) getView()).getListModel().getDataEntityType();
		// 列表实体为组织结构表时按主键过滤，否则按组织和视图方案过滤
		if (dataEntityType != null && TABLE_T_ORG_STRUCTURE.equalsIgnoreCase(dataEntityType.getAlias())) {
			filter = new QFilter("id", "=", rowPkId);
		} else {
			filter = new QFilter("org", "=", rowPkId);
			QFilter viewFilter = new QFilter("view.number", "=", getOrgViewNumber());
			filter = filter.and(viewFilter);
		}

		QFilter[] filters = {filter};
		DynamicObject structObj = QueryServiceHelper.queryOne("bos_org_structure",
				"id,org,parent,isleaf,isfreeze", filters);
		// The edit form opens on the org id from the structure row, along with its parent, leaf
		// and frozen flags; when no row is found, no primary key is set.
		if (structObj != null) {
			formShowParameter.setCustomParam("parent", structObj.get("parent"));
			formShowParameter.setCustomParam("isleaf", structObj.get("isleaf"));
			formShowParameter.setCustomParam("isfreeze", structObj.get("isfreeze"));
			formShowParameter.setPkId(structObj.get("org"));
		}
		return formShowParameter;
	}

	/**
	 * 增加编辑的表单参数
	 *
	 * @param parameter
	 */
	public void addEditShowFormParameter(BaseShowParameter parameter) {
		// Throws a business exception for a null parameter; subclasses can add more parameters
		// here.
		if (parameter == null) {
			throw new KDBizException(BaseMessage.getMessage("M00014"));
		}
	}

	/**
	 * genClosedCallBack.
	 *
	 * @param plugin
	 * @param actionId
	 * @return
	 */
	public CloseCallBack genClosedCallBack(IFormPlugin plugin, final String actionId) {
		// The returned callback routes back to closedCallBack with actionId, which is
		// "bos_org_sort", "ADDNEW" or "EDIT" in this plugin.
		return new CloseCallBack(plugin, actionId);
	}

	/**
	 * 表单关闭回调：排序保存后刷新当前节点；其它表单返回树节点数据时，刷新组织树和单据列表。
	 *
	 * @param event
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		String actionId = event.getActionId();
		Object returnData = event.getReturnData();
		// 排序之后重新刷新
		if ("bos_org_sort".equals(actionId)) {
			// A saved sort re-clicks the focused node with an empty parent id so that its children
			// reload in the new order.
			if ("save".equals(returnData)) {
				TreeView treeView = this.treeListView.getTreeView();
				treeView.treeNodeClick("", treeView.getTreeState().getFocusNodeId());
			}
			return;
		}

		// Only map results are handled.
		if (!(returnData instanceof Map)) {
			return;
		}

		// 刷新单据
		Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
		// 点击关闭或视图方案为 bos_org_viewschema_ou 时不刷新。
		Object operation = returnDataMap.get("operation");
		// Closing the form or returning the scheme "bos_org_viewschema_ou" leaves the tree and
		// list as they are.
		if ("tblclose".equals(operation) || "bos_org_viewschema_ou".equals(returnDataMap.get("view"))) {
			return;
		}

		this.refreshTreeNodeAndView(returnDataMap);
	}

	/**
	 * 刷新树节点
	 *
	 * @param returnDataMap
	 */
	private void refreshTreeNodeAndView(Map<String, Object> returnDataMap) {
		TreeView treeView = this.getTreeListView().getTreeView();
		TreeNode rootNode = this.getTreeModel().getRoot();

		// 表单返回的树节点
		TreeNode treeNode = (TreeNode) returnDataMap.get("TreeNode");
		// Forms that return no "TreeNode" entry change nothing.
		if (treeNode == null) {
			return;
		}

		// A node with a blank parent id is the root.
		if (StringUtils.isBlank(treeNode.getParentid())) {
			this.updateRootNodeAfterEdit(treeNode);
			return;
		}

		Map<String, Object> focusNodeMap = treeView.getTreeState().getFocusNode();
		if (focusNodeMap != null) {
			// Assumes the focus map always holds "id" and "parentid".
			String focusNodeId = focusNodeMap.get("id").toString();
			String focusParentId = focusNodeMap.get("parentid").toString();

			// 编辑的是当前聚焦节点
			if (treeNode.getId().equals(focusNodeId) && (StringUtils.isEmpty(focusParentId)
					|| treeNode.getParentid().equals(focusParentId))) {
				// 根据修改后的id找到旧的树节点，修改名称后重新聚焦
				TreeNode oldTreeNode = OrgTreeUtils.getNode(rootNode, treeNode.getId());
				// When the edited node is focused, it is renamed in place and focus is restored
				// from the client's focus map, so the tree is not reloaded.
				if (oldTreeNode != null) {
					oldTreeNode.setText(treeNode.getText());
					treeView.updateNode(oldTreeNode);
					TreeNode focusNode = new TreeNode(focusParentId, focusNodeId,
							focusNodeMap.get("text").toString());
					treeView.focusNode(focusNode);
					this.getTreeModel().setRoot(rootNode);
				}
				// 刷新单据列表
				this.refreshBillList();
				return;
			}
		}
		// 新增状态或者编辑但聚焦的不是该树节点
		treeView.deleteNode(treeNode.getId());
		// Otherwise, for a new node or one that may have moved, it is removed from view and model,
		// then searched by id so that it is inserted and clicked at its current place.
		this.getTreeListView().getTreeModel().getRoot().deleteChildNode(treeNode.getId());

		// 清除检索缓存，按ID重新检索树节点。
		OrgTreeUtils.removeSearchTreeNodeCache(this.getPageCache(), "_oldSearchText");
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(treeNode.getId(), (ListView) this.getView(),
				this.getOrgViewNumber());

		searchParam.setSearchById(true);
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	/**
	 * updateRootNodeAfterEdit, 修改根节点
	 *
	 * @param treeNode
	 */
	private void updateRootNodeAfterEdit(TreeNode treeNode) {
		// Only the root's text changes; it is refocused and the list reloads.
		TreeView treeView = this.getTreeListView().getTreeView();

		TreeNode rootNode = this.getTreeModel().getRoot();
		rootNode.setText(treeNode.getText());
		treeView.updateNode(rootNode);
		treeView.focusNode(rootNode);
		this.getTreeModel().setRoot(rootNode);
		// 刷新单据列表
		this.refreshBillList();
	}

	/**
	 * 刷新列表
	 *
	 */
	public void refreshListView() {
		((IListView) this.getView()).refresh();
	}

	/**
	 * 刷新billList
	 *
	 */
	public void refreshBillList() {
		// Reloads only the bill list control, while refreshListView refreshes the whole list view.
		BillList billList = (BillList) this.getControl("billlistap");
		billList.refresh();
	}

	/**
	 * 返回单据列表中选择的组织 ID 集合.
	 *
	 * @return List<Long> 单据列表中选中的组织 ID 集合.
	 */
	public List<Long> getOrgIdsOfSelectedRows() {
		// Maps the selected structure keys to org ids in the current scheme.
		List<Long> ids = this.getSelectedPks();
		return getOrgIdsOfSelectedRows(ids);
	}

	/**
	 * 返回单据列表中选择的记录主键集合.
	 *
	 * @return List<Long> 返回单据列表中选中的记录主键集合.
	 */
	public List<Long> getSelectedPks() {
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		// No selection gives an empty list; each key goes through its text form, so a non-numeric
		// key throws NumberFormatException.
		if (Utils.isListEmpty(listSelect)) {
			return new ArrayList<Long>(0);
		}
		List<Long> ids = new ArrayList<Long>(listSelect.size());
		for (ListSelectedRow row : listSelect) {
			ids.add(Long.valueOf(String.valueOf(row.getPrimaryKeyValue())));
		}
		return ids;
	}

	/**
	 * getOrgIdsOfSelectedRows. 根据组织结构主键返回组织 ID 集合
	 *
	 * @return
	 */
	public List<Long> getOrgIdsOfSelectedRows(List<Long> ids) {
		// Empty input gives an empty list without a query. Otherwise the structure rows of these
		// ids in the current scheme are read, and their org ids are returned in map order,
		// skipping rows with no org.
		if (ids.isEmpty()) {
			return new ArrayList<Long>();
		}
		QFilter viewFilter = new QFilter("view.number", "=", this.getOrgViewNumber());
		if (Utils.isListNotEmpty(ids)) {
			viewFilter = viewFilter.and(new QFilter("id", "in", ids));
		}

		QFilter[] filters = {viewFilter};
		String selectProperties = "org";
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_structure", selectProperties, filters);
		if (CollectionUtils.isEmpty(structureObjMap)) {
			return new ArrayList<Long>();
		}

		List<Long> orgIds = new ArrayList<Long>(structureObjMap.size());
		for (DynamicObject structObj : structureObjMap.values()) {
			DynamicObject orgEntity = structObj.getDynamicObject("org");
			if (orgEntity != null) {
				orgIds.add(Long.valueOf(orgEntity.getLong("id")));
			}
		}
		return orgIds;
	}

	/**
	 * getSelectedRowsMap.
	 *
	 * @param ids
	 * @return
	 */
	public Map<Long, Long> getSelectedRowsMap(List<Long> ids) {
		// Gives org id to structure id for the given keys in the current scheme; rows with no org
		// are skipped, and if two rows share an org, the later one wins.
		if (ids.isEmpty()) {
			return new HashMap<Long, Long>();
		}
		QFilter viewFilter = new QFilter("view.number", "=", this.getOrgViewNumber());
		if (Utils.isListNotEmpty(ids)) {
			viewFilter = viewFilter.and(new QFilter("id", "in", ids));
		}

		QFilter[] filters = {viewFilter};
		String selectProperties = "id,org";
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper
				.loadFromCache("bos_org_structure", selectProperties, filters);
		if (CollectionUtils.isEmpty(structureObjMap)) {
			return new HashMap<Long, Long>();
		}

		Map<Long, Long> pkMap = new HashMap<Long, Long>(structureObjMap.size());
		for (DynamicObject structObj : structureObjMap.values()) {
			DynamicObject orgEntity = structObj.getDynamicObject("org");
			if (orgEntity != null) {
				pkMap.put(orgEntity.getLong("id"), structObj.getLong("id"));
			}
		}

		return pkMap;
	}

	/**
	 * 验证当前单据列表有无选择单据数据，有返回true，没有显示相关消息提示。
	 *
	 * @param isOnlyOne 是否只允许选择一行数据
	 */
	public boolean isSelectedRow(boolean isOnlyOne) {
		// Shows a tip and returns false when nothing is selected, or when isOnlyOne is set and
		// more than one row is selected.
		BillList billList = (BillList) this.getControl("billlistap");
		ListSelectedRowCollection listSelect = billList.getSelectedRows();
		if (Utils.isListEmpty(listSelect)) {
			this.getView().showTipNotification(BaseMessage.getMessage("M00020"));
			return false;
		}
		if (isOnlyOne && listSelect.size() > 1) {
			this.getView().showTipNotification(BaseMessage.getMessage("M00026"));
			return false;
		}
		return true;
	}

	/**
	 * 按编码名称或简称检索树列表.
	 *
	 */
	public void search(SearchEnterEvent evt) {
		// Blank text is ignored.
		if (StringUtils.isBlank(evt.getText())) {
			return;
		}
		// A root-0 param is built only to reuse its filters and org range for the search.
		OrgTreeParam orgTreeParam = this.getOrgTreeParam(0L);
		if (!CollectionUtils.isEmpty(orgTreeParam.getOrgRangeList())) {
			// 限定在组织范围内
			QFilter idFilter = new QFilter("id", "in", orgTreeParam.getOrgRangeList());
			// A non-empty org range limits matches to those ids.
			orgTreeParam.getCustomFilterList().add(idFilter);
		}
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(evt.getText(), (ListView) this.getView(),
				this.getOrgViewNumber());
		searchParam.getOrgFilterList().addAll(orgTreeParam.getCustomFilterList());
		// The match is clicked as well, so the list follows the search.
		searchParam.setClickNode(true);

		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}

	@Override
	public void beforeQueryOfExport(BeforeQueryOfExportEvent e) {
		super.beforeQueryOfExport(e);
		// Export rows use the org sort fields for their order.
		e.setOrderBys(OrgUtils.getOrgSortFields());
	}

	@Override
	public void afterQueryOfExport(AfterQueryOfExportEvent e) {
		super.afterQueryOfExport(e);
		this.rebuildAfterQueryOfExport(e);
	}

	/**
	 * rebuildAfterQueryOfExport 导出数据包含组织结构及视图字段时，交由子类重新组装。
	 *
	 * @param e
	 */
	private void rebuildAfterQueryOfExport(AfterQueryOfExportEvent e) {
		// Checks only the first row: the subclass hook runs when that row has a non-empty
		// "structure" collection whose type has a "view" property.
		DynamicObject[] queryValues = e.getQueryValues();
		if (queryValues == null || queryValues.length == 0) {
			return;
		}
		DynamicObject queryValue = queryValues[0];
		if (queryValue.getDynamicObjectType().getProperties().get("structure") == null) {
			return;
		}
		DynamicObjectCollection structureObjCol = queryValue.getDynamicObjectCollection("structure");
		if (CollectionUtils.isEmpty(structureObjCol)) {
			return;
		}
		if (structureObjCol.getDynamicObjectType().getProperties().get("view") == null) {
			return;
		}
		rebuildAfterQueryOfExport(queryValues);
	}

	/**
	 * 此方法，需要将 queryValues 进行重新组装。
	 *
	 * @param queryValues
	 */
	protected void rebuildAfterQueryOfExport(DynamicObject[] queryValues) {

	}

	/**
	 * Builds the region "OrgUnitTreeListPlugin" once and reuses it on later calls.
	 */
	protected DistributeSessionlessCache getDistributeCache() {
		if (this.cache == null) {
			this.cache = CacheFactory.getCommonCacheFactory().getDistributeSessionlessCache(
					"OrgUnitTreeListPlugin", new DistributeCacheHAPolicy(true, true));
		}
		return this.cache;
	}

	/**
	 * 操作执行后刷新树节点：
	 * 找不到对应树节点时，重新点击聚焦节点或根节点；
	 * 否则更新节点标签，需要删除时删除节点并点击其上级节点，不删除时更新节点并刷新列表。
	 *
	 * @param orgIds 操作的组织ID集合
	 * @param isDelete 是否删除树节点
	 * @param operationKey 操作标识，决定节点标签的变更
	 */
	protected void refreshTreeAfterDoOperation(List<Object> orgIds, boolean isDelete, String operationKey) {
		// An empty id list does nothing.
		if (orgIds.isEmpty()) {
			return;
		}
		TreeView tv = (TreeView) this.getControl("treeview");

		TreeNode rootNode = this.getTreeModel().getRoot();

		// 需要刷新的树节点
		List<TreeNode> allChildren = new ArrayList<TreeNode>();

		// allChildren collects every node found for orgIds, and the first one found becomes
		// focusNode.
		TreeNode focusNode = getRefreshTreeFocusNode(orgIds, allChildren, operationKey);

		// When no node is found, the focused node, or the root if nothing is focused, is clicked
		// to reload.
		if (focusNode == null) {
			String focusNodeId = tv.getTreeState().getFocusNodeId();
			if (StringUtils.isBlank(focusNodeId)) {
				tv.treeNodeClick("", rootNode.getId());
			} else {
				tv.treeNodeClick("", focusNodeId);
			}
			return;
		}

		boolean isIncludeDisable = false;
		// Forms without the show-disabled property count as not showing disabled orgs.
		if (this.getModel().getProperty("isshowdisabled") != null) {
			isIncludeDisable = (Boolean.parseBoolean(getModel().getValue("isshowdisabled").toString()));
		}
		// Nodes are removed only for a delete while disabled orgs are hidden; with show-disabled
		// on, they stay and are only relabelled.
		boolean isDeleteFrozenTreeNode = isDelete && !isIncludeDisable;
		// 不显示禁用时，从树中删除对应节点
		deleteNodeForRefreshTree(allChildren, isDeleteFrozenTreeNode);

		// Writes the root back so the model keeps the relabelled or removed nodes.
		this.getTreeModel().setRoot(rootNode);
		// After removal the parent of the first node is clicked; otherwise the nodes are updated,
		// focused, and the list reloads with the selection cleared.
		if (isDeleteFrozenTreeNode) {
			// 删除了树节点，点击上级节点刷新。
			tv.treeNodeClick("", focusNode.getParentid());
		} else {
			tv.updateNodes(allChildren);
			tv.focusNode(focusNode);
			this.refreshList();
		}

		OrgFilterCacheKey keyObj = new OrgFilterCacheKey("01");
		this.getPageCache().remove(keyObj.getKey());

	}

	/**
	 * deleteNodeForRefreshTree, 刷新树时删除对应的树节点。
	 *
	 * @param allChildren
	 * @param isDeleteFrozenTreeNode
	 */
	private void deleteNodeForRefreshTree(List<TreeNode> allChildren, boolean isDeleteFrozenTreeNode) {
		// Removes each node from the model tree and the view, and does nothing when the flag is
		// false.
		TreeView tv = (TreeView) this.getControl("treeview");
		TreeNode rootNode = this.getTreeModel().getRoot();
		for (TreeNode treeNode : allChildren) {
			String nodeId = treeNode.getId();
			if (isDeleteFrozenTreeNode) {
				rootNode.deleteChildNode(nodeId);
				tv.deleteNode(nodeId);
			}
		}
	}

	/**
	 * refreshList.
	 *
	 */
	private void refreshList() {
		BillList billList = (BillList) this.getControl("billlistap");
		// Clears the selection before the refresh so rows that are gone do not stay selected.
		billList.clearSelection();
		this.refreshListView();
	}

	/**
	 * 获取刷新后的聚焦节点，并按操作更新相关树节点的标签。
	 *
	 * @param orgIds
	 * @param allChildren 收集找到的树节点
	 * @param operationKey
	 * @return
	 */
	private TreeNode getRefreshTreeFocusNode(List<Object> orgIds, List<TreeNode> allChildren, String operationKey) {
		// labelDataMap holds the status change chosen from operationKey, or nothing, and is
		// applied to every matched node.
		TreeNode focusNode = null;
		TreeNode rootNode = this.getTreeModel().getRoot();

		// 禁用或封存后需要变更树节点标签
		Map<String, Object> labelDataMap = new HashMap<String, Object>(1);
		if ("disable".endsWith(operationKey)) {
			labelDataMap.put("enable", Boolean.FALSE);
		} else if ("freeze".endsWith(operationKey)) {
			labelDataMap.put("structure.isfreeze", Boolean.TRUE);
		}
		for (Object orgId : orgIds) {
			// 获取对应的节点，
			TreeNode treeNode = OrgTreeUtils.getNode(rootNode, orgId);

			// Orgs with no loaded node are skipped.
			if (treeNode != null) {
				if (focusNode == null) {
					focusNode = treeNode;
				}

				// 图标状态更新（包括变灰等）
				OrgTreeBuilder.updateNodeLabel(treeNode, labelDataMap, null);
				allChildren.add(treeNode);

			}
		}
		return focusNode;
	}

	/**
	 * 组织类型
	 *
	 * @return
	 */
	protected String getOrgViewType() {
		// Falls back to the page cache, for example in an instance where setOrgViewType has not
		// run.
		return null != orgViewType ? orgViewType : this.getPageCache().get(ORG_FUNC_ID);
	}

	/**
	 * 设置组织类型
	 *
	 * @param orgViewType
	 */
	protected void setOrgViewType(String orgViewType) {
		// Kept in three places: the field, the custom params that base-data controllers read, and
		// the page cache used by later requests.
		this.orgViewType = orgViewType;
		this.getView().getFormShowParameter().setCustomParam(ORG_FUNC_ID, orgViewType);
		this.getPageCache().put(ORG_FUNC_ID, orgViewType);
	}

	/**
	 * 组织视图方案编码
	 *
	 * @return
	 */
	protected String getOrgViewNumber() {
		// Same fallback rule as getOrgViewType.
		return null != orgViewSchemeNumber ? orgViewSchemeNumber
				: this.getPageCache().get(ORG_VIEW_SCHEME_NUMBER);
	}

	/**
	 * 设置组织视图方案编码
	 *
	 * @param orgViewNumber
	 */
	protected void setOrgViewNumber(String orgViewNumber) {
		this.orgViewSchemeNumber = orgViewNumber;
		this.getView().getFormShowParameter().setCustomParam(ORG_VIEW_SCHEME_NUMBER, orgViewNumber);
		this.getPageCache().put(ORG_VIEW_SCHEME_NUMBER, orgViewNumber);
	}

	/**
	 * 是否为F7界面
	 *
	 * @return
	 */
	private boolean isOrgF7() {
		// A lookup view is treated as the org F7.
		return ((ListShowParameter) this.getView().getFormShowParameter()).isLookUp();
	}

	/**
	 * 增加树节点查询的基础资料字段查询，树节点。如：处理公司增加“是否委托结算中心管理过滤条件”。
	 */
	public QFilter addTreeNodeFilter() {
		// Hook: a non-null filter is added to each tree query built by getOrgTreeParam.
		return null;
	}

	/**
	 * 增加树形列表之外的基础资料字段查询，单据列表如：处理公司增加“是否委托结算中心管理过滤条件”
	 */
	public QFilter addBillListFilters() {
		return null;
	}

	/**
	 * 组织树列表的列表主键字段，"org"/"id"。
	 *
	 * @return
	 */
	public String getListPKPropertyName() {
		// Subclasses returning another name make getBuildTreeListFilter use org, parent and
		// longnumber directly.
		return "id";
	}
}
