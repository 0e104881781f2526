/*
 * Runs a health check over organizations. Entities that arrive with only their id are reloaded in
 * full as admin orgs. They are then checked for business-view flags against the views they sit in,
 * for leaf markers against actual children, for long numbers and full names against their parents,
 * and for duplicated multilingual full-name rows. After that, OrgValidator runs its basic checks.
 * Each finding in this class goes through one handler that calls addErrorMessage, and the same
 * handler is set on the OrgOpContext that OrgValidator receives. initOrgDataEntity must run first
 * because it fills the id map and the SQL IN fragment with the parameters that the later checks
 * read.
 */
package kd.bos.org.opplugin.check;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.clr.DataEntityPropertyCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.DB;
import kd.bos.db.DBRoute;
import kd.bos.entity.EntityMetadataCache;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.model.OrgSeparation;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.org.opplugin.save.OrgValidator;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 组织健康检查
 *
 */
public class OrgHealthCheckValidator extends AbstractValidator {
    
    private static final Log logger = LogFactory.getLog(OrgHealthCheckValidator.class);

    private final OrgOpContext orgOpContext;

    /**
     * Entities under check, keyed by org id; filled by initOrgDataEntity and used to map query
     * rows back to the entity that should carry the message.
     */
    private Map<Long, ExtendedDataEntity> dataEntityMap;// 校验的数据

    private final IOrgOpValidatorHandler validatorHandler;

    /**
     * SQL fragment such as " in (?,?) " with one placeholder per loaded org, appended after a
     * column in the leaf queries and bound with inIdFilterParams in the same order.
     */
    private StringBuilder inIdFilterSql;

    private Object[] inIdFilterParams;
    
    public OrgHealthCheckValidator(OrgOpContext orgOpContext) {
        this.orgOpContext = orgOpContext;
        // Sends each finding to this validator's error list; it is set on the context here, so it
        // is already in place when validate passes the context to OrgValidator.
        validatorHandler = (dataEntity, errorMsg) -> {
            addErrorMessage(dataEntity, errorMsg);
        };
        this.orgOpContext.setValidatorHandler(validatorHandler);
    }

    @Override
    public void validate() {
        logger.info("【组织健康检查】执行组织健康检查：" + dataEntities.length);
        // Must come first: the rule checks read dataEntityMap, inIdFilterSql and inIdFilterParams,
        // which only this call sets.
        initOrgDataEntity();
        validateHealthCheckRule();
        // 执行组织基本校验
        OrgValidator validator = new OrgValidator(this.orgOpContext, dataEntities, false);
        validator.validate();
    }

