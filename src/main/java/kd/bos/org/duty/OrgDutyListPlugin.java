/*
 * Runs the business-attribute list beside its group tree. Clicking a tree node sets the model
 * value ispreset from whether that group is a preset one. The tblnew button opens a modal add-new
 * bos_org_duty form and passes the focused group as the custom parameter "group". The close
 * callback is keyed by the ADDNEW status, and closedCallBack uses it to reload the list once that
 * form closes.
 */
package kd.bos.org.duty;

import java.util.Map;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillOperationStatus;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.control.events.TreeNodeEvent;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.BillList;
import kd.bos.list.plugin.AbstractTreeListPlugin;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 业务属性列表插件
 */
public class OrgDutyListPlugin extends AbstractTreeListPlugin {

    /**
     * 树结点点击事件
     * 
     * @param e
     *            TreeNodeEvent
     */
    public void treeNodeClick(TreeNodeEvent e) {
        // 当点击分组节点时，根据选择的分组是否为预建分组决定预设分组是否勾选
        if (StringUtils.isBlank(e.getParentNodeId())) {
            // A node with no parent id is the tree root, and it is treated as not preset.
            this.getModel().setValue("ispreset", Boolean.FALSE);
        } else {
            this.getModel().setValue("ispreset", isPreset(String.valueOf(e.getNodeId())));
        }
    }

    /**
     * 是否为预建分组
     * 
     * @param nodeId
     *            树结点ID
     * @return 是否为预建分组
     */
    private boolean isPreset(String nodeId) {
        // Ids that are not numeric could not be parsed by Long.valueOf below, so they count as not
        // preset.
        if (!StringUtils.isNumeric(nodeId)) {
            return false;
        }
        QFilter idFilter = new QFilter("id", "=", Long.valueOf(nodeId));
        QFilter isPresetFilter = new QFilter("ispreset", "=", Boolean.TRUE);
        QFilter[] qFilters = {idFilter, isPresetFilter};
        // The result is true only when one bos_org_dutygroup row matches both the id and ispreset
        // = true.
        return QueryServiceHelper.exists("bos_org_dutygroup", qFilters);
    }

    /**
     * 点击新建按钮时打开业务属性新建单据
     * 
     * @param evt
     *            ItemClickEvent
     */
    public void itemClick(ItemClickEvent evt) {
        if ("tblnew".equals(evt.getItemKey())) {
            Object groupId = null;
            TreeView treeView = this.getControl("treeview");
            if (treeView != null) {
                Map<String, Object> focusNode = treeView.getTreeState().getFocusNode();
                // Only a focused node that has a parent passes its id; with the root focused or
                // nothing focused, groupId stays null and the new form opens without a group.
                if ((focusNode != null) && StringUtils.isNotBlank(focusNode.get("parentid"))) {
                    groupId = focusNode.get("id");
                }
            }
            showForm(groupId);
        }
    }

    /**
     * 打开业务属性新建单据
     * 
     * @param groupId
     *            业务属性分组ID
     */
    private void showForm(Object groupId) {
        BaseShowParameter formShowParameter = new BaseShowParameter();
        formShowParameter.setFormId("bos_org_duty");
        formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
        formShowParameter.setBillStatus(BillOperationStatus.ADDNEW);

        // 设置业务属性所属分组
        formShowParameter.setCustomParam("group", groupId);

        // The action id set here is the value closedCallBack compares before it refreshes the
        // list.
        formShowParameter.setCloseCallBack(new CloseCallBack(this, BillOperationStatus.ADDNEW.toString()));
        this.getView().showForm(formShowParameter);
    }

    /**
     * 业务属性新建成功后列表数据的刷新
     * 
     * @param evt
     *            ClosedCallBackEvent
     */
    @Override
    public void closedCallBack(ClosedCallBackEvent evt) {
        super.closedCallBack(evt);
        if (BillOperationStatus.ADDNEW.toString().equals(evt.getActionId())) {
            BillList billList = this.getControl("billlistap");
            // The selection is cleared and the list is reloaded, so the newly saved record shows
            // up.
            billList.clearSelection();
            billList.refresh();
        }
    }
}
