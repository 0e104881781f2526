/*
 * Handles the delete and save operations for org view schemas and the org structure changes that
 * go with them. Delete first strips each deleted view's duty from its orgs through
 * OrgUnitServiceHelper.deleteDuty, adding view 16 when 15 is deleted, and then calls
 * deleteViewSchema. Save fills a missing treetypeid from bos_org_biz and then calls
 * saveViewSchema. After the transaction, save reads the JSON that the form wrote under
 * KEY_ORG_OPTION_PARAMS. It then replaces the root, removes nodes, and adds or re-parents nodes,
 * in that order. Each step adds its counts, success ids and errors to the OperationResult, and
 * null success ids are dropped at the end.
 */
package kd.bos.org.biz.view;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.serialization.SerializationUtils;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.operate.result.OperateErrorInfo;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.ErrorLevel;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 功能：组织视图编辑服务插件
 */
public class OrgViewSchemaBaseServicePlugin extends AbstractOperationServicePlugIn {

    /**
     * Logs the start and end of each org structure step, including the node data it received.
     */
    private static final Log logger = LogFactory.getLog(OrgViewSchemaBaseServicePlugin.class);

    /**
     * Calls the base first, then stores the entity names as one comma-separated string with no
     * spaces in the option variable "ignorerefentityids".
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        super.onAddValidators(e);

        // 设置忽略引用校验的实体
        String pages = "bos_org_structure_history,bos_adminorg_structure,"
            + "bos_maindataorg,bos_org_structure";
        this.getOption().setVariableValue("ignorerefentityids", pages);
    }

    /**
     * 功能：开始执行操作事务时，根据操作类型执行删除或保存处理
     * 
     * @param e
     *            BeginOperationTransactionArgs 事件对象
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        super.beginOperationTransaction(e);

        // Only "delete" and "save" get extra work here; other operation keys just run the base
        // behaviour.
        String operationKey = e.getOperationKey();
        if ("delete".equals(operationKey)) {
            this.doDeleteOperation(e);
        } else if ("save".equals(operationKey)) {
            this.doSaveOperation(e.getDataEntities());
        }
    }

    /**
     * The number map is needed because duties are keyed by view number, while the structure query
     * filters by view id.
     */
    private void doDeleteOperation(BeginOperationTransactionArgs event) {
        DynamicObject[] schemaObjArr = event.getDataEntities();

        // 获取删除的视图的主键ID及编码，先删除视图下的职能组织，再删除视图
        List<Long> viewIds = new ArrayList<>(schemaObjArr.length);
        Map<Long, String> viewIdNumberMap = new HashMap<>(schemaObjArr.length);
        for (DynamicObject schemaObj : schemaObjArr) {
            long viewId = schemaObj.getLong("id");
            viewIds.add(viewId);
            viewIdNumberMap.put(viewId, schemaObj.getString("number"));
        }

        // Duties are removed before the schema itself. A KDBizException from either step cancels
        // the operation, marks the result failed, clears its success ids and is rethrown with the
        // same message.
        try {
            // 删除OrgParam中的职能视图集合中指定职能组织
            this.deleteOrgDuty(viewIdNumberMap);
            this.deleteViewSchema(viewIds);
        } catch (KDBizException e) {
            event.setCancelOperation(true);
            this.getOperationResult().setSuccess(false);
            this.getOperationResult().getSuccessPkIds().clear();
            throw new KDBizException(e.getMessage());
        }
    }

    // 补全树类型后保存视图
    private void doSaveOperation(DynamicObject[] schemaObjArr) {
        // Caches one bos_org_biz lookup per treetype; for example, three schemas with treetype
        // "15" and no treetypeid need one query when a match is found.
        Map<String, DynamicObject> bizMap = new HashMap<>(schemaObjArr.length);
        for (DynamicObject schemaObj : schemaObjArr) {
            if (schemaObj.get("treetypeid") == null) {
                String treetype = schemaObj.getString("treetype");
                DynamicObject bizObj = bizMap.get(treetype);
                if (bizObj == null) {
                    bizObj = this.getOrgBizByTreetype(treetype);
                    bizMap.put(treetype, bizObj);
                }
                schemaObj.set("treetypeid", bizObj);
            }
            // Runs for every entity, whether or not treetypeid had to be filled.
            this.saveViewSchema(schemaObj);
        }
    }

