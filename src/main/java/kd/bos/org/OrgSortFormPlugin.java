/*
 * Shows the direct child organizations of one parent in an org view as grid rows, lets the user
 * move rows to the top or bottom, and on OK rewrites their sort codes. The view and parent come
 * from the form's custom parameters "view" and "parent". afterCreateNewData sets the view field
 * and caption, then fills the grid through getOrgFilters; toggling the disabled checkbox clears
 * and refills it. Saving loads the matching bos_org_structure records and numbers them in grid
 * order. For view 1 it can push the codes through the Yzj org service, and it persists only when
 * that push reports no errors.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Map.Entry;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.LocaleString;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.entity.datamodel.events.PropertyChangedArgs;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.form.IFormView;
import kd.bos.form.control.Control;
import kd.bos.form.control.events.BeforeClickEvent;
import kd.bos.form.control.events.ItemClickEvent;
import kd.bos.form.field.FieldEdit;
import kd.bos.form.operate.SetEntryBottom;
import kd.bos.form.operate.SetEntryTop;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * 
 * It's used to resort org
 *
 */
public class OrgSortFormPlugin extends AbstractFormPlugin {

    /**
     * Checkbox field key; when unchecked, frozen structures and disabled orgs are left out of the
     * grid.
     */
    private static final String IS_SHOW_DISABLED = "isshowdisabled";
    private static final String KEY_BUTTON_SET_TOP = "btnsettop";
    private static final String KEY_BUTTON_SET_BOTTOM = "btnsetbottom";

    @Override
    public void registerListener(EventObject event) {
        // Top and bottom buttons sit on the entry toolbar and arrive through itemClick; OK is a
        // plain button handled in beforeClick.
        this.addItemClickListeners("advcontoolbarap");
        this.addClickListeners("btnok");
    }

    @Override
    public void afterCreateNewData(EventObject event) {
        super.afterCreateNewData(event);
        // The view field and caption are set before rows load, but the grid query reads the view
        // from the show parameters, not from this field.
        initByViewParam();
        initOrgEntryEntity();
    }

    @Override
    public void propertyChanged(PropertyChangedArgs args) {
        String proName = args.getProperty().getName();
        if (IS_SHOW_DISABLED.equals(proName)) {
            // The grid is rebuilt from scratch rather than filtered in place, so rows the user
            // moved before toggling lose their new order.
            getModel().deleteEntryData("entryentity");
            initOrgEntryEntity();
        }
    }

    @Override
    public void itemClick(ItemClickEvent evt) {
        String key = evt.getItemKey();
        // Keys are lower-cased so toolbar keys in any case match the lower-case constants.
        switch (key.toLowerCase(Locale.ENGLISH)) {
            case KEY_BUTTON_SET_TOP:
                this.setTop();
                break;
            case KEY_BUTTON_SET_BOTTOM:
                this.setBottom();
                break;
        }
    }

    public void beforeClick(BeforeClickEvent evt) {
        Control c = (Control) evt.getSource();
        String itemKey = c.getKey().toLowerCase();
        switch (itemKey) {
            // On success save returns data to the parent and closes this form itself.
            case "btnok":
                save();
                break;
        }
    }

    /**
     * Returns the "view" custom parameter as a Long, or null when it is absent; a non-numeric
     * value makes Long.valueOf throw NumberFormatException.
     */
    protected Long getCustomViewId() {
        Long viewId = null;
        Object viewIdParam = this.getView().getFormShowParameter().getCustomParam("view");
        if (viewIdParam != null) {
            viewId = Long.valueOf(viewIdParam.toString());
        }
        return viewId;
    }

    /**
     * Falls back to view 15 when the parameter is missing or zero, so the grid query always has a
     * view id; save uses getCustomViewId instead and treats the missing case separately.
     */
    private long getViewId() {
        Long viewId = getCustomViewId();
        if (viewId == null || viewId == 0) {
            viewId = 15L;
        }
        return viewId;
    }