    private void initOrgDataEntity() {
        dataEntityMap = new HashMap<>(dataEntities.length);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            // Keyed by the id that the plugin's field list kept; entities sharing an id collapse
            // to the last one.
            dataEntityMap.put(dataEntity.getDataEntity().getLong("id"), dataEntity);
        }
        // 重新加载待校验数据
        Set<Long> ids = dataEntityMap.keySet();
        // Loads the full admin-org objects, because the operation prepared only the id field.
        Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache(ids.toArray(new Object[ids.size()]),
                EntityMetadataCache.getDataEntityType("bos_adminorg"));
        // If nothing loads for any id, the whole check aborts with a business exception.
        if (CollectionUtils.isEmpty(orgObjMap)) {
            throw new KDBizException(BaseMessage.getMessage("M00062"));
        }
        // The bill count follows the loaded orgs, which can be fewer than the entities received.
        this.getValidateResult().setBillCount(orgObjMap.size());
        int index = 0;
        inIdFilterSql = new StringBuilder(" in (");
        // The array is sized by the loaded objects, one slot for each placeholder below.
        inIdFilterParams = new Object[orgObjMap.size()];
        for (Entry<Object, DynamicObject> orgEntry : orgObjMap.entrySet()) {
            DynamicObject orgObj = orgEntry.getValue();
            long orgId = orgObj.getLong("id");
            ExtendedDataEntity dataEntity = dataEntityMap.get(orgId);
            // A loaded object whose id matches no incoming entity also aborts the check.
            if (dataEntity == null) {
                throw new KDBizException(BaseMessage.getMessage("M00062"));
            }
            // Swaps in the loaded object so that later checks read its structure, number and name.
            dataEntity.setDataEntity(orgObj);
            // Example: ids 10 and 20, in map order, build " in (?,?) " with params [10, 20]; a
            // comma goes only before the second and later placeholders.
            if (index > 0) {
                inIdFilterSql.append(",");
            }
            inIdFilterSql.append("?");
            inIdFilterParams[index++] = orgId;
        }
        inIdFilterSql.append(")").append(" ");
    } 

    private void validateHealthCheckRule() {
        // These checks use none of each other's results; their order only sets the order of
        // messages for each entity.
        validateBizProperty();
        validateLeaf();
        validateStructureProperty();
        validateFullNameUnique();
    }
    
    private void validateBizProperty() {
        Map<Object, DynamicObject> viewDynamicObjectMap = orgOpContext.getDataProvider().getViewDynamicObjectMap();
        // Maps property name to view, limited to views whose tree type names a property present on
        // the org type.
        Map<String, DynamicObject> allBizPropertyMap = getAllBizPropertyMap(viewDynamicObjectMap);
        for (ExtendedDataEntity dataEntity : dataEntities) {
            DynamicObject orgObj = dataEntity.getDataEntity();
            // 挑选组织标记为是否xxx的视图字段值
            Map<String, DynamicObject> checkedPropertyMap = new HashMap<>(allBizPropertyMap.size());
            for (Entry<String, DynamicObject> entry : allBizPropertyMap.entrySet()) {
                // Keeps only the flags the org has switched on; each one must later be matched by
                // a structure row in a view of that property.
                if (orgObj.getBoolean(entry.getKey())) {
                    DynamicObject viewObj = entry.getValue();
                    checkedPropertyMap.put(entry.getKey(), viewObj);
                }
            }

            // Becomes true once any structure row's view has a tree type of category "1"; it is
            // compared with the stored isbizorg flag at the end.
            Boolean isBizOrg = false;
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            Set<String> checkedProperties = new HashSet<>(checkedPropertyMap.size());
            for (DynamicObject structureObj : structureObjCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                // A row with no view, an unknown view or a view without a tree type is reported
                // and skipped, so it cannot affect isBizOrg.
                if (viewObj == null) {
                    validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00002"));
                    continue;
                }
                viewObj = viewDynamicObjectMap.get(viewObj.getPkValue());
                if (viewObj == null) {// 理论上不存在该问题
                    validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00016"));
                    continue;
                }
                DynamicObject bizObj = viewObj.getDynamicObject("treetypeid");
                if (bizObj == null) {
                    validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00155", new Object[] {viewObj.getString("name")}));
                    continue;
                }
                if (!isBizOrg) {
                    isBizOrg = bizObj != null && "1".equals(bizObj.getString("category"));
                }
                String propertyName = bizObj.getString("propertyname");
                // A blank property name needs no flag, and a property already matched by an
                // earlier row is not checked again, so two rows in views of one property add no
                // extra message.
                if (StringUtils.isBlank(propertyName) || checkedProperties.contains(propertyName)) {
                    continue;
                }
                // remove both tests the flag and marks it as matched; null means the org sits in
                // this view without the flag set, or the property is not on the org type. Example:
                // flags a and b are set and rows sit in views for a and c, so a is removed, c
                // reports M00156, and b is left for M00157.
                if (checkedPropertyMap.remove(propertyName) == null) {
                    validatorHandler.handle(dataEntity, 
                            OrgMessage.getMessage("M00156", new Object[] {viewObj.getString("name"), bizObj.getString("fname")}));
                    continue;
                }
                checkedProperties.add(propertyName);
            }
            // Flags that are switched on but matched by no structure row; treetypeid is non-null
            // here because allBizPropertyMap only holds views that have one.
            for (Entry<String, DynamicObject> entry : checkedPropertyMap.entrySet()) {
                validatorHandler.handle(dataEntity, 
                        OrgMessage.getMessage("M00157", new Object[] {entry.getValue().getString("name"), 
                                entry.getValue().getDynamicObject("treetypeid").getString("fname")}));
            }

            validateBizOrg(dataEntity, isBizOrg);
        }
    }

    private void validateBizOrg(ExtendedDataEntity dataEntity, Boolean isBizOrg) {
        // Compares the derived value with the stored flag; if they match, whether true or false,
        // nothing is reported.
        if (isBizOrg.equals(dataEntity.getDataEntity().getBoolean("isbizorg"))) {
            return;
        }
        // M00158 when the views imply a business org but the flag is off, M00159 for the reverse.
        if (isBizOrg) {
            validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00158"));
        } else {
            validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00159"));
        }
    }

    private Map<String, DynamicObject> getAllBizPropertyMap(Map<Object, DynamicObject> viewDynamicObjectMap) {
        Map<String, DynamicObject> propertiesMap = new HashMap<>(viewDynamicObjectMap.size());
        // Takes the property set from the first entity, which after initOrgDataEntity is the
        // reloaded admin-org type; this assumes at least one entity and that all entities share
        // that type.
        DataEntityPropertyCollection orgProperties = dataEntities[0].getDataEntity().getDynamicObjectType().getProperties();
        for (Entry<Object, DynamicObject> viewEntry : viewDynamicObjectMap.entrySet()) {
            DynamicObject bizObj = viewEntry.getValue().getDynamicObject("treetypeid");
            if (bizObj == null) {
                continue;
            }
            String propertyName = bizObj.getString("propertyname");
            if (StringUtils.isNotBlank(propertyName) && orgProperties.get(propertyName) != null) {
                // When several views name the same property, the one met last in map order is
                // kept.
                propertiesMap.put(propertyName, viewEntry.getValue());
            }
        }
        return propertiesMap;
    }

    private void validateLeaf() {
        try {
            // Builds " where p.forgid in (?,...) " so both queries cover only the orgs under
            // check, bound with inIdFilterParams.
            StringBuilder whereSql = new StringBuilder(" where p.forgid");
            whereSql.append(inIdFilterSql);
            
            // Finds rows marked non-leaf (fisleaf '0') that are the parent of no row in the same
            // view; these are reported with M00160.
            String leafSql = "select p.fviewid viewId,p.forgid org from t_org_structure p " + whereSql
                    + " and  p.fisleaf = '0' and not EXISTS(select fparentid from (select c.fparentid,c.FVIEWID from t_org_structure c) as tmp where tmp.fviewid = p.fviewid and p.forgid = tmp.fparentid)";
            validateLeaf(leafSql, inIdFilterParams, true);

            // Finds rows marked leaf (fisleaf '1') that are the parent of some row in the same
            // view; these are reported with M00161.
            leafSql = "select p.fviewid viewId,p.forgid org from t_org_structure p " + whereSql
                    + " and p.fisleaf = '1' and EXISTS(select fparentid from (select c.fparentid,c.FVIEWID from t_org_structure c) as tmp where tmp.fviewid = p.fviewid and p.forgid = tmp.fparentid)";
            validateLeaf(leafSql, inIdFilterParams, false);
        } catch (Exception e) {
            logger.error("【组织健康检查】校验组织叶子节点时发生异常：" + e.getMessage(), e);
        }
    }

    private void validateLeaf(String sql, Object[] params, boolean isLeaf) {
        Map<Object, DynamicObject> viewDynamicObjectMap = orgOpContext.getDataProvider().getViewDynamicObjectMap();
        DB.query(DBRoute.basedata, sql, params, resultSet -> {
            while (resultSet.next()) {
                long orgId = resultSet.getLong("org");
                ExtendedDataEntity dataEntity = dataEntityMap.get(orgId);
                // A row for an org outside the map, or for a view the data provider does not know,
                // is skipped without a message.
                if (dataEntity == null) {
                    continue;
                }
                long viewId = resultSet.getLong("viewId");
                DynamicObject viewObj = viewDynamicObjectMap.get(viewId);
                if (viewObj == null) {
                    continue;
                }
                // isLeaf true comes from the first query: a row flagged non-leaf that has no
                // children.
                if (isLeaf) {
                    validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00160", 
                            new Object[] {dataEntity.getDataEntity().getString("name"), viewObj.getString("name")}));
                } else {
                    validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00161", 
                            new Object[] {dataEntity.getDataEntity().getString("name"), viewObj.getString("name")}));
                }
            }
            return null;
        });
    }

    private void validateStructureProperty() {
        // The separators come from the org configuration and join the parent and child segments in
        // both the long-number and the full-name checks.
        OrgSeparation orgSeparation = orgOpContext.getConfigProvider().getOrgSeparation();
        String longNumberSep = orgSeparation.getLongNumberSep();
        String fullNameSep = orgSeparation.getFullNameSep();
        Map<String, String> languageNameMap = orgOpContext.getDataProvider().getLanguageNameMap();

        for (Entry<Long, ExtendedDataEntity> entry : dataEntityMap.entrySet()) {
            ExtendedDataEntity dataEntity = entry.getValue();
            DynamicObject orgObj = dataEntity.getDataEntity();
            String number = orgObj.getString("number");
            ILocaleString nameLocale = orgObj.getLocaleString("name");
            DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
            for (DynamicObject structureObj : structureObjCol) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                // Structure rows without a view were already reported by validateBizProperty, so
                // they are skipped here.
                if (viewObj == null) {
                    continue;
                }
                validateLongNumber(number, dataEntity, structureObj, longNumberSep);
                validateFullName(nameLocale, dataEntity, structureObj, fullNameSep, languageNameMap);
            }
        }
    }

    private void validateLongNumber(String number, ExtendedDataEntity dataEntity, DynamicObject structureObj,
            String longNumberSep) {
        String longNumber = structureObj.getString("longnumber");
        // A blank long number is invalid. A root row (no viewparent) must equal the org number;
        // otherwise only the tail is checked as parent number, separator, own number. Example with
        // separator ".", parent "01" and number "0102": "G.01.0102" passes and "01-0102" fails.
        // Higher ancestors are not checked.
        boolean isValid = true;
        if (StringUtils.isBlank(longNumber)) {
            isValid = false;
        } else {
            DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
            if (parentObj == null) {
                if (!number.equals(longNumber)) {
                    isValid = false;
                }
            } else if (!longNumber.endsWith(parentObj.getString("number") + longNumberSep + number)) {
                isValid = false;
            }
        }
        if (!isValid) {
            DynamicObject viewObj = structureObj.getDynamicObject("view");
            // The localized message is filled with the view name and the long number that was
            // found.
            validatorHandler.handle(dataEntity, String.format(ResManager.loadKDString("组织在“%1$s”中的长编码不正确：%2$s。",
                    "OrgHealthCheckValidator_0", "bos-org-formplugin",
                    new Object[0]), viewObj.getString("name"), longNumber));
        }
    }

    private void validateFullName(ILocaleString nameLocale, ExtendedDataEntity dataEntity,
            DynamicObject structureObj, String fullNameSep, Map<String, String> languageNameMap) {
        ILocaleString fullNameLocale = structureObj.getLocaleString("fullname");
        // A structure row with no full name at all is not reported; gaps in single languages are
        // skipped below as well.
        if (fullNameLocale == null) {
            return;
        }
        DynamicObject parentObj = structureObj.getDynamicObject("viewparent");
        ILocaleString parentNameLocale = parentObj == null? null: parentObj.getLocaleString("name");
        // Each key of languageNameMap is a locale used to read the names, and its value is the
        // label shown in the message.
        for (Entry<String, String> langEntry : languageNameMap.entrySet()) {
            String lang = langEntry.getKey();
            String name = nameLocale.get(lang);
            String fullName = fullNameLocale.get(lang);
            // Skips the language when the name or the full name is missing in it, or when both are
            // blank.
            if (name == null || fullName == null
                    || (StringUtils.isBlank(name) && StringUtils.isBlank(fullName))) {
                continue;
            }
            boolean isValid = true;
            // Same rule as for long numbers: a root's full name must equal its name, and a child's
            // must end with parent name, separator, own name. Example with separator "_", parent
            // "Sales" and name "East": "Group_Sales_East" passes. A parent name that is blank in
            // this language skips the check.
            if (parentNameLocale == null) {
                if (!name.equals(fullName)) {
                    isValid = false;
                }
            } else {
                String parentName = parentNameLocale.get(lang);
                if (StringUtils.isBlank(parentName)) {
                    continue;
                }
                if (!fullName.endsWith(parentName + fullNameSep + name)) {
                    isValid = false;
                }
            }
            if (!isValid) {
                DynamicObject viewObj = structureObj.getDynamicObject("view");
                validatorHandler.handle(dataEntity, String.format(
                        ResManager.loadKDString("组织在“%1$s”中，“%2$s”语种的长名称不正确：%3$s。", 
                                "OrgHealthCheckValidator_1", "bos-org-formplugin", 
                                new Object[0]), viewObj.getString("name"), langEntry.getValue(), fullName));
            }
        }
    }

    private void validateFullNameUnique() {
        
        // Structure ids that have duplicate language rows, each mapped to one locale id; the map
        // is empty when there are no duplicates or the query failed.
        Map<Long, String> structureLangMap = getDuplicateFullNameStructure();
        if (structureLangMap.isEmpty()) {
            return;
        }

        Map<Object, DynamicObject> viewDynamicObjectMap = orgOpContext.getDataProvider().getViewDynamicObjectMap();
        Map<String, String> enableLangMap = orgOpContext.getDataProvider().getLanguageNameMap();
        // Narrows the duplicates found across the whole table to structure rows that belong to the
        // orgs under check.
        QFilter idFilter = new QFilter("id", "in", structureLangMap.keySet());
        QFilter orgFilter = new QFilter("org", "in", dataEntityMap.keySet());
        QFilter[] filters = { idFilter, orgFilter };
        try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgHealthCheckValidator.validateFullNameUnique", 
                "bos_org_structure", "id,org,view", filters, "")) {
            for (Row row : dataSet) {
                DynamicObject viewObj = viewDynamicObjectMap.get(row.getLong("view"));
                if (viewObj == null) {
                    continue;
                }
                String lang = structureLangMap.get(row.getLong("id"));
                String langName = enableLangMap.get(lang);
                // Falls back to the raw locale id when the language is not in the enabled list.
                langName = langName == null ? lang : langName;
                ExtendedDataEntity dataEntity = dataEntityMap.get(row.getLong("org"));
                validatorHandler.handle(dataEntity,
                        OrgMessage.getMessage("M00205", new Object[]{viewObj.getString("name"), langName}));
            }
        }
    }

    private Map<Long, String> getDuplicateFullNameStructure() {
        Map<Long, String> structureLangMap = new HashMap<>(dataEntityMap.size());
        // Groups the whole multilingual table, not only the checked orgs, and returns each id that
        // has more than one row for one locale.
        String sql = "select fid,flocaleid from t_org_structure_l group by fid,flocaleid having count(fid) > 1";
        try {
            DB.query(DBRoute.basedata, sql, null, resultSet -> {// NOSONAR
                while (resultSet.next()) {
                    // An id duplicated in several locales keeps only the last locale read, so each
                    // structure row gets one message.
                    structureLangMap.put(resultSet.getLong("fid"), resultSet.getString("flocaleid"));
                }
                return null;
            });
        } catch (Exception e) {
            logger.error("【组织健康检查】获取长名称多语言表重复数据时发生异常："+ e.getMessage(), e);
        }
        return structureLangMap;
    }

}