    /**
     * 功能：删除视图及该视图下的组织数据
     * 
     * @param schemaIds
     *            待删除的视图集合
     */
    protected void deleteViewSchema(List<Long> schemaIds) {
        // Here the only work is to reject a null list with message M00014; being protected, a
        // subclass can override it.
        if (schemaIds == null) {
            throw new KDBizException(BaseMessage.getMessage("M00014"));
        }
    }

    /**
     * 功能：保存视图
     * 
     * @param schemaObj
     *            待保存的视图对象
     */
    protected void saveViewSchema(DynamicObject schemaObj) {
        if (schemaObj == null) {
            throw new KDBizException(BaseMessage.getMessage("M00014"));
        }
    }

    /**
     * 功能：通过树类型，获取对应的组织类型对象
     * 
     * @param treetype
     *            树类型
     * @return 组织类型对象
     */
    private DynamicObject getOrgBizByTreetype(String treetype) {
        // Matches the org business type's fnumber against the treetype text and loads only its id
        // from cache.
        QFilter filter = new QFilter("fnumber", "=", treetype);
        QFilter[] filters = { filter };
        return BusinessDataServiceHelper.loadSingleFromCache("bos_org_biz", "id", filters);
    }

    /**
     * The org structure is changed only after the schema transaction, once per saved schema; the
     * null-id cleanup below runs for every operation key.
     */
    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        String operationKey = e.getOperationKey();

