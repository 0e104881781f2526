/*
 * Manages the links between business attributes and administrative orgs in a tree list. The left
 * tree loads on demand: the root's children are enabled bos_org_dutygroup records with ids of the
 * form "group_<id>", and a group's children are its enabled bos_org_duty records with plain
 * numeric ids. Selecting a node filters the list either by duty group or by a single duty. To add
 * links, beforeItemClick checks that a duty leaf is focused, itemClick opens a bos_adminorg
 * picker, and closedCallBack hands the picked orgs to addOrg, which saves one bos_org_dutyrelation
 * per org. beforeShowBill blocks opening a link that no longer exists or whose org is frozen.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.context.RequestContext;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.ListSelectedRow;
import kd.bos.entity.datamodel.ListSelectedRowCollection;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.tree.TreeNode;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowFormHelper;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.RefreshNodeEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.list.events.BeforeShowBillFormEvent;
import kd.bos.list.events.BuildTreeListFilterEvent;
import kd.bos.list.plugin.StandardTreeListPlugin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.OperationServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;

/**
 * 部门属性
 */
public class OrgDutyRelationListPlugin extends StandardTreeListPlugin {

    private static final Log logger = LogFactory.getLog(OrgDutyRelationListPlugin.class);

    /**
     * 刷新树节点的事件
     * 
     * @param e
     *            RefreshNodeEvent
     */
    public void refreshNode(RefreshNodeEvent e) {
        List<TreeNode> childNodes = null;
        String nodeId = e.getNodeId().toString();
        // The root expands to groups; every other node goes to getOrgDuty, which returns children
        // only for "group_" ids, so duty nodes stay leaves.
        if (this.getTreeModel().getRoot().getId().equals(nodeId)) {
            childNodes = getOrgDutyGroup(); // 查询业务属性分组
        } else {
            childNodes = getOrgDuty(nodeId); // 如果是分组则查询业务属性
        }
        e.setChildNodes(childNodes);
    }

    public void expendTreeNode(TreeNodeEvent e) {
        String nodeId = (String) e.getNodeId();
        // The node is reloaded from the tree model and marked open, so the view shows it expanded.
        TreeNode node = this.getTreeListView().getTreeModel().refreshNode(nodeId);
        node.setIsOpened(true);
        e.setExpandedNode(node);
    }

    public void treeNodeClick(TreeNodeEvent e) {
        String groupNodeId = e.getNodeId().toString();
        // Clicking a node asks the tree view to load that node's children, using its parent id and
        // its own id.
        this.treeListView.getTreeView().queryTreeNodeChildren(e.getParentNodeId().toString(), groupNodeId);
    }

    /**
     * 构建树形列表的过滤条件
     * 
     * @param e
     *            BuildTreeListFilterEvent
     */
    public void buildTreeListFilter(BuildTreeListFilterEvent e) {
        e.setCancel(true);
        String nodeId = e.getNodeId().toString();
        // 不等于根节点id的时候，就加入过滤条件
        if (!nodeId.equals(this.getTreeModel().getRoot().getId())) {
            e.addQFilter(getFilterByNodeId(nodeId));
        }
    }

    /**
     * 获取节点过滤条件
     * 
     * @param nodeId
     *            节点id
     * @return QFilter
     */
    private static QFilter getFilterByNodeId(String nodeId) {
        QFilter qFilter = null;
        String idSplit = "group_";
        // For example, "group_12" keeps links whose duty belongs to group 12, while "34" keeps
        // links to duty 34; any other id that is not numeric makes Long.valueOf throw
        // NumberFormatException.
        if (nodeId.startsWith(idSplit)) {
            String groupId = nodeId.substring(idSplit.length());
            qFilter = new QFilter("orgduty.group", "=", Long.valueOf(groupId));
        } else {
            qFilter = new QFilter("orgduty", "=", Long.valueOf(nodeId));
        }
        return qFilter;
    }

    private boolean hasNewPermission() {
        // Checks add-new permission on bos_org_dutyrelation for the current user in the app the
        // list was opened from; beforeItemClick and itemClick both return early when the check
        // fails.
        return PermissionServiceHelper.hasNewPermission(RequestContext.get().getCurrUserId(),
            this.getView().getFormShowParameter().getAppId(), "bos_org_dutyrelation");
    }

    @Override
    public void beforeItemClick(BeforeItemClickEvent evt) {
        if (!hasNewPermission()) {
            return;
        }
        if ("tblnew".equals(evt.getItemKey())) {
            boolean isNotSelectedDuty = false;
            Map<String, Object> focusNode = getFocusNode();
            if (focusNode == null) {
                isNotSelectedDuty = true;
            } else {
                Object nodeParentId = focusNode.get("parentid");
                // 根节点id。
                if (StringUtils.isBlank(nodeParentId) || "0".equals(nodeParentId.toString())) {
                    isNotSelectedDuty = true;
                }
            }
            if (isNotSelectedDuty) {
                this.getView().showTipNotification(
                    ResManager.loadKDString("请从左树的叶子节点中，选择业务属性。", "OrgDutyRelationListPlugin_0", "bos-org-formplugin"));
                // The click is cancelled after the tip, so the add action stops here.
                evt.setCancel(true);
                return;
            }
        }
    }

