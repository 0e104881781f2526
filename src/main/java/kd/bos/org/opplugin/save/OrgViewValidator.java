/*
 * Validates the view rows in an organisation's "structure" collection during a save and returns
 * the valid ones keyed by view id. The constructor reads the deleted-view change data for this org
 * once. validate() first builds viewStructureMap, reporting missing, unknown or duplicate views
 * and setting function flags for default views. With no valid views only the deletion rules run,
 * and with no changed views it returns at once. Otherwise it sorts the views into default and
 * custom by type, then runs the deletion, manage-mode and custom-view rules in that order. Each
 * failure goes to the context's validator handler with a message code, and the code carries on
 * after every call.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 视图关联校验器
 */
public class OrgViewValidator {

    /**
     * Shared operation context that supplies the validator handler and the change-data, data and
     * config providers used by every check.
     */
    private final OrgOpContext orgOpContext;

    private final IOrgOpValidatorHandler validatorHandler;

    /**
     * getDataEntity() on this gives the org object whose "structure" collection and "id", "name"
     * and "isbizorg" fields are read throughout.
     */
    private final ExtendedDataEntity dataEntity;


    /** 组织当前使用的视图列表 key:视图id, value:组织架构对象 */
    private Map<Long, DynamicObject>     viewStructureMap;

    /**删除的组织视图 **/
    private Map<Long, Map<String, OrgChangeData>> viewDeletedMap;

    /**
     * viewDeletedMap is computed once here from the "delete" change data for this org's id and
     * keyed by view id; the deletion checks and validateCustomView only read it.
     */
    public OrgViewValidator(OrgOpContext orgOpContext, ExtendedDataEntity dataEntity) {
        this.orgOpContext = orgOpContext;
        this.dataEntity = dataEntity;
        this.validatorHandler = this.orgOpContext.getValidatorHandler();
        viewDeletedMap = this.orgOpContext.getChangeDataProvider().getViewChangeData(this.dataEntity.getDataEntity().getLong("id"), "delete");

    }

    /**
     * 架构校验（校验启用的视图）
     * 校验项
     *    1.是否有视图
     *    2.视图对应的业务视图必须存在
     *    3.是否存在重复的视图
     * @return 有效的视图 key:视图id, value:组织架构对象
     */
    public Map<Long, DynamicObject> validate(){
        // Sets the field that parseViewStructure iterates, so the classification below must come
        // after this call.
        viewStructureMap = getValidViewStructureMap();
        if(viewStructureMap.isEmpty()){
            // 没有有效视图时，仍校验删除的视图
            this.validateDeleteView(new ArrayList<>(0));
            return viewStructureMap;
        }
        //找到变更的视图
        Set<Long> validateViewIds = this.orgOpContext.getChangeDataProvider().getChangedViewIds();
        // On this branch the deletion, manage-mode and custom-view checks are all skipped, even if
        // views were deleted.
        if (validateViewIds.isEmpty()){
            return viewStructureMap;
        }else{
            int count = viewStructureMap.size();
            Map<String, DynamicObject>      defaultViewObjMap     = new HashMap<>(count);
            List<Long>                      defaultViewIds        = new ArrayList<>(count);
            Map<String, List<DynamicObject>>customViewObjMap      = new HashMap<>(count);
            //类型分类
            parseViewStructure(defaultViewObjMap, defaultViewIds, customViewObjMap);
            //校验删除的视图
            this.validateDeleteView(defaultViewIds);
            //管控模式下的视图校验
            this.validateInOrgManageMode(defaultViewIds);
            //自定义视图须有对应的默认视图
            this.validateCustomView(defaultViewObjMap, customViewObjMap);
        }
        return viewStructureMap;
    }

