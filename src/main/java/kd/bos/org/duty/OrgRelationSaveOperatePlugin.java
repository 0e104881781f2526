/*
 * Keeps the default flags on department relation records consistent and adds duty relations for
 * their target organizations. Before the save transaction commits, it loads stored records flagged
 * as defaults for the submitted relation types and organizations. It then leaves at most one
 * default-to-org record per relation type and source org, and at most one default-from-org record
 * per relation type and target org, in the batch and in storage. After the transaction, each
 * target org that has no duty relation yet gets one built from the record's duty. The query step
 * fills instance fields that the later steps read, so it must run first.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import kd.bos.algo.Row;
import kd.bos.dataentity.OperateOption;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicProperty;
import kd.bos.entity.operate.result.OperationResult;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.entity.plugin.args.EndOperationTransactionArgs;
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
 * 部门关系保存时的操作插件
 * */
public class OrgRelationSaveOperatePlugin extends AbstractOperationServicePlugIn {
   
    private static final Log logger = LogFactory.getLog(OrgRelationSaveOperatePlugin.class);
    /**
     * Relation type id, then source org id, mapped to the stored record that is default-to-org for
     * that pair; filled from the query and read nowhere else in this class.
     */
    private Map<Long, Map<Long, DynamicObject>> typeRelation2FromOrg2DefaultToOrgObj = new HashMap<>();
    private Map<Long, Map<Long, DynamicObject>> typeRelation2ToOrg2DefaultFromOrgObj = new HashMap<>();
    /**
     * Stored default-to-org records keyed by id; null until queryByTypeRelationFromOrgToOrg runs,
     * and then read by cancelOtherDefaultToOrgInDb.
     */
    private Map<Object, DynamicObject> id2ExistDefaultToOrgObj;
    /**
     * Stored default-from-org records keyed by id; null until queryByTypeRelationFromOrgToOrg
     * runs, and then read by cancelOtherDefaultFromOrgInDb.
     */
    private Map<Object, DynamicObject> id2ExistDefaultFromOrgObj;
    
    private static final String FIELD_ISDEFAULTTOORG = "isdefaulttoorg";
    private static final String FIELD_ISDEFAULTFROMORG = "isdefaultfromorg";
    private static final String ENTITY_ORG_ORGRELATION_DEPT = "bos_org_orgrelation_dept";
    