    /**
     * Reads rows in grid order, which after top or bottom moves is the order the user wants; does
     * nothing when the grid is empty or no structure record matches.
     */
    @SuppressWarnings("unchecked")
    private void save() {
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");
        if (CollectionUtils.isEmpty(entryEntity)) {
            return;
        }
        int count = entryEntity.size();
        List<Object> ids = new ArrayList<>(count);
        Map<Object, Integer> orgSortMap = new HashMap<>(count);
        int sort = 1;
        Long customViewId = getCustomViewId();
        for (DynamicObject entryObj : entryEntity) {
            Object orgId = entryObj.get("org");
            Object structureId = entryObj.get("structure");
            // Grid position becomes the new sort, keyed by org id: the first row gets 1, the
            // second 2, and so on.
            orgSortMap.put(orgId, sort++);

            // Without a view parameter rows are matched by org id plus a tree-type category
            // filter; with one they are matched directly by structure id, which already fixes the
            // view.
            if (customViewId == null) {
                ids.add(orgId);
            } else {
                ids.add(structureId);
            }
        }
        QFilter filter = new QFilter("parent", "=", getParentId());
        if (customViewId == null) {
            filter = filter.and(new QFilter("org", "in", ids));
            filter = filter.and(new QFilter("view.treetypeid.category", "=", "1"));
        } else {
            filter = filter.and(new QFilter("id", "in", ids));
        }
        QFilter[] filters = new QFilter[] {filter};
        DynamicObject[] structObjArr = BusinessDataServiceHelper.load("bos_org_structure",
            "id,yzjorgid,org,level,sortcode,sortnumber", filters);
        if (structObjArr == null || structObjArr.length == 0) {
            return;
        }
        Map<String, String> resortOrgMap = new HashMap<>(structObjArr.length);
        // yunzhijia org id to org.
        Map<String, DynamicObject> yzjOrgIdToOrg = new HashMap<>(structObjArr.length);
        for (DynamicObject structObj : structObjArr) {
            DynamicObject orgObj = structObj.getDynamicObject("org");
            // bos_org_structure without org is invalid data
            if (orgObj == null) {
                continue;
            }
            // A loaded structure whose org is not in the grid falls back to sort 1.
            Integer newSort = orgSortMap.get(orgObj.getPkValue());
            if (newSort == null) {
                newSort = 1;
            }

            // The stored value depends on both structure level and grid position. sortcode and
            // sortnumber get the same number, so whichever sort schema initOrgEntryEntity uses
            // sees the new order.
            int sortNumber = OrgViewUtils.getOrgSortCode(structObj.getInt("level"), newSort);
            structObj.set("sortcode", sortNumber);
            structObj.set("sortnumber", sortNumber);

            // Only structures with a non-empty Yzj org id are sent out and reported on.
            String yzjOrgId = structObj.getString("yzjorgid");
            if (!yzjOrgId.isEmpty()) {
                resortOrgMap.put(yzjOrgId, String.valueOf(sortNumber));
                yzjOrgIdToOrg.put(yzjOrgId, orgObj);
            }
        }

        Map<String, String> errorMsgMap = new HashMap<>();
        // sync sort code to yunzhijia
        if (customViewId != null && customViewId == 1L) {
            YzjConfig yzjConfig = YzjConfigServiceHelper.getConfig();
            // sync to yunzhijia in sync mode 3 when sync org sort checkbox is true.
            if (3 == yzjConfig.getSyncMode() && yzjConfig.isSyncOrgSortNumberToYzj()) {
                updateYunZhiJiaOrgWeight(resortOrgMap, errorMsgMap);
            }
        }
        // Any reported error blocks the whole save: no structure is written, and the form stays
        // open showing the warnings.
        if (!errorMsgMap.isEmpty()) {
            showSyncErrorMsg(errorMsgMap, yzjOrgIdToOrg);
        } else {
            SaveServiceHelper.save(structObjArr);

            // The parent gets a success notice and a form action so it reloads with the new order;
            // then "save" is returned to it and this form closes.
            IFormView parentView = this.getView().getParentView();
            if (null != parentView) {

                // show successful notification
                parentView.showSuccessNotification(ResManager.loadKDString("保存成功。", "OrgSortFormPlugin_1",
                    "bos-org-formplugin", new Object[0]));

                // force to refresh parent view
                this.getView().sendFormAction(parentView);
            }
            
            this.getView().returnDataToParent("save");
            this.getView().close();
        }
    }

