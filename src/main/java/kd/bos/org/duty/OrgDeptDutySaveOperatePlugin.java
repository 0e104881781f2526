/*
 * Validates and saves links between a business unit (fromorg) and a department (toorg) in
 * bos_org_orgrelation_dept, filtered by a fixed typerelation id, and adds duty relations for
 * departments during the save. The validator registered in onAddValidators checks that both
 * references are set. It rejects a fromorg/toorg pair that repeats in the batch or already exists
 * in the database. Only when the "source" option variable is absent does it also reject a second
 * default department under one business unit. When "source" is present, that check is skipped and
 * beginOperationTransaction clears existing default flags by SQL, then creates
 * bos_org_dutyrelation rows.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.StringJoiner;
import java.util.stream.Collectors;

import kd.bos.algo.DataSet;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.util.CollectionUtils;

/**
 * 业务单元-部门
 */
public class OrgDeptDutySaveOperatePlugin extends AbstractOperationServicePlugIn {

    private static final Log logger = LogFactory.getLog(OrgDeptDutySaveOperatePlugin.class);
    /**
     * Entity holding the unit-to-department relations, read by the default-department queries; it
     * has the same value as ENTITY_BOS_ORG_ORGRELATION_DEPT, which the duplicate query uses.
     */
    private static final String ENTITY_ORG_ORGRELATION_DEPT = "bos_org_orgrelation_dept";
    /**
     * Boolean flag marking a relation as the unit's default department; queries compare it to "1"
     * and the SQL update writes '0' to its column fisdefaulttoorg.
     */
    private static final String FIELD_ISDEFAULTTOORG = "isdefaulttoorg";
    /**
     * Option variable that steers the save. Absent means full validation. "update" skips the
     * uniqueness check and cancels another stored default for the first row's unit. "addnew"
     * raises stored duplicates as one exception and cancels stored defaults for all flagged units.
     */
    private static final String PARAM_SOURCE = "source";
    public static final String ENTITY_BOS_ORG_ORGRELATION_DEPT = "bos_org_orgrelation_dept";