    /**
     * 点击新建按钮时打开行政组织F7
     * 
     * @param evt
     *            ItemClickEvent
     */
    @Override
    public void itemClick(ItemClickEvent evt) {
        if (!hasNewPermission()) {
            return;
        }
        if ("tblnew".equals(evt.getItemKey())) {
            showOrgF7();
        }
    }

    private void showOrgF7() {
        ListShowParameter listShowParameter = ShowFormHelper.createShowListForm("bos_adminorg", true);
        // The action id "bos_adminorg" is what closedCallBack matches to pass the picker's
        // selection to addOrg.
        listShowParameter.setCloseCallBack(new CloseCallBack(this, "bos_adminorg"));
        Map<String, Object> focusNode = getFocusNode();
        // With no focused node, the picker is not shown at all.
        if (focusNode == null) {
            return;
        }
        Object nodeParentId = focusNode.get("parentid");
        if (StringUtils.isNotBlank(nodeParentId)) {
            String selectFields = "org";
            String idSplit = "group_";
            // The focused node is a duty whose parent id has the form "group_<id>", so cutting the
            // prefix gives the group; for example, "group_12" yields 12.
            String groupId = nodeParentId.toString().substring(idSplit.length());
            QFilter[] filters = {new QFilter("orgduty.group", "=", Long.valueOf(groupId))};
            DynamicObjectCollection orgDutyCol = QueryServiceHelper.query("bos_org_dutyrelation", selectFields, filters);
            if (Utils.isListNotEmpty(orgDutyCol)) {
                List<Long> orgIds = new ArrayList<>(orgDutyCol.size());
                for (DynamicObject orgDuty : orgDutyCol) {
                    orgIds.add(orgDuty.getLong("org"));
                }
                // Orgs already linked to any duty of the same group are left out, so this picker
                // offers each org at most one duty per group.
                QFilter qFilter = new QFilter("id", "not in", orgIds);
                listShowParameter.getListFilterParameter().getQFilters().add(qFilter);
            }
        }
        this.getView().showForm(listShowParameter);
    }

    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if ("bos_adminorg".equals(evt.getActionId())) {
            // The picker's return data is the collection of selected list rows, whose primary keys
            // are the org ids.
            ListSelectedRowCollection selectedRows = (ListSelectedRowCollection) evt.getReturnData();
            this.addOrg(selectedRows);
        }

    }

    private void addOrg(ListSelectedRowCollection selectedRows) {
        if (selectedRows == null || selectedRows.isEmpty()) {
            return;
        }
        Map<String, Object> focusNode = getFocusNode();
        if (focusNode == null) {
            return;
        }
        Object orgDutyId = focusNode.get("id");
        DynamicObject[] dataEntities = new DynamicObject[selectedRows.size()];
        int index = 0;
        // Orgs and the duty are loaded in bulk before the loop, so building each link is a map
        // lookup rather than a query.
        QFilter orgFilter = new QFilter("id", "in", selectedRows.getPrimaryKeyValues());
        QFilter orgDutyFilter = new QFilter("id", "in", orgDutyId);

        Map<Object, DynamicObject> id2orgMap = BusinessDataServiceHelper.loadFromCache("bos_adminorg", "org", new QFilter[] {orgFilter});
        Map<Object, DynamicObject> id2OrgDutyMap = BusinessDataServiceHelper.loadFromCache("bos_org_duty", new QFilter[] {orgDutyFilter});
        for (ListSelectedRow row : selectedRows) {
            DynamicObject orgDuty = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
            orgDuty.set("org", id2orgMap.get(row.getPrimaryKeyValue()));
            // The focused node id is held as an object, so it is parsed to a Long to look up the
            // loaded duty; every new link gets the same duty.
            orgDuty.set("orgduty", id2OrgDutyMap.get(Long.parseLong(orgDutyId.toString())));
            OrgViewUtils.genCommonField(orgDuty, true);
            dataEntities[index++] = orgDuty;
        }
        logger.info("调用部门属性管理保存操作");
        // All new links are saved in one save operation; on failure, the operation result is shown
        // instead of the success tip.
        OperationResult operationResult = OperationServiceHelper.executeOperate("save", "bos_org_dutyrelation", dataEntities, OperateOption.create());
        if (operationResult.isSuccess()) {
            this.getView()
                .showSuccessNotification(ResManager.loadKDString("新增成功。", "OrgDutyRelationListPlugin_3", "bos-org-formplugin"));
        } else {
            this.getView().showOperationResult(operationResult);
        }
        // Clicking the focused duty node again reloads the list with the new links, whether or not
        // the save succeeded.
        treeListView.getTreeView().treeNodeClick(String.valueOf(focusNode.get("parentid")), String.valueOf(orgDutyId));
    }

    @Override
    public void beforeShowBill(BeforeShowBillFormEvent event) {
        super.beforeShowBill(event);
        Object pkId = event.getParameter().getPkId();
        QFilter idFilter = new QFilter("id", "=", pkId);
        QFilter[] filters = {idFilter};
        // Only the org field is loaded; an empty result means the link was deleted after the list
        // was shown, so opening is cancelled.
        DynamicObject[] dutyObj = BusinessDataServiceHelper.load("bos_org_dutyrelation", "org", filters);
        if (dutyObj == null || dutyObj.length == 0) {
            this.getView().showTipNotification(
                ResManager.loadKDString("数据已不存在，请刷新页面。", "OrgDutyRelationListPlugin_1", "bos-org-formplugin"));
            event.setCancel(true);
            return;
        }

        DynamicObject orgObj = dutyObj[0].getDynamicObject("org");
        if (orgObj == null) {
            // A link with no org opens without the frozen check.
            return;
        }
        // 部门已被封存
        QFilter freezeFilter = new QFilter("isfreeze", "=", Boolean.TRUE);
        QFilter viewFilter = new QFilter("view", "=", 1L);
        QFilter orgFilter = new QFilter("org", "=", orgObj.get("id"));
        QFilter[] qFilters = {freezeFilter, viewFilter, orgFilter};
        // Opening is refused when a bos_org_structure row marks this org as frozen in view 1.
        if (QueryServiceHelper.exists("bos_org_structure", qFilters)) {
            this.getView().showTipNotification(
                ResManager.loadKDString("部门已封存，不允许修改。", "OrgDutyRelationListPlugin_2", "bos-org-formplugin"));
            event.setCancel(true);
            return;
        }
    }

    private Map<String, Object> getFocusNode() {
        // Returns null when the tree has no focused node, and each caller checks for that.
        return this.treeListView.getTreeView().getTreeState().getFocusNode();
    }

    /**
     * 查询业务属性分组
     * 
     * @return 业务属性分组节点
     */
    private List<TreeNode> getOrgDutyGroup() {
        List<TreeNode> groupNodes = new ArrayList<>();

        String selectFields = "id,name";
        QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
        QFilter[] filters = {enableFilter};
        DynamicObjectCollection orgDutyGroupCol = QueryServiceHelper.query("bos_org_dutygroup", selectFields, filters);
        if (Utils.isListEmpty(orgDutyGroupCol)) {
            return groupNodes;
        }
        String idSplit = "group_";
        for (DynamicObject group : orgDutyGroupCol) {
            TreeNode groupNode = new TreeNode();
            // Groups hang under parent "0", which beforeItemClick uses to tell groups from duty
            // leaves; the "group_" prefix keeps group ids apart from numeric duty ids.
            groupNode.setParentid("0");
            groupNode.setId(idSplit + group.getString("id"));
            groupNode.setText(group.getString("name"));
            groupNode.setChildren(new ArrayList<>());
            groupNode.setIsOpened(false);
            groupNodes.add(groupNode);
        }
        return groupNodes;
    }

    private List<TreeNode> getOrgDuty(String groupNodeId) {
        List<TreeNode> dutyNodes = new ArrayList<>();

        String selectFields = "id,name";
        // Blank ids, and ids without the "group_" prefix such as a duty's numeric id, yield no
        // children.
        if (StringUtils.isBlank(groupNodeId)) {
            return dutyNodes;
        }
        String idSplit = "group_";
        if (groupNodeId.startsWith(idSplit)) {
            String groupId = groupNodeId.substring(idSplit.length());
            QFilter groupFilter = new QFilter("group", "=", Long.valueOf(groupId));
            QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
            QFilter[] filters = {groupFilter, enableFilter};
            DynamicObjectCollection orgDutyCol = QueryServiceHelper.query("bos_org_duty", selectFields, filters);
            if (Utils.isListEmpty(orgDutyCol)) {
                return dutyNodes;
            }
            for (DynamicObject dutyObj : orgDutyCol) {
                TreeNode dutyNode = new TreeNode();
                // Each duty node points back to its "group_" parent, which showOrgF7 later strips
                // to find the group.
                dutyNode.setParentid(groupNodeId);
                dutyNode.setId(dutyObj.getString("id"));
                dutyNode.setText(dutyObj.getString("name"));
                dutyNodes.add(dutyNode);
            }
            return dutyNodes;

        } else {
            return dutyNodes;
        }
    }

}
