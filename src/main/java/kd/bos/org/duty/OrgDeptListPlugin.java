/*
 * Shows a lazily loaded organization tree on the left and, for the focused node, a grid of the
 * organizations it is linked to by relation records of one fixed relation type. initTree builds
 * the root and stores the whole loaded tree as JSON in the page cache; child queries keep that
 * JSON current so the search box can look through it. loadDataEntity refills the grid whenever the
 * focus changes or a modal form closes, fetching full names and duty records in parallel. Removing
 * rows deletes their relation records after a confirm. Ticking the default flag saves it so that
 * at most one relation of the focused node stays default.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutionException;
import java.util.concurrent.Future;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.entity.datamodel.events.ChangeData;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.exception.KDBizException;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ConfirmCallBackListener;
import kd.bos.form.FormConfig;
import kd.bos.form.FormMetadataCache;
import kd.bos.form.FormShowParameter;
import kd.bos.form.MessageBoxOptions;
import kd.bos.form.MessageBoxResult;
import kd.bos.form.ShowType;
import kd.bos.form.StyleCss;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.control.Search;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ClickListener;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.SearchEnterEvent;
import kd.bos.form.control.events.SearchEnterListener;
import kd.bos.form.control.events.TreeNodeClickListener;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.control.events.TreeNodeQueryListener;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.form.events.MessageBoxClosedEvent;
import kd.bos.form.plugin.IFormPlugin;
import kd.bos.list.ListShowParameter;
import kd.bos.list.plugin.AbstractListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgTreeParam;
import kd.bos.org.model.OrgTreeSearchParam;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.threads.ThreadPool;
import kd.bos.threads.ThreadPools;

/**
 * Registers itself for tree clicks, lazy child queries, toolbar items and the search box, so each
 * of those user actions arrives at one of the methods below.
 */
public class OrgDeptListPlugin extends AbstractListPlugin implements IFormPlugin, ClickListener, TreeNodeQueryListener, TreeNodeClickListener, SearchEnterListener {

	public static final Log log = LogFactory.getLog(OrgDeptListPlugin.class);

	public static final String KEY_TREE = "treeviewap";

	public static final String ENTITY_ORG_ORGRELATION = "bos_org_orgrelation";

	private static final String BOS_REFRESH = "bos_refresh";

	private static final String TYPE_RELATION = "typerelation";

	private static final String FROM_ORG = "fromorg";

	private static final String TO_ORG = "toorg";
	private static final String IS_DEFAULT_TO_ORG = "isdefaulttoorg";

	/**
	 * Page-cache key for the JSON of the loaded tree. initTree writes it, updateRootNodeCache
	 * patches it, and search hands the key to the search utility so it can read the same tree.
	 */
	private static final String ROOT_NODE_CACHE_KEY = "root_node_cache_key";

	/**
	 * Static, so all plugin instances share these four threads. loadDataEntity submits two queries
	 * here and blocks until both finish.
	 */
	private static final ThreadPool threadPool = ThreadPools.newFixedThreadPool("OrgDeptListPlugin.ThreadPools", 4);

	/**
	 * Page-cache flag set to "1" just before saveDefaultOrg unticks a grid row itself.
	 * propertyChanged consumes the flag, so that change is not saved a second time.
	 */
	private static final String SAVE_DEFAULT_ORG_EVENT = "saveDefaultOrgEvent";

	@Override
	public void initialize() {
		super.initialize();
		TreeView tvLeft = this.getControl(KEY_TREE);
		tvLeft.addTreeNodeClickListener(this);
		tvLeft.addTreeNodeQueryListener(this);
		// Clicks on items of the toolbar "tbmain" are routed to itemClick.
		addItemClickListeners("tbmain");
	}

	@Override
	public void afterBindData(EventObject e) {
		// initTree runs first because it focuses the root node, so the focus id read next is the
		// root's and the grid opens on its relations.
		this.initTree();
		TreeView treev = this.getView().getControl(KEY_TREE);
		String currNodeId = treev.getTreeState().getFocusNodeId();
		this.loadDataEntity(currNodeId);

		// Clears the changed flag that filling the grid leaves on the model.
		this.getModel().setDataChanged(false);

		// The toolbar's new and delete buttons are hidden when the current user lacks the matching
		// specific permission. The user id comes from the request context as a string and is
		// parsed to a long.
		boolean hasNewPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getView().getFormShowParameter().getAppId(), "bos_org_dept", "0=KX5+RHU1BB");
		if (!hasNewPerm) {
			this.getView().setVisible(Boolean.FALSE, "tblnew");
		}