    /**
     * Registers the validator so its checks run on the batch before the transaction hook below.
     */
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgDeptDutySaveOperateValidator());
    }

    /**
     * Attaches its errors to single data entities, except the batch-add duplicate case, which
     * throws and stops the whole operation.
     */
    private class OrgDeptDutySaveOperateValidator extends AbstractValidator {

        /**
         * Checks run in sequence over all rows; rows that fail checkEmpty still go through the
         * later checks, where an unset reference becomes id 0 via getId.
         */
        @Override
        public void validate() {
            //空字段
            checkEmpty();
            //validate unique
            validateUnique();
            //校验默认部门
            validateDefaultDept();
        }

        /**
         * Collects both missing-reference messages for one entity into a single error; the builder
         * is emptied after each report so text never carries over to the next entity.
         */
        private void checkEmpty() {
            StringBuilder sb = new StringBuilder();
            for(ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject orgDeptDutyObj = extendedDataEntity.getDataEntity();
                //业务单元
                if(ObjectUtils.isEmpty(orgDeptDutyObj.get("fromorg"))) {
                    sb.append(ResManager.loadKDString("业务单元为空。", "OrgDeptDutySaveOperatePlugin_1", "bos-org-formplugin"));
                }
                //部门
                if(ObjectUtils.isEmpty(orgDeptDutyObj.get("toorg"))) {
                    sb.append(ResManager.loadKDString("部门为空。", "OrgDeptDutySaveOperatePlugin_2", "bos-org-formplugin"));
                }

                if(sb.length() > 0) {
                    this.addErrorMessage(extendedDataEntity, sb.toString());
                    sb.delete(0, sb.length());
                }
            }
        }

        /**
         * Loads stored relations matching the batch's units and departments, then checks new rows
         * against each other and all rows against the store; skipped entirely when source is
         * "update".
         */
        private void validateUnique() {
            if(this.getOption().containsVariable(PARAM_SOURCE) && "update".equals(this.getOption().getVariableValue(PARAM_SOURCE))) {
                return;
            }
            /* 校验：重复的业务单元-部门关系
               插入和更新的分别验证。
             */
            // 1.DB中所有重复的
            try (DataSet rows = queryDataSet()) {
                // DB中的fromOrg+toOrg -> id
                Map<String, Long> fromOrg_toOrg2idMap = new HashMap<>();
                // Ids of stored rows returned by the query; batch rows carrying these ids are
                // updates and are left out of the in-batch check.
                Set<Long> primaryIdsInDB = new HashSet<>();
                rows.forEach(data -> {
                    // Key shape is "fromorg_toorg", e.g. "10_20"; existInDdWithId builds the same
                    // shape from getId, so a lookup hits only when both ids agree.
                    fromOrg_toOrg2idMap.put(data.get("fromorg") + "_" + data.get("toorg"), data.getLong("id"));
                    primaryIdsInDB.add(data.getLong("id"));
                });

                // 2.验证插入数据 单次更新多条会存在插入和更新的混合，普通更新没有混合。
                validateUniqueWithCurr(primaryIdsInDB);
                // Runs after the in-batch check and needs only the pair-to-id map.
                validateUniqueWithDB(fromOrg_toOrg2idMap);

            }
        }

        private void validateUniqueWithDB(Map<String, Long> fromOrg_toOrg2idMap) {
            // With no stored pair there is nothing to clash with.
            if(null == fromOrg_toOrg2idMap || fromOrg_toOrg2idMap.size() <= 0) {
                return;
            }

            // In a batch add every row is new, so any stored match is a duplicate; department
            // numbers are joined with a full-width comma and raised at once as a KDBizException
            // instead of marking single rows.
            if(this.getOption().containsVariable(PARAM_SOURCE) && "addnew".equals(this.getOption().getVariableValue(PARAM_SOURCE))) {//批量新增
                // 只可能是新增
                StringJoiner sb = new StringJoiner("，");
                for(ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject orgDeptDutyObj = extendedDataEntity.getDataEntity();
                    if(existInDdWithId(orgDeptDutyObj, fromOrg_toOrg2idMap)) {
                        sb.add(orgDeptDutyObj.getDynamicObject("toorg").getString("number"));
                    }
                }
                if(sb.length() > 0) {
                    throw new KDBizException(String.format(ResManager.loadKDString("该业务单元已存在部门%s，请修改。", "OrgDeptDutySaveOperatePlugin_3", "bos-org-formplugin"), sb.toString()));
                }
            } else { // 非批量新增,在此处主要是单条的插入和更新

                for(ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                    DynamicObject orgDeptDutyObj = extendedDataEntity.getDataEntity();

                    if(existInDdWithId(orgDeptDutyObj, fromOrg_toOrg2idMap)) {
                        // 更新自己 不报错
                        if(fromOrg_toOrg2idMap.get(getId(orgDeptDutyObj, "fromorg") + "_" + getId(orgDeptDutyObj, "toorg")).toString().equals(extendedDataEntity.getBillPkId().toString())) {
                            // A stored match whose id equals this row's primary key is the row
                            // itself being re-saved, e.g. stored 10_20 -> 501 with bill pk 501;
                            // both sides are compared through toString.
                            continue;
                        }

                        // 插入
                        String message = buildMessage(orgDeptDutyObj);
                        // Any other match is a second relation for the same pair and fails only
                        // this row.
                        this.addErrorMessage(extendedDataEntity, message);
                    }
                }

            }

        }

        /**
        * 验证数据是否已存在，注意：这个方法仅适用于"insert"与"insert"之间的验证；需要validateUniqueWithDB支持。
        * 验证规则：一个业务单元下，不能存在两个相同的部门。
        * @param primaryIdsInDB 数据库中已有记录的id集合
        */
        private void validateUniqueWithCurr(Set<Long> primaryIdsInDB) {
            // CURR中的fromOrg -> toOrg
            Map<Long, Set<Long>> fromOrg2ToOrgIds = new HashMap<>(getDataEntities().length);

            // Example: two new rows both 10_20; the first registers department 20 under unit 10,
            // the second finds it and gets the duplicate error, while the first passes.
            for(ExtendedDataEntity currExtendedDataEntity : getDataEntities()) {
                DynamicObject orgDeptDutyObj = currExtendedDataEntity.getDataEntity();

                // 单次更新多条会存在插入和更新的混合，普通更新没有混合。
                if(primaryIdsInDB.contains(orgDeptDutyObj.getLong("id"))) {
                    // Rows already stored are updates; a clash of theirs with a stored pair is
                    // judged by validateUniqueWithDB.
                    continue;
                }

                Long fromOrgId = getId(orgDeptDutyObj, "fromorg");
                Long toOrgId = getId(orgDeptDutyObj, "toorg");

                Set<Long> toOrgIds = fromOrg2ToOrgIds.computeIfAbsent(fromOrgId, k -> new HashSet<>());
                if(toOrgIds.contains(toOrgId)) {
                    String message = buildMessage(orgDeptDutyObj);
                    this.addErrorMessage(currExtendedDataEntity, message);
                } else {
                    toOrgIds.add(toOrgId);
                }
            }
        }

        /**
         * Formats the duplicate message from the two reference numbers, using an empty string for
         * any reference that is unset.
         */
        private String buildMessage(DynamicObject orgDeptDutyObj) {
            return String.format(ResManager.loadKDString("业务单元%1$s已存在部门%2$s，请修改。", "OrgDeptDutySaveOperatePlugin_4", "bos-org-formplugin"), ObjectUtils.isEmpty(orgDeptDutyObj.getDynamicObject("fromorg")) ? "" : orgDeptDutyObj.getDynamicObject("fromorg").getString("number"), ObjectUtils.isEmpty(orgDeptDutyObj.getDynamicObject("toorg")) ? "" : orgDeptDutyObj.getDynamicObject("toorg").getString("number"));
        }

        /**
         * Filters fromorg and toorg against the batch's id sets separately, so the result can hold
         * pairs not in the batch; callers only look up exact pairs. The caller must close the
         * returned DataSet, which validateUnique does with try-with-resources.
         */
        private DataSet queryDataSet() {
            Set<Object> fromOrgIds = new HashSet<>(getDataEntities().length);
            Set<Object> toOrgIds = new HashSet<>(getDataEntities().length);
            for(ExtendedDataEntity extendedDataEntity : getDataEntities()) {
                DynamicObject obj = extendedDataEntity.getDataEntity();
                fromOrgIds.add(getId(obj, "fromorg"));
                toOrgIds.add(getId(obj, "toorg"));
            }
            QFilter[] qFilters = new QFilter[] {
                    new QFilter("fromorg", "in", fromOrgIds),
                    new QFilter("toorg", "in", toOrgIds),
                    new QFilter("typerelation", "=", 585511977942548480L),
            };
            ORM orm = ORM.create();
            // The first argument is the algo key naming this query; only id, fromorg and toorg are
            // read.
            return orm.queryDataSet("kd.bos.org.duty.OrgDeptDutySaveOperatePlugin", ENTITY_BOS_ORG_ORGRELATION_DEPT, "id,fromorg,toorg", qFilters);
        }

        /**
         * True when the row's fromorg_toorg key is among the stored pairs.
         */
        private Boolean existInDdWithId(DynamicObject orgDeptDutyObj, Map<String, Long> fromOrg_toOrg2idMap) {
            String fromOrg_toOrg = getId(orgDeptDutyObj, "fromorg") + "_" + getId(orgDeptDutyObj, "toorg");
            return fromOrg_toOrg2idMap.containsKey(fromOrg_toOrg);
        }

        /**
         * Runs only without the "source" option; with it, cancelDefaultToOrg resolves conflicting
         * defaults inside the transaction instead of failing rows.
         */
        private void validateDefaultDept() {
            Boolean needValidate = needValidate();
            if(!needValidate) {
                return;
            }

            // No row flagged as default means no conflict is possible, so both queries are
            // skipped.
            if(defaultCounts(Arrays.asList(getDataEntities())) <= 0L) {
                return;
            }

            /*
              1.获取所有 fromorg（和id） toorg，是默认部门
              2.获取需要校验项
                  2.1 查库，有过一个true之后，所有都不能为true（除了自己）
                  2.2 未在库中，只有"第一个"设为true之后，其余所有都不能为true
             */
            //1.获取所有fromorg是页面默认部门的
            Map<Long, List<ExtendedDataEntity>> fromOrg2toExtendedDataEntityMap = filterAndGroupByFromOrg();
            if(fromOrg2toExtendedDataEntityMap.size() <= 0) {
                return;
            }
            //2.1 2.2
            List<Long> list = queryDefaultToOrgSettedFromOrgList(getDataEntities());
            // 是默认部门关系的都先查询出来，只需要校验与"自己"不一样的关系即可，而自己则不影响
            Set<String> fromOrg_toOrgSet = queryFromOrg_toOrgSet(getDataEntities());

            //2
            for(Iterator<Map.Entry<Long, List<ExtendedDataEntity>>> iterator = fromOrg2toExtendedDataEntityMap.entrySet().iterator(); iterator.hasNext();) {
                Map.Entry<Long, List<ExtendedDataEntity>> next = iterator.next();
                Long fromOrgId = next.getKey();
                List<ExtendedDataEntity> extendedDataEntities = next.getValue();
                // For a unit with a stored default, each flagged batch row is rejected unless its
                // pair is a stored default, e.g. stored default 10_20 lets a re-saved 10_20 pass
                // but rejects a new default 10_30.
                if(list.contains(fromOrgId)) {//2.1 数据库中已存在。
                    if(extendedDataEntities.size() <= 0) {
                        continue;
                    }

                    for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                        DynamicObject orgDeptDutyObj = extendedDataEntity.getDataEntity();
                        if(orgDeptDutyObj.getBoolean(FIELD_ISDEFAULTTOORG)
                                && !fromOrg_toOrgSet.contains(getId(orgDeptDutyObj, "fromorg") + "_" + getId(orgDeptDutyObj, "toorg"))) {

                            String message = orgDeptDutyObj.getDynamicObject("fromorg").getString("number");
                            // The error is attached to the offending row only; other rows of the
                            // same unit still go on.
                            this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("业务单元“%s”已分配了默认部门，请修改。", "OrgDeptDutySaveOperatePlugin_0", "bos-org-formplugin", message)));
                        }
                    }

                } else {//2.2 数据库中未配置过默认部门。
                    // A unit with no stored default and a single flagged row has nothing to clash
                    // with.
                    if(extendedDataEntities.size() <= 1) {
                        continue;
                    }

                    int index = 0;
                    for(ExtendedDataEntity extendedDataEntity : extendedDataEntities) {
                        DynamicObject orgDeptDutyObj = extendedDataEntity.getDataEntity();
                        if(orgDeptDutyObj.getBoolean(FIELD_ISDEFAULTTOORG)) {
                            // Rows keep batch order, so the first flagged row (index 0) passes and
                            // each later one (index 1 and up) is rejected; every row in this group
                            // is flagged, so the inner test always holds.
                            if(index++ >= 1) {
                                String message = orgDeptDutyObj.getDynamicObject("fromorg").getString("number");
                                this.addErrorMessage(extendedDataEntity, String.format(ResManager.loadKDString("业务单元“%s”已分配了默认部门，请修改。", "OrgDeptDutySaveOperatePlugin_0", "bos-org-formplugin", message)));
                            }
                        }
                    }

                }
            }
        }

        // 返回fromOrg=key下面所有是默认部门的
        private Map<Long, List<ExtendedDataEntity>> filterAndGroupByFromOrg() {
            // Groups only the rows flagged as default, keyed by fromorg id; the ArrayList keeps
            // batch order, which the first-default rule in validateDefaultDept relies on. Units
            // without a flagged row get no key.
            Map<Long, List<ExtendedDataEntity>> fromOrg2toExtendedDataEntityMap = new HashMap<>(16);
            for(ExtendedDataEntity extendedDataEntity : this.getDataEntities()) {
                DynamicObject orgDeptDutyObj = extendedDataEntity.getDataEntity();

                if(orgDeptDutyObj.getBoolean(FIELD_ISDEFAULTTOORG)) {
                    List<ExtendedDataEntity> extendedDataEntities = fromOrg2toExtendedDataEntityMap.computeIfAbsent(getId(orgDeptDutyObj, "fromorg"), k -> new ArrayList<>());
                    extendedDataEntities.add(extendedDataEntity);
                }
            }
            return fromOrg2toExtendedDataEntityMap;
        }

        /**
         * Counts rows flagged as default; zero lets validateDefaultDept return early.
         */
        private long defaultCounts(List<ExtendedDataEntity> extendedDataEntities) {
            return extendedDataEntities.stream().filter(ext -> ext.getDataEntity().getBoolean(FIELD_ISDEFAULTTOORG)).count();
        }
    }

    /**
     * Clears conflicting defaults first, then adds duty relations, both over the same data
     * entities.
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        //保存时批量修改默认部门时，同一业务单元只能配置一个默认部门
        cancelDefaultToOrg(e);
        saveOrgDutyRelation(e);
    }

    /**
    * 维护业务单元-岗位：生成默认关系
    */
    private void saveOrgDutyRelation(BeginOperationTransactionArgs e) {
        // Departments already present in bos_org_dutyrelation; departments handled below are added
        // too, so one batch creates at most one relation per department.
        List<Long> lstOrgdutySetted = getOrgRepeatDutyDatas(e.getDataEntities());
        List<DynamicObject> dutyDatas = new ArrayList<>(e.getDataEntities().length);
        for(DynamicObject obj : e.getDataEntities()) {
            // A row qualifies only when department and duty are set (getId above 0) and its
            // department is not yet in the list, e.g. two rows for department 20 create one
            // relation, using the first row's duty.
            if(!lstOrgdutySetted.contains(getId(obj, "toorg")) && getId(obj, "toorg") > 0L && getId(obj, "orgduty") > 0L) {
                DynamicObject orgDuty = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
                orgDuty.set("org", obj.get("toorg"));
                orgDuty.set("orgduty", obj.get("orgduty"));
                OrgViewUtils.genCommonField(orgDuty, true);
                dutyDatas.add(orgDuty);
                lstOrgdutySetted.add(getId(obj, "toorg"));
            }
        }

        if(!dutyDatas.isEmpty()) {
            ORM orm = ORM.create();
            // Ids are generated in one call and assigned in list order before the save.
            long[] ids = orm.genLongIds("bos_org_dutyrelation", dutyDatas.size());
            for(int i = 0; i < dutyDatas.size(); i++) {
                dutyDatas.get(i).set("id", ids[i]);
            }
            OperationResult operationResult = SaveServiceHelper.saveOperate("bos_org_dutyrelation", dutyDatas.toArray(new DynamicObject[dutyDatas.size()]),OperateOption.create());
            // A failed save is only logged at info level; nothing here stops the department save.
            if(!operationResult.isSuccess() || !CollectionUtils.isEmpty(operationResult.getAllErrorInfo())){
                logger.info("OrgDeptDutySaveOperatePlugin#saveOrgDutyRelation fail Message is {},AllErrorInfo is {}",operationResult.getMessage(),operationResult.getAllErrorInfo());
            }
        }

    }

    private void cancelDefaultToOrg(BeginOperationTransactionArgs e) {
        // Runs only when the "source" option is present, the opposite case to validateDefaultDept,
        // so conflicts are resolved here rather than rejected.
        Boolean needValidate = needValidate();
        if(needValidate) {
            return;
        }

        // 当前更新的默认部门对应的业务单元
        Set<Long> fromOrgIds = Arrays.stream(e.getDataEntities()).filter(obj -> obj.getBoolean(FIELD_ISDEFAULTTOORG)).map(obj -> getId(obj, "fromorg")).collect(Collectors.toSet());
        // Only units of rows flagged as default can need an old default cleared.
        if(CollectionUtils.isEmpty(fromOrgIds)) {
            return;
        }

        // 已存在其他默认部门的业务单元，需取消其原默认部门
        List<Long> list = getCancelFromOrgList(e, fromOrgIds);
        if(CollectionUtils.isEmpty(list)) {
            return;
        }

        // Example: a batch add flagging 10_30 while 10_20 is stored as default puts unit 10 in the
        // list and clears its defaults.
        cancelBySql(e, list);

    }

    private void cancelBySql(BeginOperationTransactionArgs e, List<Long> list) {
        // The first entity's type supplies both the table name and the database route used for
        // every unit in the list.
        DynamicObject obj = e.getDataEntities()[0];
        DBRoute dbRoute = DBRoute.of(obj.getDataEntityType().getDBRouteKey());
        StringBuilder updateSQL = new StringBuilder();
        updateSQL.append("update ");
        updateSQL.append(obj.getDataEntityType().getAlias());
        // Clears the flag on every row of the unit with this typerelation id, including a stored
        // row that is being saved in this batch.
        updateSQL.append(" set fisdefaulttoorg = '0' ");
        updateSQL.append(" where ffromorgid = ?");
        updateSQL.append(" and ftyperelationid = ?");
        List<Object[]> params = new ArrayList<>(10);
        for(Long fromOrgId : list) {
            // Each unit gets one parameter set, binding the same typerelation id that the queries
            // filter on.
            params.add(new Object[] {fromOrgId, 585511977942548480L});
        }
        DB.executeBatch(dbRoute, updateSQL.toString(), params);
    }

    /**
     * Which units to clear depends on "source". "update" checks only the first entity for another
     * stored default in its unit. "addnew" takes each unit in fromOrgIds that has any stored
     * default. Any other value returns an empty list, so nothing is cleared.
     */
    private List<Long> getCancelFromOrgList(BeginOperationTransactionArgs e, Set<Long> fromOrgIds) {
        List<Long> list = new ArrayList<>(10);
        if("update".equals(this.getOption().getVariableValue(PARAM_SOURCE))) {
            DynamicObject obj = e.getDataEntities()[0];

            DynamicObjectCollection doc = queryDefaultToOrgSettedFromOrg(obj);
            if(!CollectionUtils.isEmpty(doc)) {
                list.add(getId(obj, "fromorg"));
            }
        }
        if("addnew".equals(this.getOption().getVariableValue(PARAM_SOURCE))) {
            // The result can repeat a unit once per stored default row, which only repeats the
            // same update.
            list = queryDefaultToOrgSettedFromOrgList(fromOrgIds);
        }
        return list;
    }

    /**
     * Finds stored defaults in the same unit with a different department, so re-saving the current
     * default is not counted as a conflict.
     */
    private DynamicObjectCollection queryDefaultToOrgSettedFromOrg(DynamicObject obj) {
        QFilter[] qFilters = new QFilter[] {
                new QFilter("fromorg", "=", getId(obj, "fromorg")),
                new QFilter("toorg", "!=", getId(obj, "toorg")),
                new QFilter(FIELD_ISDEFAULTTOORG, "=", "1"),
                new QFilter("typerelation", "=", 585511977942548480L),
        };
        return QueryServiceHelper.query(ENTITY_ORG_ORGRELATION_DEPT, "id", qFilters);
    }

    /**
    * 查询已存在职能关系的组织ID List
    */
    private List<Long> getOrgRepeatDutyDatas(DynamicObject[] doc){
            // Returns the org of each stored duty relation whose org is a batch department; an org
            // can appear more than once, which the contains checks tolerate.
            List<Long> lstRepeatOrg = new ArrayList<>();
            Set<Long> orgIdSet = new HashSet<>();

            for (DynamicObject entry : doc) {
                Long toOrgId = getId(entry,"toorg");
                // Unset departments give 0 from getId and are left out of the query.
                if(toOrgId > 0L){
                    orgIdSet.add(toOrgId);
                }
            }

            // The query is skipped when there is no department to look up; the empty list means
            // none has a relation yet.
            if (orgIdSet.isEmpty())
                return lstRepeatOrg;

            QFilter orgFilter = new QFilter("org", "in", orgIdSet);
            QFilter[] filters = new QFilter[] { orgFilter };
            String selectFields = "org,orgduty";

            DynamicObjectCollection orgDutyCol =QueryServiceHelper.query("bos_org_dutyrelation", selectFields, filters);
            orgDutyCol.forEach(p->lstRepeatOrg.add(p.getLong("org")));

            return lstRepeatOrg;
    }

    /**
     * Reads a reference field as an id: a loaded object gives its id, a raw Long is returned as
     * is, and anything else, including null, gives 0, which callers treat as unset.
     */
    private Long getId(DynamicObject obj, String field) {
        if(obj.get(field) instanceof DynamicObject) {
            return ((DynamicObject)obj.get(field)).getLong("id");
        } else if(obj.get(field) instanceof Long) {
            return obj.getLong(field);
        }
        return 0L;
    }

    private List<Long> queryDefaultToOrgSettedFromOrgList(ExtendedDataEntity[] dataEntities) {
        // Uses the units of all batch rows, not only flagged ones; validateDefaultDept looks up
        // only units that have flagged rows.
        Set<Long> set = Arrays.stream(dataEntities).map(ext -> getId(ext.getDataEntity(), "fromorg")).collect(Collectors.toSet());
        return queryDefaultToOrgSettedFromOrgList(set);
    }

    /**
     * Returns the fromorg of each stored default row under the given units; repeats are possible,
     * but callers only test membership.
     */
    private List<Long> queryDefaultToOrgSettedFromOrgList(Set<Long> fromOrgIds) {
        QFilter[] filters = newQFilters(fromOrgIds);
        DynamicObjectCollection doc = QueryServiceHelper.query(ENTITY_ORG_ORGRELATION_DEPT, "fromorg", filters);
        // An empty result gives a new empty list, so callers can test membership without a null
        // check.
        return CollectionUtils.isEmpty(doc) ? new ArrayList<>() : doc.stream().map(e -> e.getLong("fromorg")).collect(Collectors.toList());
    }

    private Set<String> queryFromOrg_toOrgSet(ExtendedDataEntity[] dataEntities) {
        Set<Long> set = Arrays.stream(dataEntities).map(ext -> getId(ext.getDataEntity(), "fromorg")).collect(Collectors.toSet());
        QFilter[] filters = newQFilters(set);
        DynamicObjectCollection doc = QueryServiceHelper.query(ENTITY_ORG_ORGRELATION_DEPT, "fromorg,toorg", filters);
        // Keys use the same "fromorg_toorg" shape as the getId-built keys in validateDefaultDept,
        // so a stored default 10_20 matches a batch row 10_20.
        return CollectionUtils.isEmpty(doc) ? new HashSet<>() : doc.stream().map(e -> e.getLong("fromorg") + "_" + e.getLong("toorg")).collect(Collectors.toSet());
    }

    private QFilter[] newQFilters(Set<Long> fromOrgIds) {
        // Shared filter for stored defaults: units in the given set, flag equal to "1", and the
        // typerelation id that the duplicate query and the SQL update also use.
        return new QFilter[] {
                new QFilter("fromorg", "in", fromOrgIds),
                new QFilter(FIELD_ISDEFAULTTOORG, "=", "1"),
                new QFilter("typerelation", "=", 585511977942548480L)
        };
    }

    private Boolean needValidate() {
        // True only when the option lacks "source"; the variable's value plays no part here.
        return !this.getOption().containsVariable(PARAM_SOURCE);
    }
}