    @Override
    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgRelationSaveValidator());//部门关系操作校验
    }
    
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // The query has to come first: both retain steps iterate the id2Exist maps it assigns.
        queryByTypeRelationFromOrgToOrg(e);//查询数据库中对应typeRelation+fromorg、对应typeRelation+toorg的默认归属
        retainOneDefaultToOrg(e);//typeRelation+fromorg唯一的默认选择
        retainOneDefaultFromOrg(e);//typeRelation+toorg唯一的默认选择
    }

    
    /**
     * Runs after the save transaction has finished, so the duty relations are written through
     * their own save operation rather than alongside the relation records.
     */
    public void endOperationTransaction(EndOperationTransactionArgs e) {
        //为目标组织保存组织职责关系
        saveOrgDutyRelation(e);
    }

    /**
     * Gathers all type, source and target ids in the batch and loads stored defaults with
     * independent "in" filters, so the result is a superset: a record whose type comes from one
     * submitted row and whose source org comes from another still matches, and the cancel steps
     * later narrow it to exact pairs. A missing reference yields id 0, which then also enters the
     * sets.
     */
    private void queryByTypeRelationFromOrgToOrg(BeginOperationTransactionArgs e) {
        Set<Long> typeRelationIds = new HashSet<>(16);
        Set<Long> fromOrgIds = new HashSet<>(16);
        Set<Long> toOrgIds = new HashSet<>(16);
        
        for (DynamicObject orgRelationObj : e.getDataEntities()) {
            long typeRelationId = getId(orgRelationObj, "typerelation");
            typeRelationIds.add(typeRelationId);
            
            long fromOrgId = getId(orgRelationObj, "fromorg");
            fromOrgIds.add(fromOrgId);
            
            long toOrgId = getId(orgRelationObj, "toorg");
            toOrgIds.add(toOrgId);
        }
        
        // 关系类型+归属来源组织+默认=true 唯一
        QFilter[] typeRelationFromOrgDefaultToOrgFilters = { new QFilter("typerelation", "in", typeRelationIds),
                                                             new QFilter("fromorg", "in", fromOrgIds),
                                                             new QFilter(FIELD_ISDEFAULTTOORG, "=", "1") };
        // 关系类型+归属目的组织+默认=true 唯一
        QFilter[] typeRelationToOrgDefaultFromOrgFilters = { new QFilter("typerelation", "in", typeRelationIds),
                                                             new QFilter("toorg", "in", toOrgIds),
                                                             new QFilter(FIELD_ISDEFAULTFROMORG, "=", "1") };
        // 查询 指定关系类型+归属来源组织+默认=true
        id2ExistDefaultToOrgObj = BusinessDataServiceHelper.loadFromCache(ENTITY_ORG_ORGRELATION_DEPT, typeRelationFromOrgDefaultToOrgFilters);
        
        for (Entry<Object, DynamicObject> entry : id2ExistDefaultToOrgObj.entrySet()) {
            DynamicObject orgRelationObj = entry.getValue();

            long typeRelationId = getId(orgRelationObj, "typerelation");
            long fromOrgId = getId(orgRelationObj, "fromorg");

            // If two stored defaults share a type and source org, the one iterated last overwrites
            // the earlier one here.
            Map<Long, DynamicObject> fromOrg2DefaultToOrgObj = typeRelation2FromOrg2DefaultToOrgObj.computeIfAbsent(typeRelationId, v -> new HashMap<>(16));

            fromOrg2DefaultToOrgObj.put(fromOrgId, orgRelationObj);
        }
        
        // 查询 指定关系类型+归属目的组织+默认=true
        id2ExistDefaultFromOrgObj = BusinessDataServiceHelper.loadFromCache(ENTITY_ORG_ORGRELATION_DEPT, typeRelationToOrgDefaultFromOrgFilters);
        
        for (Entry<Object, DynamicObject> entry : id2ExistDefaultFromOrgObj.entrySet()) {
            DynamicObject orgRelationObj = entry.getValue();

            long typeRelationId = getId(orgRelationObj, "typerelation");
            long toOrgId = getId(orgRelationObj, "toorg");

            Map<Long, DynamicObject> toOrg2DefaultFromOrgObj = typeRelation2ToOrg2DefaultFromOrgObj.computeIfAbsent(typeRelationId, v -> new HashMap<>(16));

            toOrg2DefaultFromOrgObj.put(toOrgId, orgRelationObj);
        }
    }
    
    private void retainOneDefaultToOrg(BeginOperationTransactionArgs e) {
        Map<Long, Map<Long, DynamicObject>> typeRelation2FromOrg2Entity = new HashMap<>(16);
        
        retainOneDefaultToOrgInData(e, typeRelation2FromOrg2Entity);
        
        cancelOtherDefaultToOrgInDb(e, typeRelation2FromOrg2Entity);
    }

    /**
     * Within the batch, the last default-to-org record per type and source org wins. Example: rows
     * A then B, both type 1, source 5, both flagged; when B arrives, A is found in the map and set
     * to false, and B replaces it. The map filled here is the batch's surviving defaults.
     */
    private void retainOneDefaultToOrgInData(BeginOperationTransactionArgs e,
                                             Map<Long, Map<Long, DynamicObject>> typeRelation2FromOrg2Entity) {
        DynamicObject[] dataEntities = e.getDataEntities();
        
        // 更新数据时提交的单据中，保留关系类型+归属来源组织+默认=true的最后一个值. 更新其他的默认=false
        for (DynamicObject orgRelationObj : dataEntities) {
            boolean isDefaultToOrg = orgRelationObj.getBoolean(FIELD_ISDEFAULTTOORG);

            if (isDefaultToOrg) {
                long typeRelationId = getId(orgRelationObj, "typerelation");
                long fromOrgId = getId(orgRelationObj, "fromorg");
                
                Map<Long, DynamicObject> fromOrg2DynObjs = typeRelation2FromOrg2Entity.computeIfAbsent(typeRelationId, v -> new HashMap<>(16));
                
                DynamicObject duplicateDefaultToOrgObj = fromOrg2DynObjs.get(fromOrgId);
                
                if (duplicateDefaultToOrgObj != null) {
                    duplicateDefaultToOrgObj.set(FIELD_ISDEFAULTTOORG, Boolean.FALSE);
                }
                
                fromOrg2DynObjs.put(fromOrgId, orgRelationObj);
            }
        }
    }

    /**
     * Clears the stored default for any type and source pair where the batch now holds a different
     * default. Example: stored id 100 is default for type 1, source 5, and the batch keeps row id
     * 200 for that pair, so 100 is set false and saved; if the batch row is 100 itself, the ids
     * match and nothing changes.
     */
    private void cancelOtherDefaultToOrgInDb(BeginOperationTransactionArgs e,
                                             Map<Long, Map<Long, DynamicObject>> typeRelation2FromOrg2Entity) {
        List<DynamicObject> defaultToOrgObjsInDb = new ArrayList<>();
        
        for (Entry<Object, DynamicObject> id2DefaultToOrgObjEntry : id2ExistDefaultToOrgObj.entrySet()) {
            DynamicObject existDefaultToOrgObj = id2DefaultToOrgObjEntry.getValue();
            
            long typeRelationId = getId(existDefaultToOrgObj, "typerelation");
            
            Map<Long, DynamicObject> fromOrg2Entity = typeRelation2FromOrg2Entity.get(typeRelationId);
            
            // The batch set no default for this relation type, so the stored default stays.
            if (fromOrg2Entity == null || fromOrg2Entity.size() == 0) {
                continue;
            }
            
            long fromOrgId = getId(existDefaultToOrgObj, "fromorg");
            
            DynamicObject entity = fromOrg2Entity.get(fromOrgId);
            
            // A null entity means the batch set no default for this source org.
            if (entity == null) {
                continue;
            } // 其他单据的修改保留
            if (entity.getLong("id") != existDefaultToOrgObj.getLong("id")) {
                existDefaultToOrgObj.set(FIELD_ISDEFAULTTOORG, Boolean.FALSE);
                defaultToOrgObjsInDb.add(existDefaultToOrgObj);
            }
        }
        
        if (defaultToOrgObjsInDb.size() > 0) {
            // Saved within beginOperationTransaction, so these updates go through before the
            // submitted records are saved.
            SaveServiceHelper.save(defaultToOrgObjsInDb.toArray(new DynamicObject[defaultToOrgObjsInDb.size()]));
        }
    }
    
    /**
     * Same two steps as retainOneDefaultToOrg, keyed by target org and the default-from-org flag.
     */
    private void retainOneDefaultFromOrg(BeginOperationTransactionArgs e) {
        Map<Long, Map<Long, DynamicObject>> typeRelation2ToOrg2Entity = new HashMap<>(16);
        
        retainOneDefaultFromOrgInData(e, typeRelation2ToOrg2Entity);
        
        cancelOtherDefaultFromOrgInDb(e, typeRelation2ToOrg2Entity);
    }

    /**
     * Within the batch, the last default-from-org record per type and target org keeps the flag;
     * each earlier one for the same pair is set to false as the next is found.
     */
    private void retainOneDefaultFromOrgInData(BeginOperationTransactionArgs e,
                                               Map<Long, Map<Long, DynamicObject>> typeRelation2ToOrg2Entity) {
        DynamicObject[] dataEntities = e.getDataEntities();
        
        // 更新数据时提交的单据中，保留关系类型+归属目的组织+默认=true的最后一个值. 更新其他的默认=false
        for (DynamicObject orgRelationObj : dataEntities) {
            boolean isDefaultFromOrg = orgRelationObj.getBoolean(FIELD_ISDEFAULTFROMORG);

            if (isDefaultFromOrg) {
                long typeRelationId = getId(orgRelationObj, "typerelation");
                long toOrgId = getId(orgRelationObj, "toorg");
                
                Map<Long, DynamicObject> toOrg2Entity = typeRelation2ToOrg2Entity.computeIfAbsent(typeRelationId, v -> new HashMap<>(16));
                
                DynamicObject duplicateDefaultFromOrgObj = toOrg2Entity.get(toOrgId);
                
                if (duplicateDefaultFromOrgObj != null) {
                    duplicateDefaultFromOrgObj.set(FIELD_ISDEFAULTFROMORG, Boolean.FALSE);
                }
                
                toOrg2Entity.put(toOrgId, orgRelationObj);
            }
        }
    }

    /**
     * Clears a stored default-from-org flag when the batch's surviving default for the same type
     * and target org has a different id; pairs the batch did not set are left untouched.
     */
    private void cancelOtherDefaultFromOrgInDb(BeginOperationTransactionArgs e,
                                               Map<Long, Map<Long, DynamicObject>> typeRelation2ToOrg2Entity) {
        List<DynamicObject> defaultFromOrgObjsInDb = new ArrayList<>();
        
        for (Entry<Object, DynamicObject> id2DefaultFromOrgObjEntry : id2ExistDefaultFromOrgObj.entrySet()) {
            DynamicObject existDefaultFromOrgObj = id2DefaultFromOrgObjEntry.getValue();
            
            long typeRelationId = getId(existDefaultFromOrgObj, "typerelation");
            
            Map<Long, DynamicObject> toOrg2Entity = typeRelation2ToOrg2Entity.get(typeRelationId);
            
            if (toOrg2Entity == null || toOrg2Entity.size() == 0) {
                continue;
            }
            
            long toOrgId = getId(existDefaultFromOrgObj, "toorg");
            
            DynamicObject entity = toOrg2Entity.get(toOrgId);
            
            if (entity == null) { continue; } // 其他单据的修改保留
            
            if (entity.getLong("id") != existDefaultFromOrgObj.getLong("id")) {
                existDefaultFromOrgObj.set(FIELD_ISDEFAULTFROMORG, Boolean.FALSE);
                defaultFromOrgObjsInDb.add(existDefaultFromOrgObj);
            }
        }
        
        if (defaultFromOrgObjsInDb.size() > 0) {
            SaveServiceHelper.save(defaultFromOrgObjsInDb.toArray(new DynamicObject[defaultFromOrgObjsInDb.size()]));
        }
    }
    
    /**
     * Builds one duty relation per target org that has none in storage and none added earlier in
     * this batch, using the row's duty, then assigns ids and saves them in one call.
     */
    private void saveOrgDutyRelation(EndOperationTransactionArgs e){
       //没有职责字段或职责为空时不处理
       if(!isSaveOrgDutyRelation(e)){
          return;
       }
       //查询本次提交的目标组织中已设置职责的组织
       List<Long> lstOrgdutySetted =getOrgRepeatDutyDatas(e.getDataEntities());
       // Sized for the worst case of one duty relation per submitted row.
       List<DynamicObject> dutyDatas = new ArrayList<>(e.getDataEntities().length);
       for(DynamicObject obj:e.getDataEntities()){
           //目标组织已有职责关系，则不处理
           if(lstOrgdutySetted.contains(getId(obj,"toorg"))){
               continue;
           }
           //部门和职责没有值
           if(getId(obj,"toorg")<=0 || getId(obj,"orgduty")<=0){
               continue;
           }
           
           DynamicObject orgDuty = BusinessDataServiceHelper.newDynamicObject("bos_org_dutyrelation");
           orgDuty.set("org", obj.get("toorg"));
           orgDuty.set("orgduty",obj.get("orgduty"));
           OrgViewUtils.genCommonField(orgDuty,true);
           dutyDatas.add(orgDuty);
           // Recording the org here stops a second row with the same target from creating another
           // duty relation. Example: two rows both targeting org 9 with duties produce only one
           // record, from the first row.
           lstOrgdutySetted.add(getId(obj,"toorg"));
       }
       if(!dutyDatas.isEmpty()){
           ORM orm =  ORM.create();
           // One id is generated per new record, and ids are assigned in list order so each record
           // has its primary key before saveOperate.
           long[] ids = orm.genLongIds("bos_org_dutyrelation",dutyDatas.size());
           
           for(int i=0;i<dutyDatas.size();i++) {
              dutyDatas.get(i).set("id", ids[i]); 
           }
           OperationResult operationResult = SaveServiceHelper.saveOperate("bos_org_dutyrelation", dutyDatas.toArray(new DynamicObject[dutyDatas.size()]), OperateOption.create());
           // A failure or any error info is only logged; nothing here throws or reports it to the
           // caller.
           if(!operationResult.isSuccess() || !CollectionUtils.isEmpty(operationResult.getAllErrorInfo())){
             logger.info("OrgRelationSaveOperatePlugin#saveOrgDutyRelation fail Message is {},AllErrorInfo is {}",operationResult.getMessage(),operationResult.getAllErrorInfo());
           }       
            
       }
    }

    /**
     * Reads the property definition from the first entity only, treating the whole batch as one
     * type, then returns true as soon as any row has a duty.
     */
    private boolean isSaveOrgDutyRelation(EndOperationTransactionArgs e){
       DynamicObject orgRelationObj = e.getDataEntities()[0];
       DynamicProperty property = orgRelationObj.getDynamicObjectType().getProperty("orgduty");
       if(property==null){
           return false;
       }
       for(DynamicObject obj:e.getDataEntities()){
           if(obj.getDynamicObject("orgduty")!=null){
               return true;
           }
       }
       return false;
    }
    
    /**
     * Returns the org id of every stored duty relation for the batch's target orgs; an org with
     * several duty rows appears several times, which does not affect the contains check in the
     * caller.
     */
    private List<Long> getOrgRepeatDutyDatas(DynamicObject[] doc){
        //获取目标组织的ids
        List<Long> lstRepeatOrg = new ArrayList<>();
        Set<Long> orgIdSet = new HashSet<Long>();
        for(DynamicObject entry:doc){
            Long toOrgId = getId(entry,"toorg");
            if(toOrgId>0){
                orgIdSet.add(toOrgId);
            }
            
        }  
        // No valid target org means there is nothing to query, so an empty list is returned.
        if(orgIdSet.isEmpty()){
            return lstRepeatOrg;
        }
        QFilter orgFilter = new QFilter("org","in",orgIdSet);
        QFilter[] filters = {orgFilter};
        String selectFields = "org,orgduty";
        DynamicObjectCollection orgDutyCol = QueryServiceHelper.query("bos_org_dutyrelation", selectFields, filters);
        //获取重复
        orgDutyCol.forEach(p->{
            lstRepeatOrg.add(p.getLong("org"));
        });
        return lstRepeatOrg;
    }
    
    
    /**
     * Resolves a field to a long id: a referenced object gives its "id", a raw Long is returned as
     * it is, and a null or any other value gives 0. A Row is read with getLong directly, and any
     * other object gives 0. Example: a row whose "toorg" references org 9 returns 9; an empty
     * "toorg" returns 0.
     */
    private long getId(Object obj, String field) {
        if (obj instanceof DynamicObject) {
            if (((DynamicObject) obj).get(field) instanceof DynamicObject) {
                return ((DynamicObject) ((DynamicObject) obj).get(field)).getLong("id");
            } else if (((DynamicObject) obj).get(field) instanceof Long) { 
                return ((DynamicObject) obj).getLong(field);
            } else { 
                return 0; 
            }
        } else if (obj instanceof Row) {
            return ((Row) obj).getLong(field);
        } else {
            return 0;
        }
    }
}