    /**
     * 获取有效的组织视图，并校验
     */
    private Map<Long, DynamicObject> getValidViewStructureMap() {
        DynamicObject orgObj = this.dataEntity.getDataEntity();
        DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
        int viewCount = structureObjCol.size();
        Map<Long, DynamicObject> validViewStructureMap = new HashMap<>(viewCount);

        // 新增组织时做最小视图校验
        boolean isAddOrg = !this.dataEntity.getDataEntity().getDataEntityState().getFromDatabase();
        if (isAddOrg && 0 == viewCount) {
            this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00002"));
        }

        for (DynamicObject structureObj : structureObjCol) {
            // Returns null after reporting a problem, and such rows are simply skipped.
            DynamicObject viewObj = getValidateView(structureObj);
            if(viewObj == null){
                continue;
            }
            long viewId = viewObj.getLong("id");
            // The first row for a view id wins. Each later row for the same id is reported with
            // the org and view names and is not added, so its flags are not set again.
            if(validViewStructureMap.containsKey(viewId)){
                this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00177",
                        new Object[]{orgObj.getString("name"), viewObj.getString("name")}));
            }else{
                //与此视图关联的管理功能勾选都为true，因为有了组织视图
                validViewStructureMap.put(viewId, structureObj);
                setFunctionProperty(orgObj, viewObj);
            }
        }

        return validViewStructureMap;
    }

    /**
     * 存在删除的视图时，校验管理员视图及行政组织视图的删除
     * @param defaultViewIds 保留的默认视图id
     */
    private void validateDeleteView(List<Long> defaultViewIds){
        if(!this.viewDeletedMap.isEmpty()){
            this.validateDeleteAdminOrg();
            this.validateDeleteOrgUnit(defaultViewIds);
        }
    }

    /**
     * 获取视图 判断存在，业务视图不空
     * @param structureObj
     * @return
     */
    private DynamicObject getValidateView(DynamicObject structureObj) {
        // Each of the three failure cases reports its own message and returns null.
        DynamicObject viewObj = structureObj.getDynamicObject("view");
        if(viewObj == null){
            validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00002"));
            return null;
        }
        // Swaps the row's view reference for the full view object cached by the data provider
        // under the same primary key; the cached object is what the caller reads "id", "isdefault"
        // and "name" from.
        viewObj = this.orgOpContext.getDataProvider().getViewDynamicObjectMap().get(viewObj.getPkValue());
        if(viewObj == null){
            this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00016"));
            return null;
        }
        // A view must point to a business type, and setFunctionProperty relies on this being
        // non-null.
        if(viewObj.getDynamicObject("treetypeid") == null){
            this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00001"));
            return null;
        }
        return viewObj;
    }

    /**
     * @param orgObj     组织实体对象
     * @param viewObj    关联的视图对象
     */
    private void setFunctionProperty(DynamicObject orgObj, DynamicObject viewObj){
        // Custom views leave the org's flags untouched.
        if(!viewObj.getBoolean("isdefault")){
            return;
        }
        DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
        //业务实体上的属性名称
        String propertyName = bizObj.getString("propertyname");
        if(StringUtils.isNotBlank(propertyName)){
            orgObj.set(propertyName, true);
        }
    }

    /**
     * 非业务组织不允许删除管理员视图
     */
    private void validateDeleteAdminOrg() {
        // Reports when the org's isbizorg is false and view id 1 is among the deleted views.
        if (!this.dataEntity.getDataEntity().getBoolean("isbizorg") && this.viewDeletedMap.containsKey(1L)) {
            this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00089"));
        }
    }

    /**
     * 删除视图15时，须保留管理员视图，且不能保留视图1、15、16以外的默认视图
     */
    private void validateDeleteOrgUnit(List<Long> defaultViewIds) {
        if(!this.viewDeletedMap.containsKey(15L)){
            return;
        }

        // View 1 must be among the kept default views. If it is missing, M00108 is raised and the
        // loop below is not reached.
        if(!defaultViewIds.contains(1L)){
            this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00108"));
            return;
        }

        // Only the first kept default view other than 1, 15 and 16 raises M00107. For example, [1,
        // 16, 20, 21] reports once, for 20.
        for(Long viewId : defaultViewIds){
            if(viewId != 1L && viewId != 15L && viewId != 16L){
                this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00107"));
                return;
            }
        }

    }

    /**
     * 管控模式为1时，视图1、15、16以外的默认视图不能已被其他启用组织使用
     * @param defaultViewIds
     */
    private void validateInOrgManageMode(List<Long> defaultViewIds) {
        int orgManageMode = this.orgOpContext.getConfigProvider().getOrgManageMode();
        // Every other manage mode skips this check.
        if(1 != orgManageMode){
            return;
        }
        // The list is copied so the caller's defaultViewIds stays intact. Long.valueOf makes
        // remove match by value rather than treat 1 as an index.
        List<Long>   checkViewIds = new ArrayList<>(defaultViewIds);
        checkViewIds.remove(Long.valueOf(1L));
        checkViewIds.remove(Long.valueOf(15L));
        checkViewIds.remove(Long.valueOf(16L));
        DynamicObject orgObj = this.dataEntity.getDataEntity();
        long orgId = orgObj.getLong("id");

        //查询其他启用组织是否已使用这些视图
        QFilter enableFilter = new QFilter("org.enable", "=", Boolean.TRUE);
        QFilter viewFilter = new QFilter("view", "in", checkViewIds);
        enableFilter = enableFilter.and(viewFilter);
        QFilter orgFilter = new QFilter("org", "!=", orgId);
        QFilter[] qFilters = new QFilter[]{enableFilter, orgFilter};
        try(   DataSet ds = QueryServiceHelper.queryDataSet("OrgViewValidator.validateInOrgManageMode", "bos_org_structure",
                "view", qFilters, "")
           ){
            // Several orgs may share a view, so errorViewIds makes each view raise M00105 just
            // once.
            List<Long> errorViewIds = new ArrayList<>(checkViewIds.size());
            for(Row row : ds){
                Long viewId = row.getLong("view");
                if(errorViewIds.contains(viewId)){
                    continue;
                }
                errorViewIds.add(viewId);
                DynamicObject viewObj = this.orgOpContext.getDataProvider().getViewDynamicObjectMap().get(viewId);
                // The view name falls back to an empty string when the view is not in the
                // provider's cache.
                String viewName = "";
                if(viewObj != null){
                    viewName = viewObj.getString("name");
                }
                this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00105", new Object[]{viewName}));
                //已经报错了，不再校验了
                checkViewIds.remove(viewId);
                if(checkViewIds.isEmpty()){
                    return;
                }
            }
        }
    }


    /**
     * 自定义视图须有对应的默认视图
     * 1.默认视图被删除时，自定义视图报错
     * 2.默认视图不存在
     */
    private void validateCustomView(Map<String, DynamicObject> defaultViewObjMap, Map<String, List<DynamicObject>> customViewObjMap) {
        for(Map.Entry<String, List<DynamicObject>> viewEntry : customViewObjMap.entrySet()){
            String viewType = viewEntry.getKey();
            //类型为16的视图不校验
            if("16".equals(viewType)){
                continue;
            }
            DynamicObject defaultViewObj = defaultViewObjMap.get(viewType);
            // The org keeps a default view of the same type itself, so these custom views pass.
            if(defaultViewObj != null){
                continue;
            }
            // Otherwise the system default view for the type is looked up. If none exists, M00194
            // is raised with the type and the next type is checked.
            defaultViewObj = this.orgOpContext.getDataProvider().getDefaultViewDynamicObject(viewType);
            if(defaultViewObj == null){
                this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00194", new Object[]{viewType}));
                continue;
            }
            // If that default view is being deleted in this save, each custom view of the type
            // gets M00109. Otherwise each gets M00103. The two messages order their arguments
            // differently: default before custom in M00109, custom before default in M00103.
            boolean isDeleteDefaultView = viewDeletedMap.containsKey(defaultViewObj.getLong("id"));
            List<DynamicObject> customViewList = viewEntry.getValue();
            String orgName = this.dataEntity.getDataEntity().getString("name");
            DynamicObject defaultViewDynamicObject = this.orgOpContext.getDataProvider().getDefaultViewDynamicObject(viewType);
            String defaultViewName = defaultViewDynamicObject == null ? "" : defaultViewDynamicObject.getString("name");
            for(DynamicObject customViewObj : customViewList){
                if(isDeleteDefaultView){
                    this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00109",
                            new Object[]{orgName, defaultViewName, customViewObj.getString("name")}));
                }else{
                    this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00103", new Object[]{orgName,
                            customViewObj.getString("name"),  defaultViewName}));
                }
            }
        }
    }




    /**
     * 对视图分类并且校验
     * @param defaultViewObjMap
     * @param defaultViewIds
     * @param customViewObjMap
     */
    private void parseViewStructure(Map<String, DynamicObject> defaultViewObjMap,
            List<Long> defaultViewIds,
            Map<String, List<DynamicObject>> customViewObjMap) {

        Map<Object, DynamicObject> viewDynamicObjectMap = this.orgOpContext.getDataProvider().getViewDynamicObjectMap();
        for(Map.Entry<Long, DynamicObject> viewStructEntry : viewStructureMap.entrySet()){
            DynamicObject structureObj = viewStructEntry.getValue();
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            // Each entry passed getValidateView, which found this same key in the provider's map.
            viewObj = viewDynamicObjectMap.get(viewObj.getPkValue());

            if(this.validateViewChanged(viewObj)){
                continue;
            }
            // treetype is the grouping key. If two default views share a type, the map keeps the
            // later one, but both ids go into defaultViewIds.
            String viewType = viewObj.getString("treetype");
            if(viewObj.getBoolean("isdefault")){
                defaultViewObjMap.put(viewType, viewObj);
                defaultViewIds.add(viewStructEntry.getKey());
            }else{
                // Each type gets its own list of custom view objects, created on first use.
                customViewObjMap.computeIfAbsent(viewType, k -> new ArrayList<>(viewStructureMap.size())).add(viewObj);
            }
        }
    }

    /**
     * 验证视图是否变化，并提示相应的错误信息
     * @param viewObj
     */
    private boolean validateViewChanged(DynamicObject viewObj) {

        long id = this.dataEntity.getDataEntity().getLong("id");
        long viewId = viewObj.getLong("id");

        // Looks for a change to the "view" property of the structure row identified by this org id
        // and view id; null means the row's view is unchanged.
        OrgChangeData changeData = this.orgOpContext.getChangeDataProvider().getStructureProperty(id, viewId, "view");
        if(changeData == null){
            return false;
        }

        // The old value is cast to a view object so that the message shows the old and new view
        // names. Returning true makes the caller skip this view.
        this.validatorHandler.handle(this.dataEntity, OrgMessage.getMessage("M00178",
                new Object[]{((DynamicObject)changeData.getOldValue()).getString("name") , viewObj.getString("name")}));
        return true;
    }


}
