/*
 * Shows a synchronized organization structure as a tree and its users in the bill list, both
 * limited to the form's "task" custom parameter and the current "backuptype" model value. Tree
 * nodes come from bos_yzj_orgstructure rows: initRootNode loads the first top-level row as root,
 * and refreshNode loads children on demand, adding the virtual noOrg and outOrg nodes under the
 * root. A node click refreshes the list, whose filter comes from genRefreshFilter and the
 * "chkincludechild" flag, while setFilter adds user type and backuptype conditions. Changing
 * backuptype rebuilds the root and the whole tree.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.FilterContainerSearchClickArgs;
import kd.bos.form.events.SetFilterEvent;
import kd.bos.list.BillList;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.events.ListRowClickEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgTreeUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

public class YzjSyncOrgReferPlugin extends StandardTreeListPlugin {
	private static final Log log = LogFactory.getLog(YzjSyncOrgReferPlugin.class);
	/**
	 * Ids of the two virtual nodes; they are not numeric, so callers check for them before any
	 * Long.parseLong on a node id.
	 */
	private static final String NO_ORG = "noOrg";
	private static final String OUT_ORG = "outOrg";
	private static final String PROP_ENTRY_ENTITY_DPT = "entryentity.dpt";
	private static final String SYSTEM_TYPE = "bos-org-formplugin";
	private final String NODE_NAME_UNKNOWN = ResManager.loadKDString("未分配部门", "YzjSyncOrgReferPlugin_0", "bos-org-formplugin", new Object[0]);// 未分配部门
	private final String NODE_NAME_PARTNER = ResManager.loadKDString("合作伙伴", "YzjSyncOrgReferPlugin_1", "bos-org-formplugin", new Object[0]);// 合作伙伴

	@Override
	public void initializeTree(EventObject e) {
		// The first load always uses "cloud-hub"; later loads take the model's backuptype through
		// propertyChanged.
		initRootNode("cloud-hub");
	}

	/**
	 * 初始化树根节点
	 */
	private void initRootNode(String backupType) {

		// A root already in the model means the backup type is being switched rather than the tree
		// being built for the first time.
		boolean isChangeBackuptype = false;
		if (getTreeModel().getRoot() != null) {
			isChangeBackuptype = true;
		}

		// 初始化根节点
		TreeNode root = queryRootNode(backupType);
		if (root != null) {
			getTreeModel().setRoot(root);
			String rootId = root.getId();
			// 设置当前选中节点
			getTreeModel().setCurrentNodeId(rootId);

			if (isChangeBackuptype) {
				// On a switch the old nodes are removed from the view and the list is reloaded, so
				// nothing from the previous backup type stays visible.
				this.treeListView.getTreeView().deleteAllNodes();
				this.treeListView.getTreeView().addNode(root);

				this.getView().invokeOperation("refresh");
			}

			log.debug("行政组织树根节点ID为：" + rootId);
		}
	}

	/**
	 * 刷新树节点
	 */
	public void refreshNode(RefreshNodeEvent e) {
		String nodeId = e.getNodeId().toString();

		// Virtual nodes have no children, and returning here keeps their ids away from the numeric
		// parse in queryChildNodes.
		if (NO_ORG.equalsIgnoreCase(nodeId) || OUT_ORG.equalsIgnoreCase(nodeId)) {
			return;
		}

		// Expanded children skip frozen orgs, but queryRootNode passes no such filter, so the root
		// itself may be frozen.
		QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.FALSE);
		String backupType = this.getModel().getValue("backuptype").toString();
		List<TreeNode> treeNodes = this.queryChildNodes(nodeId, freezeFilter, backupType);
		// 如果是根节点，增加【未分配部门】和【合作伙伴】节点
		if (nodeId.equals(this.getTreeModel().getRoot().getId())) {
			TreeNode noOrgNode = new TreeNode(nodeId, NO_ORG, this.NODE_NAME_UNKNOWN, false);
			TreeNode outOrgNode = new TreeNode(nodeId, OUT_ORG, this.NODE_NAME_PARTNER, false);
			treeNodes.add(noOrgNode);
			treeNodes.add(outOrgNode);
		}
		e.setChildNodes(treeNodes);
	}

	/**
	 * 展开树节点
	 */
	public void expendTreeNode(TreeNodeEvent e) {
		String nodeId = (String) e.getNodeId();
		TreeNode node = this.getNode(nodeId);
		if (node == null) {
			return;
		}

		// The model's refreshed copy of the node, marked open, is what gets returned as the
		// expanded node.
		node = this.getTreeListView().getTreeModel().refreshNode(nodeId);
		node.setIsOpened(true);
		e.setExpandedNode(node);
	}

	/**
	 * 获取TreeNode
	 */
	private TreeNode getNode(Object nodeId) {
		return OrgTreeUtils.getNode(nodeId, this.getTreeModel());
	}

	/**
	 * 单节点点击
	 */
	public void treeNodeClick(TreeNodeEvent e) {
		String nodeId = e.getNodeId().toString();
		TreeNode node = this.getNode(nodeId);
		if (node == null) {
			return;
		}

		// Loads the clicked node's children in the view, then reloads the list from its first
		// page.
		this.treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), nodeId);
		this.refreshBillList();
	}

	/**
	 * 刷新列表
	 */
	public void buildTreeListFilter(BuildTreeListFilterEvent e) {
		// Cancels the default handling and supplies the filter built for the node; for a blank
		// node id that filter is null.
		e.setCancel(true);
		e.addQFilter(genRefreshFilter(e.getNodeId().toString()));
	}

	@Override
	public void filterContainerSearchClick(FilterContainerSearchClickArgs args) {

		super.filterContainerSearchClick(args);

		BillList billList = this.getControl("billlistap");
		// Requires the form to be opened with a Long "task" parameter. The list filter is reset to
		// task and backuptype only, without any node condition.
		long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("task");

		String backupType = this.getModel().getValue("backuptype").toString();

		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter backupTypeFilter = new QFilter("backuptype", "=", backupType);
		taskFilter = taskFilter.and(backupTypeFilter);
		billList.setFilter(taskFilter);
	}

	/**
	 * 属性值改变
	 */
	public void propertyChanged(PropertyChangedArgs e) {
		String proName = e.getProperty().getName();
		// Toggling the flag clicks the current node again, so the list filter is rebuilt with the
		// new setting.
		if ("chkincludechild".equals(proName)) {
			Object currentNodeId = this.getTreeModel().getCurrentNodeId();
			if (StringUtils.isNotBlank(currentNodeId)) {
				TreeView treeView = this.getTreeListView().getTreeView();
				// 选中当前节点，刷新billList
				treeView.treeNodeClick("", currentNodeId.toString());
			}
		} else if ("backuptype".equals(proName)) {
			// 切换backuptype时，刷新树形列表，刷新结构树
			String backupType = this.getModel().getValue("backuptype").toString();
			initRootNode(backupType);
		}
	}

	public void listRowDoubleClick(ListRowClickEvent evt) {
		// Cancelled so a double click on a row does nothing.
		evt.setCancel(true);
	}

	// 查询树根节点
	private TreeNode queryRootNode(String backupType) {
		TreeNode root = null;

		// An empty parent id becomes parent 0, so this returns top-level rows and only the first
		// by sortcode becomes the root.
		List<TreeNode> rootNodeList = queryChildNodes("", null, backupType);
		if (Utils.isListNotEmpty(rootNodeList)) {
			root = rootNodeList.get(0);
			root.setParentid("");
			root.setIsOpened(true);
		} else {
			LocaleString text = new LocaleString(
					ResManager.loadKDString("全部", "YzjSyncOrgReferPlugin_2", "bos-org-formplugin", new Object[0]));// "全部"
			// With no top-level row, a placeholder root with id "-1" is used, and expanding it
			// queries rows whose parent is -1.
			root = new TreeNode("", "-1", text.getLocaleValue());
		}

		return root;
	}

	// 刷新子节点
	private List<TreeNode> queryChildNodes(String parentId, QFilter otherFilter, String backupType) {

		List<TreeNode> childNodes = new ArrayList<TreeNode>();

		long parentOrgId = 0;
		// A blank id maps to 0, the parent value of top-level rows.
		if (StringUtils.isNotBlank(parentId)) {
			parentOrgId = Long.parseLong(parentId);
		}

		// The aliases org, name and parent are the keys genTreeNode reads, so node ids are org
		// ids, not row ids.
		String selectFields = "id,org.id org,org.name name,parent.id parent,longNumber,isleaf,isfreeze";
		long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("task");
		QFilter taskFilter = new QFilter("org.task", "=", taskId);
		QFilter backupTypeFilter = new QFilter("org.backuptype", "=", backupType);
		QFilter parentFilter = new QFilter("parent", "=", parentOrgId);
		// otherFilter is null when called from queryRootNode.
		QFilter[] filters = { taskFilter, backupTypeFilter, parentFilter, otherFilter };

		DynamicObjectCollection subOrgCol = QueryServiceHelper.query("bos_yzj_orgstructure", selectFields, filters,
				"sortcode");

		if (Utils.isListEmpty(subOrgCol)) {
			return childNodes;
		}

		for (DynamicObject orgObj : subOrgCol) {
			childNodes.add(genTreeNode(orgObj));
		}

		return childNodes;
	}

	// 生成树节点
	private TreeNode genTreeNode(DynamicObject orgObj) {
		TreeNode node = new TreeNode();
		node.setId(orgObj.getString("org"));

		String name = orgObj.getString("name");
		// Frozen orgs keep their name with a localized frozen suffix added through the format
		// string.
		if (orgObj.getBoolean("isfreeze")) {
			name = String.format(
					ResManager.loadKDString("%1$s(封存)", "YzjSyncOrgReferPlugin_3", "bos-org-formplugin", new Object[0]),
					name);
		}
		node.setText(name);

		String parentId = orgObj.getString("parent");
		// Parent "0" becomes "", so top-level nodes carry the same empty parent id as the root.
		if ("0".equals(parentId)) {
			parentId = "";
		}
		node.setParentid(parentId);
		node.setLongNumber(orgObj.getString("longnumber"));

		// Only non-leaf rows get a non-null, empty children list; leaf rows get none.
		if (!orgObj.getBoolean("isleaf")) {
			node.setChildren(new ArrayList<TreeNode>());
		}

		return node;
	}

	/**
	 * 刷新列表
	 */
	private void refreshBillList() {
		BillList billList = this.getControl("billlistap");
		// Resets to the first page so a newly selected node does not open on a page index left
		// from the previous one.
		billList.getEntryState().setCurrentPageIndex(0);
		billList.refresh();
	}

	private QFilter genRefreshFilter(String nodeId) {
		// A blank node id gives a null filter.
		if (StringUtils.isBlank(nodeId)) {
			return null;
		}

		QFilter qFilter = null;

		long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("task");
		QFilter taskFilter = new QFilter("task", "=", taskId);

		String backupType = this.getModel().getValue("backuptype").toString();
		QFilter backupTypeFilter = new QFilter("backuptype", "=", backupType);

		// The noOrg node works in two steps: it first collects the ids of internal users with no
		// department entry for this task and backup type, then limits the list to those ids.
		if (NO_ORG.equals(nodeId)) {
			// 未分配部门
			qFilter = new QFilter("usertype", "=", "1");

			// 首先查询未分配部门人员
			QFilter dptFilter = QFilter.isNull(PROP_ENTRY_ENTITY_DPT);
			QFilter[] qFilterDp = { dptFilter, qFilter, backupTypeFilter, taskFilter };

			List<DynamicObject> dynamicObjects = QueryServiceHelper.query("bos_yzj_user", "id", qFilterDp, null);
			List<Long> userIds = null;
			if (Utils.isListEmpty(dynamicObjects)) {
				userIds = new ArrayList<Long>(0);
			} else {
				userIds = new ArrayList<Long>(dynamicObjects.size());
				for (DynamicObject dynamicObject : dynamicObjects) {
					userIds.add(dynamicObject.getLong("id"));
				}
			}

			QFilter idFilter = new QFilter("id", "in", userIds);
			qFilter = qFilter.and(idFilter);

		} else if (OUT_ORG.equals(nodeId)) {
			// 全部外部人员
			qFilter = new QFilter("usertype", "!=", "1");
		} else {
			qFilter = new QFilter("usertype", "=", "1");
			long orgId = Long.parseLong(nodeId);
			QFilter orgFilter = null;
			// When checked, the department may be the org or any of its descendants; otherwise it
			// must be the org itself.
			if (Boolean.parseBoolean(this.getModel().getValue("chkincludechild").toString())) {
				List<Long> subOrgIds = getSubOrgId(orgId);
				orgFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "in", subOrgIds);
			} else {
				orgFilter = new QFilter(PROP_ENTRY_ENTITY_DPT, "=", orgId);
			}
			qFilter = qFilter.and(orgFilter);
		}
		if (qFilter == null) {
			return taskFilter;
		}
		// The task condition is added to every non-blank node; setFilter supplies backuptype.
		qFilter = qFilter.and(taskFilter);

		return qFilter;
	}

	@Override
	public void setFilter(SetFilterEvent e) {
		// 只显示内部人员
		List<QFilter> filters = e.getQFilters();
		QFilter usertypeFilter = new QFilter("usertype", "=", "1");
		// except on the partners node, whose own filter lists the other users
		if (!OUT_ORG.equals(this.getTreeModel().getCurrentNodeId())) {
			filters.add(usertypeFilter);
		}

		String backupType = this.getModel().getValue("backuptype").toString();
		QFilter backupTypeFilter = new QFilter("backuptype", "=", backupType);

		filters.add(backupTypeFilter);
	}

	/**
	 * Returns orgId first, then the org ids of its descendants found by longnumber prefix. For
	 * example, longnumber "001!005" matches "001!005!007" but not "001!0050", because of the "!"
	 * separator. Frozen descendants are included.
	 */
	private List<Long> getSubOrgId(long orgId) {
		long taskId = (Long) this.getView().getFormShowParameter().getCustomParam("task");

		String selectFields = "id,org,longnumber";

		String backupType = this.getModel().getValue("backuptype").toString();
		QFilter taskFilter = new QFilter("org.task", "=", taskId);
		QFilter backupTypeFilter = new QFilter("org.backuptype", "=", backupType);
		QFilter orgFilter = new QFilter("org", "=", orgId);
		QFilter[] filters = { taskFilter, backupTypeFilter, orgFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_yzj_orgstructure", selectFields, filters,
				"sortcode");
		List<Long> orgIds = new ArrayList<>();
		orgIds.add(orgId);
		if (Utils.isListEmpty(orgCol)) {
			return orgIds;
		}

		// Only the first matching row's longnumber is used as the prefix.
		String longnumber = orgCol.get(0).getString("longnumber");
		QFilter longnumberFilter = new QFilter("longnumber", "like", longnumber + "!" + "%");

		filters = new QFilter[] { taskFilter, backupTypeFilter, longnumberFilter };

		orgCol = QueryServiceHelper.query("bos_yzj_orgstructure", selectFields, filters, "sortcode");

		if (Utils.isListEmpty(orgCol)) {
			return orgIds;
		}

		for (DynamicObject org : orgCol) {
			orgIds.add(org.getLong("org"));
		}
		return orgIds;
	}

}
