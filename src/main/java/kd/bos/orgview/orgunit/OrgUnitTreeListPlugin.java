/*
 * Tree-list plugin for the org-unit view, which it fixes to view type and number "15" and marks as
 * org-base admin. The bar_orgunit button opens a modal quick-add form. Its close callback is keyed
 * by the same id and re-clicks the focused tree node, or the root, when the returned map contains
 * "ischanged". tblmaintain opens view-schema maintenance in a new tab. Enable and disable results
 * refresh the tree for the ids that succeeded. Before export, each org's structure rows are
 * filtered and reordered.
 */
package kd.bos.orgview.orgunit;

import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.BaseShowParameter;
import kd.bos.bill.BillShowParameter;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.form.CloseCallBack;
import kd.bos.form.ShowType;
import kd.bos.form.control.TreeView;
import kd.bos.form.control.events.BeforeItemClickEvent;
import kd.bos.form.events.AfterDoOperationEventArgs;
import kd.bos.form.events.ClosedCallBackEvent;
import kd.bos.list.ListShowParameter;
import kd.bos.org.utils.OrgUtils;
import kd.bos.orgview.OrgViewTreeListPlugin;

public class OrgUnitTreeListPlugin extends OrgViewTreeListPlugin {
	/**
	 * Serves both as the toolbar item key and as the close-callback action id, linking the click
	 * in beforeItemClick to the handling in closedCallBack.
	 */
	private static final String BAR_ORGUNIT = "bar_orgunit";

	@Override
	public void initializeOrgView() {
		setOrgViewType("15");
		setOrgViewNumber("15");
		getView().getFormShowParameter().setCustomParam("isOrgBaseAdmin", true);
	}

	@Override
	public void beforeItemClick(BeforeItemClickEvent evt) {	
		// tblclose returns before super.beforeItemClick, so neither the base handling nor the
		// switch below runs for it.
		if ("tblclose".equalsIgnoreCase(evt.getItemKey().toLowerCase())) {
			return;
		}
		super.beforeItemClick(evt);
		// Keys are lower-cased before matching; the two handled items are cancelled so the default
		// click handling does not also act on them.
		switch (evt.getItemKey().toLowerCase()) {
		case BAR_ORGUNIT:
			showOrgUnitEdit();
			evt.setCancel(true);
			break;
		case "tblmaintain":
			maintainOrgView();
			evt.setCancel(true);
			break;
		default:
			break;
		}
	}

	@Override
	public void addEditShowFormParameter(BaseShowParameter parameter) {
		if (parameter != null) {
			parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
			// Requires the view to have been shown with a ListShowParameter, whose bill form id
			// becomes the edit form's id.
			ListShowParameter listShowParameter = (ListShowParameter) getView().getFormShowParameter();
			parameter.setFormId(listShowParameter.getBillFormId());
		}
	}

	@Override
	public void closedCallBack(ClosedCallBackEvent event) {
		super.closedCallBack(event);
		String actionId = event.getActionId();
		if (BAR_ORGUNIT.equals(actionId)) {
			Object returnData = event.getReturnData();
			// A null return or a map without "ischanged" means nothing changed, so the tree is not
			// refreshed.
			if (returnData == null) {
				return;
			}
			@SuppressWarnings("unchecked")
			Map<String, Object> returnDataMap = (Map<String, Object>) returnData;
			if (!returnDataMap.containsKey("ischanged")) {
				return;
			}
			// 刷新当前选中节点
			TreeView treeView = this.getTreeListView().getTreeView();
			String focusNodeId = treeView.getTreeState().getFocusNodeId();
			if (StringUtils.isBlank(focusNodeId)) {
				// With no focused node the root is re-clicked instead.
				focusNodeId = this.getTreeModel().getRoot().getId();
			}
			treeView.treeNodeClick("", focusNodeId);
		}
	}

	private void showOrgUnitEdit() {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bos_org_viewschema_ou");
		// Modal with a close callback so closedCallBack receives the quick-add form's return data.
		formShowParameter.getOpenStyle().setShowType(ShowType.Modal);
		formShowParameter.setCaption(ResManager.loadKDString("快速新增", "OrgUnitTreeListPlugin_0", "bos-org-formplugin", new Object[0]));
		formShowParameter.setCloseCallBack(new CloseCallBack(this, BAR_ORGUNIT));
		this.getView().showForm(formShowParameter);
	}

	private void maintainOrgView() {
		BillShowParameter formShowParameter = new BillShowParameter();
		formShowParameter.setFormId("bos_org_viewschema_biz");
		formShowParameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
		getView().showForm(formShowParameter);
	}

	@Override
	public void afterDoOperation(AfterDoOperationEventArgs args) {
		super.afterDoOperation(args);
		OperationResult operationResult = args.getOperationResult();
		if (operationResult == null) {
			return;
		}
		List<Object> successPkIds = operationResult.getSuccessPkIds();
		// Only enable and disable refresh the tree, passing false for enable and true for disable;
		// other operations get only the base handling.
		if ("enable".equals(args.getOperateKey())) {
			refreshTreeAfterDoOperation(successPkIds, false, "enable");
		} else if ("disable".equals(args.getOperateKey())) {
			refreshTreeAfterDoOperation(successPkIds, true, "disable");
		}
	}
	
	@Override
	public boolean isUseDefaultClickEvent() {
		return true;
	}
	
	@Override
	protected void rebuildAfterQueryOfExport(DynamicObject[] queryValues) {
		Map<String, DynamicObject> notBaseMaintainViewNumberMap = OrgUtils.getNotBaseMaintainViewMap();
		// Keyed by view number, so kept rows come out in string order: "03" before "100" before
		// "20".
		TreeMap<String, DynamicObject> structureMap = new TreeMap<>();
		// 过滤不需要导出的视图，其余视图按编码排序
		for (DynamicObject orgObj : queryValues) {
			DynamicObjectCollection structureCol = orgObj.getDynamicObjectCollection("structure");
			Iterator<DynamicObject> iterator = structureCol.iterator();
			while (iterator.hasNext()) {
				DynamicObject structureObj = iterator.next();
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				if (viewObj == null) {
					continue;
				}
				boolean remove = false;
				// Rows for view id 1 are dropped, as are views whose number is in the
				// not-base-maintain map, which may be null.
				if (viewObj.getLong("id") == 1L) {
					remove = true;
				} else if (notBaseMaintainViewNumberMap != null 
						&& notBaseMaintainViewNumberMap.containsKey(viewObj.getString("number"))) {
					remove = true;
				}
				if (!remove) {
					structureMap.put(viewObj.getString("number"), structureObj);
				}
				// Every row with a view is taken out whether kept or not; kept rows are re-added
				// below in sorted order. Rows with a null view skip this and stay in place.
				// Example: rows for "20", "15", "03" and one with no view end as [15, no-view row,
				// 03, 20].
				iterator.remove();
			}
			// 将编码为15的视图移到首位
			DynamicObject structureObj = structureMap.remove("15");
			if (structureObj != null) {
				structureCol.add(0, structureObj);
			}
			// Two kept rows with the same number collapse to the last one, since put overwrites
			// it.
			structureCol.addAll(structureMap.values());
			// The map is shared across the outer loop, so it must be emptied before the next org's
			// rows are processed.
			structureMap.clear();
		}
	}
}