    /**
     * Builds a failed OperationResult with one warning per failed Yzj org id, naming the org by
     * number and name. Each failed id is removed from yzjOrgIdToOrg, so the ids left behind become
     * the success ids.
     */
    private void showSyncErrorMsg(Map<String, String> errorMsgMap, Map<String, DynamicObject> yzjOrgIdToOrg) {
        OperationResult operationResult = new OperationResult();
        operationResult.setBillCount(yzjOrgIdToOrg.size());
        List<OperateErrorInfo> errorInfos = new ArrayList<>(errorMsgMap.size());
        operationResult.setAllErrorInfo(errorInfos);
        for (Entry<String, String> entry : errorMsgMap.entrySet()) {
            DynamicObject org = yzjOrgIdToOrg.remove(entry.getKey());
            String errorMsg = String.format(
                ResManager.loadKDString("【编码：%1$s 名称：%2$s】 排序码在云之家处校验不通过，具体原因是：“%3$s”。",
                    "OrgSortFormPlugin_2", "bos-org-formplugin", new Object[0]),
                org.getString("number"), org.getString("name"), entry.getValue());

            OperateErrorInfo operateErrorInfo = new OperateErrorInfo();
            operateErrorInfo.setLevel(ErrorLevel.Warning);
            operateErrorInfo.setMessage(errorMsg);
            errorInfos.add(operateErrorInfo);

            // Any error entry marks the result failed, so the dialog below appears only when
            // errorMsgMap has entries.
            operationResult.setSuccess(false);
        }
        List<Object> successId = new ArrayList<>(yzjOrgIdToOrg.keySet());
        operationResult.setSuccessPkIds(successId);
        if (!operationResult.isSuccess()) {
            this.getView().showOperationResult(operationResult);
        }
    }

    @SuppressWarnings("unchecked")
    private void updateYunZhiJiaOrgWeight(Map<String, String> resortOrgMap, Map<String, String> errorMsgMap) {
        List<YzjOrgParam> orgModelList = new ArrayList<>(resortOrgMap.size());
        for (Entry<String, String> entry : resortOrgMap.entrySet()) {
            YzjOrgParam yzjOrg = new YzjOrgParam();
            yzjOrg.setYzjOrgId(entry.getKey());
            yzjOrg.setSortCode(entry.getValue());
            orgModelList.add(yzjOrg);
        }
        int batch = orgModelList.size() / 1000 + 1;
        for (int i = 0; i < batch; i++) {
            List<YzjOrgParam> batchOrgModelList = orgModelList.subList(0, Math.min(orgModelList.size(), 1000));
            IYzjOrgService orgService = YzjServiceFactory.getOrgService();
            orgService.updateWeightById(batchOrgModelList);
            // The service call sets success and message on each param; failures are gathered after
            // each batch.
            addSyncError(batchOrgModelList, errorMsgMap);
            orgModelList.removeAll(batchOrgModelList);
        }

    }

    /**
     * Records the message of each param not marked successful under its Yzj org id; a later entry
     * with the same id overwrites it.
     */
    private void addSyncError(List<YzjOrgParam> batchOrgModelList, Map<String, String> errorMsgMap) {
        for (YzjOrgParam yzjOrgParam : batchOrgModelList) {
            if (!yzjOrgParam.isSuccess()) {
                errorMsgMap.put(yzjOrgParam.getYzjOrgId(), yzjOrgParam.getMsg());
            }
        }
    }

    private void setTop() {
        // Moves the selected grid rows to the top; the resulting row order is what save turns into
        // sort numbers.
        SetEntryTop setEntryTop = new SetEntryTop("entryentity", this.getView());
        setEntryTop.invokeOperation();
    }

    private void setBottom() {
        SetEntryBottom setEntryBottom = new SetEntryBottom("entryentity", this.getView());
        setEntryBottom.invokeOperation();
    }

    /**
     * Loads the parent's child structures in the current view, ordered by sortcode or sortnumber
     * according to the platform sort schema. Their org and structure fields are copied into newly
     * created rows; when nothing matches, the grid stays empty.
     */
    private void initOrgEntryEntity() {
        QFilter[] filters = getOrgFilters();
        String selectFields = "id,fullname,isfreeze,org";
        String orderBy = "sortnumber";

        if ("sortcode".equals(OrgUnitServiceHelper.getOrgSortSchema())) {
            orderBy = "sortcode";
        }

        Map<Object, DynamicObject> structObjMap =
                BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters, orderBy);
        if (structObjMap == null || structObjMap.isEmpty()) {
            return;
        }