        if ("save".equals(operationKey)) {
            DynamicObject[] schemaObjArr = e.getDataEntities();
            if (schemaObjArr == null || schemaObjArr.length == 0) {
                return;
            }
            for (DynamicObject schemaObj : schemaObjArr) {
                this.saveOrgStructure(schemaObj);
            }
        }
        // Null ids can be added by updateOperationResult when an OrgParam has no id, so they are
        // removed after the org structure is saved and before the result is reported.
        this.removeNullSuccessPkIds();
    }

    /**
     * 功能：若成功记录集合存在空值，那么删除
     */
    private void removeNullSuccessPkIds() {
        // Removal goes through the iterator because removing from the list inside a for-each would
        // throw ConcurrentModificationException.
        List<Object> successPkIds = this.getOperationResult().getSuccessPkIds();
        Iterator<Object> iterator = successPkIds.iterator();
        while (iterator.hasNext()) {
            Object pk = iterator.next();
            if (pk == null) {
                iterator.remove();
            }
        }
    }

    /**
     * 功能：删除指定视图下的职能组织
     * 
     * @param viewIdNumberMap
     *            视图ID和编码的映射
     */
    private void deleteOrgDuty(Map<Long, String> viewIdNumberMap) {
        // 删除视图15时，同时删除视图16
        if (viewIdNumberMap.containsKey(15L)) {
            // This changes the caller's map, so both the query filter and the id-to-number lookup
            // below include 16; deleting view 15 queries views {15, 16}.
            viewIdNumberMap.put(16L, "16");
        }
        QFilter viewFilter = new QFilter("view", "in", viewIdNumberMap.keySet());
        QFilter[] delFilters = { viewFilter };

        List<OrgParam> paramList = new ArrayList<>();
        // Reads every org/view pair in the deleted views; no order is needed because the pairs are
        // regrouped by org.
        try (DataSet dataSet = QueryServiceHelper.queryDataSet(
            "OrgViewSchemaBaseServicePlugin.deleteOrgDuty", "bos_org_structure", "org,view", delFilters, "")) {
            // Groups the views by org; rows (100, 15), (100, 16) and (200, 15) become {100: [15,
            // 16], 200: [15]}, giving one OrgParam per org.
            Map<Long, List<Long>> orgViewMap = new HashMap<>(64);
            for (Row row : dataSet) {
                orgViewMap.computeIfAbsent(row.getLong("org"), v -> new ArrayList<>(64)).add(row.getLong("view"));
            }

            for (Entry<Long, List<Long>> orgViewEntry : orgViewMap.entrySet()) {
                OrgParam orgParam = new OrgParam();
                paramList.add(orgParam);
                orgParam.setId(orgViewEntry.getKey());
                // 为了便于判断，按顺序插入
                TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
                orgParam.setMultiViewMap(multiViewMap);
                // 每个组织按其所在视图逐个添加待删除的职能
                for (Long viewId : orgViewEntry.getValue()) {
                    OrgDutyView orgDutyView = new OrgDutyView();
                    // Each view is keyed by its number from the map, with an empty OrgDutyView as
                    // the entry for the duty to remove.
                    multiViewMap.put(viewIdNumberMap.get(viewId), orgDutyView);
                }
            }
            // deleteDuty leaves a success flag and message on each param; the first failure
            // throws, which doDeleteOperation turns into a cancelled operation.
            OrgUnitServiceHelper.deleteDuty(paramList);
            for (OrgParam orgParam : paramList) {
                if (!orgParam.isSuccess()) {
                    throw new KDBizException(orgParam.getMsg());
                }
            }
        }
    }

    /**
     * 功能：保存组织
     * 
     * @param schemaObj
     *            正在被保存的视图对象
     */
    private void saveOrgStructure(DynamicObject schemaObj) {
        // With no option variables or a blank JSON value there are no structure edits to apply.
        Map<String, String> optionMap = this.getOption().getVariables();
        if (optionMap == null || optionMap.isEmpty()) {
            return;
        }

        // 获取字符串，转化为Map结构
        String orgStructureCache = optionMap.get(OrgViewSchemaBaseFormPlugin.KEY_ORG_OPTION_PARAMS);
        if (StringUtils.isBlank(orgStructureCache)) {
            return;
        }
        // 获得组织数据
        Map<String, Object> cacheMap = SerializationUtils.fromJsonString(orgStructureCache, Map.class);

        // 无需替换根组织或替换成功后，再处理组织节点
        if (this.resetRoot(schemaObj, cacheMap)) {
            // 执行删除组织节点操作，即取消勾选
            this.deleteOrgStructure(schemaObj, cacheMap);
            // 执行勾选或者修改上级
            this.addOrUpdateOrgStructure(schemaObj, cacheMap);
        }
    }

    /**
     * 功能：替换根组织，即把原来的根组织的上级设置为当前勾选的根组织
     * 
     * @param schemaObj
     *            正在保存的视图
     * @param cacheMap
     *            组织数据
     * @return 如果无需替换或者替换成功，那么返回true；否则，返回false
     */
    private boolean resetRoot(DynamicObject schemaObj, Map<String, Object> cacheMap) {
        @SuppressWarnings("unchecked")
        Map<String, String> resetRootNodes = (Map<String, String>)cacheMap.get(OrgViewSchemaBaseFormPlugin.KEY_RESETROOT);
        // 如果没有数据，那么表示没有替换根组织
        if (CollectionUtils.isEmpty(resetRootNodes)) {
            return true;
        }
        logger.info("开始执行替换根组织操作：" + resetRootNodes);

        String schemaNumber = schemaObj.getString("number");
        List<OrgParam> paramList = new ArrayList<>(resetRootNodes.size());

        // 1、添加新根组织或者修改上级
        OrgParam newRootParam = new OrgParam();
        paramList.add(newRootParam);
        // The reset map needs numeric "addnew" and "update" entries; a missing one makes
        // Long.parseLong throw NumberFormatException. For {addnew: "300", update: "100"}, org 300
        // gets this view's duty with no parent set, and org 100 is moved under 300.
        long newRootId = Long.parseLong(resetRootNodes.get("addnew"));
        newRootParam.setId(newRootId);
        newRootParam.setDuty(schemaNumber);

        // 2、修改原根组织的上级
        OrgParam oldRootParam = new OrgParam();
        paramList.add(oldRootParam);
        long oldRootId = Long.parseLong(resetRootNodes.get("update"));
        oldRootParam.setId(oldRootId);
        oldRootParam.setParentId(newRootId);
        oldRootParam.setDuty(schemaNumber);

        OrgUnitServiceHelper.addOrUpdate(paramList);
        // If either param fails, this returns false and saveOrgStructure skips the delete and add
        // steps.
        boolean success = this.updateOperationResult(paramList);
        logger.info("完成执行替换根组织操作。");
        return success;
    }

    /**
     * 功能：删除数据中的组织节点
     * @param schemaObj 正在保存的视图对象
     * @param cacheMap 组织数据
     */
    private void deleteOrgStructure(DynamicObject schemaObj, Map<String, Object> cacheMap) {
        // 可能为空
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> nodeList = (List<Map<String, Object>>)cacheMap.get(OrgViewSchemaBaseFormPlugin.KEY_DELETENODE);
        if (CollectionUtils.isEmpty(nodeList)) {
            return;
        }

        logger.info("开始执行移除组织职能类型操作：" + nodeList);
        // 移除多视图职能组织
        String schemaNumber = schemaObj.getString("number");
        List<OrgParam> paramList = new ArrayList<>(nodeList.size());
        for (Map<String, Object> nodeMap : nodeList) {
            // String.valueOf lets the id parse whether the JSON parser produced a number or a
            // string.
            Long orgId = Long.valueOf(String.valueOf(nodeMap.get("id")));
            OrgParam orgParam = new OrgParam();
            orgParam.setId(orgId);

            // 为了便于判断，按顺序插入
            TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
            // 职能视图下的职能组织
            OrgDutyView orgDutyView = new OrgDutyView();
            multiViewMap.put(schemaNumber, orgDutyView);
            // 视图15同时移除视图16
            if ("15".equals(schemaNumber)) {
                orgDutyView = new OrgDutyView();
                multiViewMap.put("16", orgDutyView);
            }
            orgParam.setMultiViewMap(multiViewMap);
            paramList.add(orgParam);
        }

        OrgUnitServiceHelper.deleteDuty(paramList);
        // The result is recorded but ignored, so failures here are reported as errors and the add
        // step still runs.
        this.updateOperationResult(paramList);
        logger.info("完成执行移除组织职能类型操作。");
    }

    /**
     * 功能：添加或修改数据中的组织节点
     * 
     * @param schemaObj
     *            正在保存的视图对象
     * @param cacheMap
     *            组织数据
     */
    private void addOrUpdateOrgStructure(DynamicObject schemaObj, Map<String, Object> cacheMap) {
        // 可能为null，因为只修改位置，不会有新增节点产生
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> nodeList = (List<Map<String, Object>>)cacheMap.get(OrgViewSchemaBaseFormPlugin.KEY_ADDNODE);
        if (nodeList == null) {
            nodeList = new ArrayList<>(0);
        }

        // 可能为null，因为可能只新增，不修改任何节点位置
        @SuppressWarnings("unchecked")
        List<Map<String, Object>> updateNodeList = (List<Map<String, Object>>)cacheMap.get(OrgViewSchemaBaseFormPlugin.KEY_UPDATENODE);
        if (updateNodeList == null) {
            updateNodeList = new ArrayList<>(0);
        }
        // 合并
        nodeList.addAll(updateNodeList);
        if (CollectionUtils.isEmpty(nodeList)) {
            return;
        }

        logger.info("开始执行添加组织或者修改组织上级操作：" + nodeList);
        // 添加或修改职能组织
        String schemaNumber = schemaObj.getString("number");
        List<OrgParam> paramList = new ArrayList<>(nodeList.size());
        for (Map<String, Object> nodeMap : nodeList) {
            // 节点ID，即组织的ID
            long orgId = Long.parseLong(nodeMap.get("id").toString());
            OrgParam orgParam = new OrgParam();
            orgParam.setDuty(schemaNumber);
            orgParam.setId(orgId);
            // 不自动移动下级组织
            orgParam.setAutoMoveSubOrg(false);
            Object parentIdObj = nodeMap.get("parentid");
            // 父节点的ID，即上级组织，没有则跳过
            if (parentIdObj == null) {
                continue;
            }

            long parentId = 0;
            if (StringUtils.isNotBlank(parentIdObj)) {
                parentId = Long.parseLong(parentIdObj.toString());
            }
            orgParam.setParentId(parentId);
            paramList.add(orgParam);
        }

        OrgUnitServiceHelper.addOrUpdate(paramList);
        this.updateOperationResult(paramList);
        logger.info("完成执行添加组织或者修改组织上级操作。");
    }

    /**
     * 功能：更新操作返回的结果
     * 
     * @param paramList
     *            服务操作后，返回的参数集合
     * @return 如果全部成功，那么返回true，否则，返回false
     */
    private boolean updateOperationResult(List<OrgParam> paramList) {
        // 默认全部成功
        boolean success = true;
        OperationResult operationResult = this.getOperationResult();
        // 累加影响组织的个数
        operationResult.setBillCount(operationResult.getBillCount() + paramList.size());
        for (OrgParam orgParam : paramList) {
            if (orgParam.isSuccess()) {
                operationResult.getSuccessPkIds().add(orgParam.getId());
            } else {
                success = false;
                // Each failed org becomes an Error-level entry keyed by its id and carrying the
                // service message, and the method then returns false.
                OperateErrorInfo errorInfo = new OperateErrorInfo(null, ErrorLevel.Error, orgParam.getId());
                errorInfo.setMessage(orgParam.getMsg());
                operationResult.addErrorInfo(errorInfo);
            }
        }
        return success;
    }

}