		boolean hasDelPerm = PermissionServiceHelper.hasSpecificPerm(Long.parseLong(RequestContext.get().getUserId()),
				this.getView().getFormShowParameter().getAppId(), "bos_org_dept", "0=KX5+RLFFVN");
		if (!hasDelPerm) {
			this.getView().setVisible(Boolean.FALSE, "tbldel");
		}

	}

	@Override
	public void treeNodeClick(TreeNodeEvent evt) {
		// Expands the clicked node, requests its children and reloads the grid for it. refresh
		// reuses this path by calling treeNodeClick with an empty parent id.
		TreeNodeClickListener.super.treeNodeClick(evt);

		TreeView tv = (TreeView) evt.getSource();
		tv.expand(evt.getNodeId().toString());
		tv.queryTreeNodeChildren(evt.getParentNodeId().toString(), evt.getNodeId().toString());
		this.loadDataEntity(evt.getNodeId().toString());
	}

	@Override
	public void itemClick(ItemClickEvent evt) {
		switch (evt.getItemKey()) {
		case "tblnew":
			this.showDeptScopeSet();
			break;
		case "edit":
			this.showDeptEdit();
			break;
		case "tbldel":
			this.removeDept();
			break;
		case "btrefresh":
			this.refresh();
			break;

		case "btn_search":
			this.showSearchForm();
			break;
		default:
			break;
		}
	}

	/**
	 * Opens the scope form as an 800 by 500 modal and passes the focused node id as "orgNodeId".
	 * The BOS_REFRESH callback makes closedCallBack reload the grid once the form closes.
	 */
	private void showDeptScopeSet() {
		FormShowParameter parameter = new FormShowParameter();
		parameter.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss style = new StyleCss();
		style.setHeight("500");
		style.setWidth("800");
		parameter.getOpenStyle().setInlineStyleCss(style);
		parameter.setFormId("bos_org_deptscopeset");
		TreeView tvLeft = this.getControl(KEY_TREE);
		String currNodeId = tvLeft.getTreeState().getFocusNodeId();
		parameter.setCustomParam("orgNodeId", currNodeId);
		parameter.setCloseCallBack(new CloseCallBack(this, OrgDeptListPlugin.BOS_REFRESH));
		this.getView().showForm(parameter);
	}

	private void showDeptEdit() {
		FormShowParameter dutyOpenParam = new FormShowParameter();
		dutyOpenParam.getOpenStyle().setShowType(ShowType.Modal);
		dutyOpenParam.setFormId("bos_org_deptedit");
		EntryGrid eg = this.getControl("entryentity");
		int[] rows = eg.getSelectRows();
		List<Long> lstOrg = new ArrayList<>();
		// Each selected row's org primary key goes through String.valueOf and then Long.valueOf,
		// so the key must be numeric. With no selection, only a tip is shown.
		if (rows.length > 0) {
			for (int i : rows) {
				lstOrg.add(Long.valueOf(String.valueOf(((DynamicObject) this.getModel().getValue("org", i)).getPkValue())));
			}
			dutyOpenParam.setCustomParam("lstOrgs", lstOrg);
			dutyOpenParam.setCloseCallBack(new CloseCallBack(this, BOS_REFRESH));
			this.getView().showForm(dutyOpenParam);

			return;
		}
		this.getView().showTipNotification(
				ResManager.loadKDString("请先选择操作数据行。", "OrgDeptListPlugin_0", "bos-org-formplugin", new Object[0]));
	}

	/**
	 * Only asks for confirmation. The removal itself runs in confirmCallBack under the callback id
	 * "delete".
	 */
	private void removeDept() {
		EntryGrid entryentity = this.getControl("entryentity");
		int[] rowIndex = entryentity.getSelectRows();
		if (rowIndex.length == 0) {
			this.getView().showTipNotification(
					ResManager.loadKDString("请选择要执行的数据。", "OrgDeptListPlugin_1", "bos-org-formplugin", new Object[0]));
			return;
		}

		this.getView().showConfirm(
				ResManager.loadKDString("确定要移除选中的行政组织吗？", "OrgDeptListPlugin_2", "bos-org-formplugin", new Object[0]),
				MessageBoxOptions.OKCancel, new ConfirmCallBackListener("delete"));
	}

	/**
	 * Simulates a click on the focused node, which re-queries its children and reloads the grid.
	 * Nothing happens when no node has focus.
	 */
	private void refresh() {
		TreeView treev = this.getView().getControl(KEY_TREE);
		String currNodeId = treev.getTreeState().getFocusNodeId();
		if (StringUtils.isNotBlank(currNodeId)) {
			treev.treeNodeClick("", currNodeId);
		}
	}

	/**
	 * Opens the relation list as a 960 by 580 modal, using the list form id taken from the cached
	 * form config. No close callback is set, so closing it leaves this grid as it is.
	 */
	private void showSearchForm() {

		String formId = "bos_org_orgrelation_dept";
		ListShowParameter para = new ListShowParameter();
		para.setBillFormId(formId);
		para.getOpenStyle().setShowType(ShowType.Modal);
		StyleCss css = new StyleCss();
		css.setWidth("960px");
		css.setHeight("580px");
		para.getOpenStyle().setInlineStyleCss(css);
		FormConfig formConfig = FormMetadataCache.getListFormConfig(formId);
		para.setFormId(formConfig.getListFormId());
		para.setShowTitle(false);
		para.setHasRight(true);
		this.getView().showForm(para);

	}

	@Override
	public void closedCallBack(ClosedCallBackEvent e) {
		String actionId = e.getActionId();
		if (BOS_REFRESH.equals(actionId)) {
			TreeView tvLeft = this.getControl(KEY_TREE);
			String currNodeId = tvLeft.getTreeState().getFocusNodeId();
			this.loadDataEntity(currNodeId);
		}
	}

	@Override
	public void queryTreeNodeChildren(TreeNodeEvent evt) {

		String nodeId = evt.getNodeId().toString();
		if (StringUtils.isBlank(nodeId)) {
			return;
		}

		TreeView tvLeft = this.getControl(KEY_TREE);

		OrgTreeParam param = new OrgTreeParam();
		param.setId(Long.parseLong(nodeId));
		param.setOrgViewId(15L);
		List<TreeNode> treeChildren = OrgUnitServiceHelper.getTreeChildren(param);
		tvLeft.addNodes(treeChildren);

		updateRootNodeCache(nodeId, treeChildren);
	}

	private void updateRootNodeCache(String nodeId, List<TreeNode> treeChildren) {
		// This does nothing until initTree has cached the root node. Search reads the cached tree
		// through ROOT_NODE_CACHE_KEY, so lazily loaded children replace those of their parent in it.
		String rootNodeCache = this.getPageCache().get(ROOT_NODE_CACHE_KEY);
		if (StringUtils.isBlank(rootNodeCache)) {
			return;
		}

		// The cached tree is deserialized, patched and serialized again. If nodeId is not found in
		// it, the same tree is written back unchanged.
		TreeNode rootNode = SerializationUtils.fromJsonString(rootNodeCache, TreeNode.class);
		TreeNode parentNode = rootNode.getTreeNode(nodeId);
		if (parentNode != null) {
			parentNode.setChildren(treeChildren);
		}
		this.getPageCache().put(ROOT_NODE_CACHE_KEY, SerializationUtils.toJsonString(rootNode));
	}

	@Override
	public void confirmCallBack(MessageBoxClosedEvent evt) {
		// Continues only for a Yes result on the "delete" callback. Any other dialog result or
		// callback id returns at once.
		if (!MessageBoxResult.Yes.equals(evt.getResult())) {
			return;
		}

		String callBackId = evt.getCallBackId();
		if (!"delete".equals(callBackId)) {
			return;
		}
		// requiresNew gives the deletion its own transaction. On any failure it is marked for
		// rollback and rethrown as a business exception carrying the original message.
		try (TXHandle h = TX.requiresNew()) {
			try {
				TreeView tv = this.getControl(KEY_TREE);
				String orgId = tv.getTreeState().getFocusNodeId();
				this.deleteDutyRelation(orgId);
			} catch (Exception ex) {
				h.markRollback();
				throw new KDBizException(String
						.format(ResManager.loadKDString("执行移除时出现异常：%1$s", "OrgDeptListPlugin_3", "bos-org-formplugin", new Object[0]), ex.getMessage()));
			}
		}
	}

	private void loadDataEntity(String currNodeId) {
		// The grid is cleared before any check, so a blank id, no relations or a failed lookup all
		// leave it empty.
		this.getModel().deleteEntryData("entryentity");

		if (StringUtils.isBlank(currNodeId)) {
			return;
		}

		QFilter orgFilter = new QFilter(FROM_ORG, "=", Long.valueOf(currNodeId));
		QFilter typerelationFilter = new QFilter(TYPE_RELATION, "=", 585511977942548480L);
		QFilter[] filters = new QFilter[] { orgFilter, typerelationFilter };
		String selectFields = "toorg,typerelation,isdefaulttoorg";
		// Loads the focused node's relations of the fixed type, sorted with defaults first and
		// then by target org number. That sort becomes the grid's row order.
		DynamicObject[] relationObjArr = BusinessDataServiceHelper.load(ENTITY_ORG_ORGRELATION, selectFields, filters,
				"isdefaulttoorg desc, toorg.number");

		if (relationObjArr == null) {
			return;
		}
		int count = relationObjArr.length;
		if (count == 0) {
			return;
		}

		List<Long> adminOrgIds = new ArrayList<>(count);
		for (DynamicObject relationObj : relationObjArr) {
			DynamicObject orgObj = relationObj.getDynamicObject(TO_ORG);
			if (orgObj != null) {
				adminOrgIds.add(orgObj.getLong("id"));
			}
		}

		// 全称与部门属性并行查询
		Future<Map<Long, String>> fullNameFuture = threadPool.submit(() -> getAdminOrgFullnameMap(adminOrgIds));
		Future<Map<Long, DynamicObject>> dutyFuture = threadPool.submit(() -> getAdminOrgDutyMap(adminOrgIds));

		Map<Long, String> fullnameMap;
		Map<Long, DynamicObject> dutyMap;
		try {
			// Waits for both queries. If either is interrupted or fails, the error is logged and
			// the method returns with the grid still empty.
			fullnameMap = fullNameFuture.get();
			dutyMap = dutyFuture.get();
		} catch (InterruptedException e) {
			log.error("获取组织信息发生异常。", e);

			return;
		} catch (ExecutionException e) {
			log.error("获取组织信息发生异常。", e);

			return;
		}

		int row = 0;
		this.getModel().beginInit();
		// One grid row is created per relation, so relation i always fills row i. For example,
		// three relations with a null target in the second give three rows, and row 1 stays blank.
		int[] newIndexArr = this.getModel().batchCreateNewEntryRow("entryentity", count);
		DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
		for (DynamicObject relationObj : relationObjArr) {
			DynamicObject rowObj = entryEntity.get(newIndexArr[row++]);
			DynamicObject orgObj = relationObj.getDynamicObject(TO_ORG);
			if (orgObj != null) {
				Long orgId = orgObj.getLong("id");
				// Values go straight onto the row entity, and updateView then pushes the filled
				// grid to the client. An org missing from either map gets a null full name or
				// duty.
				rowObj.set("org", orgObj);
				rowObj.set(IS_DEFAULT_TO_ORG, relationObj.get(IS_DEFAULT_TO_ORG));
				rowObj.set("fullname", fullnameMap.get(orgId));
				rowObj.set("duty", dutyMap.get(orgId));
			}
		}
		this.getModel().endInit();
		this.getView().updateView("entryentity");
	}

	/**
	 * Runs on a pool thread. It maps each org id to its full name from structure records within
	 * the view filter. If an org appears in several rows, the last one read wins.
	 */
	private Map<Long, String> getAdminOrgFullnameMap(List<Long> adminOrgIds) {
		final String selectFields = "id,org,fullname";
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter orgFilter = new QFilter("org", "in", adminOrgIds);
		QFilter[] filters = new QFilter[] { viewFilter, orgFilter };

		Map<Long, String> fullnameMap = new HashMap<>();
		try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.duty.OrgDeptListPlugin.getAdminOrgFullname",
				"bos_org_structure", selectFields, filters, "")) {
			for (Row row : ds) {
				fullnameMap.put(row.getLong("org"), row.getString("fullname"));
			}
		}

		return fullnameMap;
	}

	/**
	 * Runs on a pool thread. Every duty object is loaded from cache and keyed by primary key, then
	 * each org's orgduty id is looked up in it. A null cache gives an empty map, and duty ids
	 * absent from the cache map to null.
	 */
	private Map<Long, DynamicObject> getAdminOrgDutyMap(List<Long> adminOrgIds) {

		QFilter toorgFilter = new QFilter("org", "in", adminOrgIds);
		QFilter[] filters = new QFilter[] { toorgFilter };
		final String selectFields = "org,orgduty";
		Map<Long, DynamicObject> dutyMap = new HashMap<>(adminOrgIds.size());
		Map<Object, DynamicObject> bizObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_duty", null);
		if (bizObjMap == null) {
			log.error("获取部门属性失败。");

			return dutyMap;
		}

		try (DataSet ds = QueryServiceHelper.queryDataSet("kd.bos.org.duty.OrgDeptListPlugin.getAdminOrgDutyMap",
				"bos_org_dutyrelation", selectFields, filters, "")) {
			for (Row row : ds) {
				dutyMap.put(row.getLong("org"), bizObjMap.get(row.getLong("orgduty")));
			}
		}

		return dutyMap;
	}

	@Override
	public void registerListener(EventObject e) {
		super.registerListener(e);
		// The search control is hooked only when the view has one.
		Search searchap = (Search) this.getView().getControl("searchap");
		if (searchap != null) {
			searchap.addEnterListener(this);
		}

	}

	/**
	 * The old nodes are removed before the root is looked up. If the view has no root, a business
	 * exception is thrown.
	 */
	private void initTree() {
		TreeView tvLeft = this.getControl(KEY_TREE);
		tvLeft.deleteAllNodes();

		OrgTreeParam param = new OrgTreeParam();
		param.setOrgViewId(15L);

		TreeNode rootNode = OrgUnitServiceHelper.getTreeRootNodeById(param);
		if (rootNode == null) {
			throw new KDBizException(
					ResManager.loadKDString("查询业务单元根组织失败。", "OrgDeptListPlugin_4", "bos-org-formplugin", new Object[0]));
		}
		// 将根节点放入页面缓存节点
		this.getPageCache().put(ROOT_NODE_CACHE_KEY, SerializationUtils.toJsonString(rootNode));
		// The cache was filled before the root's children were requested, so a later
		// updateRootNodeCache finds a tree to patch instead of returning early.
		tvLeft.addNode(rootNode);

		tvLeft.focusNode(rootNode);
		tvLeft.queryTreeNodeChildren("", rootNode.getId());
	}

	private void deleteDutyRelation(String currNodeId) {

		EntryGrid entryentity = this.getControl("entryentity");
		int[] rowIndex = entryentity.getSelectRows();

		List<Long> lstOrgs = new ArrayList<>();
		for (int i : rowIndex) {
			DynamicObject adminOrg = (DynamicObject) this.getModel().getValue("org", i);
			if (adminOrg != null) {
				lstOrgs.add(adminOrg.getLong("id"));
			}
		}
		// Relation records are deleted only for selected rows that have an org, matched by the
		// fixed type, the focused node and those target ids. currNodeId must parse as a long, or
		// the exception rolls back the transaction in confirmCallBack.
		if (!lstOrgs.isEmpty()) {
			QFilter typerelationFilter = new QFilter(TYPE_RELATION, "=", 585511977942548480L);
			QFilter fromorgFilter = new QFilter(FROM_ORG, "=", Long.valueOf(currNodeId));
			QFilter toorgFilter = new QFilter(TO_ORG, "in", lstOrgs);
			QFilter[] qFilter = new QFilter[] { typerelationFilter, fromorgFilter, toorgFilter };
			DeleteServiceHelper.delete(ENTITY_ORG_ORGRELATION, qFilter);
		}
		// All selected rows are then removed from the grid, including rows without an org, and the
		// selection state is cleared.
		this.getModel().deleteEntryRows("entryentity", rowIndex);
		entryentity.clearEntryState();
		this.getView().showSuccessNotification(
				ResManager.loadKDString("移除成功。", "OrgDeptListPlugin_5", "bos-org-formplugin", new Object[0]));
	}

	@Override
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		switch (proName) {
		// When the flag is "1", the change came from saveDefaultOrg unticking another row, so the
		// flag is removed and nothing is saved. Otherwise the row of the first changed entry is
		// saved as a user edit.
		case IS_DEFAULT_TO_ORG:
			if ("1".equals(this.getPageCache().get(SAVE_DEFAULT_ORG_EVENT))) {
				this.getPageCache().remove(SAVE_DEFAULT_ORG_EVENT);
			} else {
				ChangeData changeData = e.getChangeSet()[0];
				int row = changeData.getRowIndex();
				this.setDefaultToOrg(row);
			}
			break;
		}
	}

	private void setDefaultToOrg(int row) {
		DynamicObject selObj = this.getModel().getEntryRowEntity("entryentity", row);
		if (selObj == null) {
			return;
		}

		TreeView treev = this.getView().getControl(KEY_TREE);
		String currNodeId = treev.getTreeState().getFocusNodeId();
		boolean isDefault = selObj.getBoolean(IS_DEFAULT_TO_ORG);
		// Reads the id through the row's org reference. This id picks the relation record to
		// update.
		long toOrgId = selObj.getLong("org.id");

		// Loads the focused node's relations of the fixed type that are either default now or
		// point to this row's org. If none match, nothing is saved.
		QFilter isdefaulttoorgFilter = new QFilter(IS_DEFAULT_TO_ORG, "=", Boolean.TRUE);
		isdefaulttoorgFilter = isdefaulttoorgFilter.or(TO_ORG, "=", toOrgId);
		QFilter fromOrgFilter = new QFilter(FROM_ORG, "=", Long.valueOf(currNodeId));
		QFilter typerelationFilter = new QFilter(TYPE_RELATION, "=", 585511977942548480L);
		QFilter[] filters = new QFilter[] { isdefaulttoorgFilter, fromOrgFilter, typerelationFilter };
		DynamicObject[] lastDefaultOrg = BusinessDataServiceHelper.load(ENTITY_ORG_ORGRELATION, "toorg,isdefaulttoorg",
				filters);
		if (lastDefaultOrg == null || lastDefaultOrg.length == 0) {
			return;
		}

		// The save joins any current transaction. A failure shows an error notification and marks
		// the transaction for rollback instead of rethrowing.
		try (TXHandle h = TX.required()) {
			try {
				this.saveDefaultOrg(row, lastDefaultOrg, toOrgId, isDefault);
			} catch (Exception ex) {
				this.getView().showErrorNotification(
						String.format(ResManager.loadKDString("保存数据时发生异常：%1$s", "OrgDeptListPlugin_6", "bos-org-formplugin", new Object[0]),
								ex.getMessage()));
				h.markRollback();
			}
		}
	}
	/**
	 * The record for toOrgId takes the new value and every other loaded record, which could only
	 * have been loaded for being default, is set to false. All are saved together. For example,
	 * ticking C while B is default loads {B, C} and saves B false and C true. Unticking C when no
	 * other default exists loads only {C} and saves it false.
	 */
	private void saveDefaultOrg(int row, DynamicObject[] lastDefaultOrg, long toOrgId, boolean isDefault) {
		for (DynamicObject dynamicObject : lastDefaultOrg) {
			DynamicObject toorgObj = dynamicObject.getDynamicObject(TO_ORG);
			if (toorgObj == null) {
				continue;
			}
			
			if (toOrgId == toorgObj.getLong("id")) {
				dynamicObject.set(IS_DEFAULT_TO_ORG, isDefault);
			} else {
				dynamicObject.set(IS_DEFAULT_TO_ORG, Boolean.FALSE);
			}
		}
		SaveServiceHelper.save(lastDefaultOrg);
		
		if (isDefault) {
			DynamicObjectCollection entryentity = this.getModel().getEntryEntity("entryentity");
			int rowIndex = 0;
			for (DynamicObject rowObj : entryentity) {
				// When a row was ticked, every other ticked grid row is unticked through setValue.
				// The flag is set before each call so that the resulting propertyChanged skips
				// saving again.
				if (rowIndex != row && rowObj.getBoolean(IS_DEFAULT_TO_ORG)) {
					this.getPageCache().put(SAVE_DEFAULT_ORG_EVENT, "1");
					this.getModel().setValue(IS_DEFAULT_TO_ORG, Boolean.FALSE, rowIndex);
				}
				rowIndex++;
			}
		}
	}

	@Override
	public void search(SearchEnterEvent searchEnterEvent) {
		TreeView treeView = this.getControl(KEY_TREE);
		// Gives the search text, the view, the tree and the cache key to the lazy-tree search
		// utility, which reads the tree that initTree and updateRootNodeCache keep. The "15"
		// matches the numeric view id used when loading nodes.
		OrgTreeSearchParam searchParam = new OrgTreeSearchParam(searchEnterEvent.getText(), this.getView(), treeView, ROOT_NODE_CACHE_KEY, "15");
		searchParam.setClickNode(true);
		OrgTreeUtils.searchFromLazyOrgTree(searchParam);
	}
}