        int count = structObjMap.size();
        IDataModel model = this.getModel();
        // Rows are created in one batch and then filled by index, so row order follows the
        // iteration order of the loaded map.
        model.batchCreateNewEntryRow("entryentity", count);
        DynamicObjectCollection entryEntity = this.getModel().getEntryEntity("entryentity");

        int rowIndex = 0;
        for (Entry<Object, DynamicObject> orgEntry : structObjMap.entrySet()) {
            DynamicObject structObj = orgEntry.getValue();
            DynamicObject row = entryEntity.get(rowIndex);
            DynamicObject orgObj = structObj.getDynamicObject("org");
            // A structure without an org still gets a row holding only structure fields; save then
            // skips the matching structure.
            if (orgObj != null) {
                row.set("org", orgObj.getPkValue());
                row.set("number", orgObj.get("number"));
                row.set("name", orgObj.get("name"));
                row.set("enable", orgObj.get("enable"));
            }
            // The structure id is what save matches on when a view parameter is given.
            row.set("structure", structObj.getPkValue());
            row.set("fullname", structObj.get("fullname"));
            row.set("isfreeze", structObj.get("isfreeze"));
            rowIndex++;
        }
        this.getView().updateView("entryentity");

    }

    /**
     * Returns two filters: one for the view, and one for the parent. When disabled items are
     * hidden, the parent filter also requires an unfrozen structure and an enabled org.
     */
    private QFilter[] getOrgFilters() {
        QFilter viewFilter = new QFilter("view", "=", getViewId());
        QFilter orgFilter = new QFilter("parent", "=", getParentId());
        // The checkbox value is cast and unboxed directly, so the field must hold a non-null
        // Boolean.
        if (!(Boolean) this.getModel().getValue(IS_SHOW_DISABLED)) {
            orgFilter = orgFilter.and(new QFilter("isfreeze", "=", false));
            orgFilter = orgFilter.and(new QFilter("org.enable", "=", true));
        }

        return new QFilter[] {viewFilter, orgFilter};
    }

    /**
     * Uses the "parent" custom parameter when it is not blank, otherwise the root org id; the grid
     * query and save both call this, so they look at the same parent.
     */
    private Long getParentId() {
        Long parentId = OrgUnitServiceHelper.getRootOrgId();
        Object parentIdParam = this.getView().getFormShowParameter().getCustomParam("parent");
        if (StringUtils.isNotBlank(parentIdParam)) {
            parentId = Long.valueOf(parentIdParam.toString());
        }
        return parentId;
    }

    /**
     * Stores the view parameter on the model, then stops for no view or view 15, renames the
     * disabled checkbox for view 1, and for other views sets the form title from the view record.
     */
    private void initByViewParam() {
        Long customViewId = getCustomViewId();
        this.getModel().setValue("view", customViewId);
        if (customViewId == null || customViewId == 15L) {
            return;
        }

        // view 1: rename the disabled checkbox caption
        if (customViewId == 1L) {
        	FieldEdit isShowDisabledCkb = this.getControl(IS_SHOW_DISABLED);
			isShowDisabledCkb.setCaption(new LocaleString(ResManager
					.loadKDString("显示封存", "OrgSortFormPlugin_0",
							"bos-org-formplugin", new Object[0])));
        } else {
            DynamicObject viewObj = BusinessDataServiceHelper.loadSingleFromCache(customViewId, "bos_org_viewschema");
            if (viewObj != null) {
                String title = "";
                // A default view takes its title from its tree type's fname, or from the view name
                // when it has no tree type; a non-default view always uses its name.
                if (viewObj.getBoolean("isdefault")) {
                    DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
                    if (bizObj == null) {
                        title = viewObj.getString("name");
                    } else {
                        title = bizObj.getString("fname");
                    }
                } else {
                    title = viewObj.getString("name");
                }
                this.getView().setFormTitle(new LocaleString(title));
            }
        }
    }
}
