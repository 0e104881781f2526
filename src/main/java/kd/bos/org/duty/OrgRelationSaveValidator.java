/*
 * Checks a batch of organization relation records before they are saved. Each (relation type, from
 * org, to org) combination must be unique within the batch and against stored records, and each
 * side's org must hold the function its relation type names. validate runs beforeValidate first,
 * which queries stored relations and the orgs holding each function into the instance maps; the
 * uniqueness check and then the function check read those maps, so this order is required. Rows
 * with any zero id are skipped throughout. When the "source" option is "addnew", clashes with
 * stored records are thrown as one exception; otherwise they become per-entity errors.
 */
package kd.bos.org.duty;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;
import java.util.StringJoiner;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.entity.validate.AbstractValidator;
import kd.bos.exception.KDBizException;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.util.CollectionUtils;

public class OrgRelationSaveValidator extends AbstractValidator {

	protected static final String ENTITY_ORG_ORGRELATION = "bos_org_orgrelation";

	protected static final String FIELD_ISDEFAULTTOORG = "isdefaulttoorg";
	protected static final String FIELD_ISDEFAULTFROMORG = "isdefaultfromorg";

	/**
	 * Option variable whose value "addnew" makes the stored-data duplicate check throw one
	 * combined exception instead of adding errors to each entity.
	 */
	protected static final String PARAM_SOURCE = "source";

	// bos_org_orgrelation 唯一性组合索引值 与其relationObj主键的map,用于判定组合索引是否重复
	// key:bos_org_orgrelation (typeRelation,fromOrg,toOrg)_value id
	private Map<String, Long> typeRelationFromOrgToOrg2RelationIdMap = new HashMap<>();

	// 数据库中bos_org_orgrelation主键id值
	private Set<Long> relationPksInDB = new HashSet<>();

	// 用于判定组合索引是否重复,而且找到存有主键的ExtendedDataEntity
	// key:bos_org_orgrelation typerelation_id
	// value:(key:bos_org_orgrelation fromorg_id; value:(key:bos_org_orgrelation toorg_);value:ExtendedDataEntity)
	//补充：经过初筛后的typeRelationFromOrgToOrgExtDataEntityMap中都不存在null
	private Map<Long, Map<Long, Map<Long, ExtendedDataEntity>>> typeRelationFromOrgToOrgExtDataEntityMap = new HashMap<>(
			16);

	// 是否存在列表，类型-》[担任类型为类型的组织]
	private Map<String, List<Long>> fromType2HasDutyOrgIds = new HashMap<>();
	/**
	 * To-side counterpart of the from-side map: function number to the to-org ids that
	 * filterOrgDuty kept. validateOrgDuty reads it through isOrgHasDuty.
	 */
	private Map<String, List<Long>> toType2HasDutyOrgIds = new HashMap<>();

	// 职能编码-》职能对象
	private Map<String, DynamicObject> number2FunctionObj = new HashMap<>();

	@Override
	public void validate() {
		// 参数初始化
		beforeValidate();
		// 执行唯一性校验
		validateUnique();
		// Runs after the uniqueness checks, so an entity can collect both duplicate and
		// missing-function errors.
		validateOrgDuty();
	}

	/**
	 * The batch check must come first: it fills typeRelationFromOrgToOrgExtDataEntityMap, and
	 * validateUniqueWithDB returns early when that map is empty.
	 */
	private void validateUnique() {
		// 与提交数据中其他数据校验唯一性
		validateUniqueWithCurr();
		// 与数据中已存在数据校验唯一性
		validateUniqueWithDB();
	}

	/**
	 * Collects ids and function numbers from every non-blank entity and runs the queries that fill
	 * the instance maps used by the later checks.
	 */
	private void beforeValidate() {
		// 类型 -》 职能字段ID集合
		Map<String, Set<Long>> fromType2DutyOrgIds = new HashMap<>(8);
		Map<String, Set<Long>> toType2DutyOrgIds = new HashMap<>(8);

		// typeRelationId,fromOrgIds,toOrgIds
		Set<Long> typeRelationIds = new HashSet<>(16);
		Set<Long> fromOrgIds = new HashSet<>(16);
		Set<Long> toOrgIds = new HashSet<>(16);

		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject orgRelationObj = extendedDataEntity.getDataEntity();
			long typeRelationId = getId(orgRelationObj, "typerelation");
			long fromOrgId = getId(orgRelationObj, "fromorg");
			long toOrgId = getId(orgRelationObj, "toorg");
			// 跳过单据头空行
			if (isEmpty(typeRelationId, fromOrgId, toOrgId)) {
				continue;
			}
			typeRelationIds.add(typeRelationId);
			fromOrgIds.add(fromOrgId);
			toOrgIds.add(toOrgId);

			// 获取出发组织职能和目标组织职能
			DynamicObject typeRelationObj = orgRelationObj.getDynamicObject("typerelation");
			// Grouping org ids by function number lets queryDutyOrgIds call filterOrgDuty once per
			// function instead of once per org.
			putMap(fromType2DutyOrgIds, typeRelationObj.getString("fromtype"), fromOrgId);
			putMap(toType2DutyOrgIds, typeRelationObj.getString("totype"), toOrgId);

		}

		// 组织关系类型 + 委托方组合值 + 受托方组合值 处理
		queryByTypeRelationFromOrgToOrg(typeRelationIds, fromOrgIds, toOrgIds);

		// 处理委托方和受托方的职能
		queryDutyOrgIds(fromType2DutyOrgIds,toType2DutyOrgIds);

	}

	/**
	 * Adds orgId to the set for key, creating the set on first use; a duplicate orgId is absorbed
	 * by the set.
	 */
	private void putMap(Map<String, Set<Long>> type2DutyOrgIds, String key,long orgId) {
		Set<Long> dutyOrgIds = type2DutyOrgIds.computeIfAbsent(key, v->{return new HashSet<>();});
		dutyOrgIds.add(orgId);
	}

	/**
	 * The three IN filters are independent, so the query can return combinations not in the batch.
	 * For example, batch (T1,A,B) and (T1,C,D) also matches stored (T1,A,D). This is harmless
	 * because later lookups use the exact joined key.
	 */
	private void queryByTypeRelationFromOrgToOrg(Set<Long> typeRelationIds, Set<Long> fromOrgIds, Set<Long> toOrgIds) {
        QFilter[] qFilters = {
							new QFilter("fromorg", QCP.in, fromOrgIds),
							new QFilter("toorg", QCP.in, toOrgIds),
					  		new QFilter("typerelation", QCP.in, typeRelationIds)};
		ORM orm = ORM.create();
		// 需要查询最小化字段,组合索引三个字段+主键
		try (DataSet dataSet = orm.queryDataSet("kd.bos.org.duty.OrgDeptDutySaveOperatePlugin", ENTITY_ORG_ORGRELATION,
				"id,typerelation,fromorg,toorg",
				qFilters)) {
			// Each stored row records its pk and maps its key "typerelation_fromorg_toorg" to that
			// pk, e.g. "5_7_9" -> 100.
			dataSet.forEach(row -> {
				relationPksInDB.add(row.getLong("id"));
				typeRelationFromOrgToOrg2RelationIdMap.put(
						getCombinationFieldId(row, "typerelation", "fromorg",
								"toorg"),
						row.getLong("id"));
			});
		}
	}

	/**
	 * For each function number, keeps the org ids that filterOrgDuty returns; an org missing from
	 * that list fails validateOrgDuty. Also loads function names for error messages.
	 */
	private void queryDutyOrgIds(Map<String, Set<Long>> fromType2OrgIds, Map<String, Set<Long>> toType2OrgIds) {
		// 数据库中存在的职能编码
		Set<String> functionNumbers = new HashSet<>(16);
		
		for(Entry<String, Set<Long>> fromType2OrgIdsEntry:fromType2OrgIds.entrySet()) {
			String fromType = fromType2OrgIdsEntry.getKey();
			List<Long> dutyFromOrgIds = OrgUnitServiceHelper.filterOrgDuty(new ArrayList<>(fromType2OrgIdsEntry.getValue()),fromType);
			fromType2HasDutyOrgIds.put(fromType2OrgIdsEntry.getKey(), dutyFromOrgIds);
			functionNumbers.add(fromType);
		}
		
		for(Entry<String, Set<Long>> toType2OrgIdsEntry:toType2OrgIds.entrySet()) {
			String toType = toType2OrgIdsEntry.getKey();
			List<Long> dutyToOrgIds = OrgUnitServiceHelper.filterOrgDuty(new ArrayList<>(toType2OrgIdsEntry.getValue()),toType);
			toType2HasDutyOrgIds.put(toType2OrgIdsEntry.getKey(), dutyToOrgIds);
			functionNumbers.add(toType);
		}
		
		// One query covers every function number from both sides. The names are used only to fill
		// the missing-function message.
		DynamicObjectCollection bizObjDoc = QueryServiceHelper.query("bos_org_biz", "fnumber,fname", new QFilter[] {
				new QFilter("fnumber",QCP.in,functionNumbers)
		});
		
		for(DynamicObject bizObj:bizObjDoc) {
			number2FunctionObj.put(bizObj.getString("fnumber"), bizObj);
		}
		
	}
	

	/**
	 * Compares new combinations with stored ones. The guard relies on validateUniqueWithCurr
	 * having filled the map.
	 */
	private void validateUniqueWithDB() {
		if (typeRelationFromOrgToOrgExtDataEntityMap == null || typeRelationFromOrgToOrgExtDataEntityMap.size() <= 0) {
			return;
		}
		// 来源为 addnew 时，重复数据汇总后直接抛出异常
		if ("addnew".equals(getOption().getVariableValue(PARAM_SOURCE, ""))) {
			validateUniqueWithDBWhenNewBatch();
		}
		// 其他来源逐条校验
		else {
			for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
				DynamicObject orgDeptDutyObj = extendedDataEntity.getDataEntity();
				// 如果是数据重复
				if (existInDdWithId(orgDeptDutyObj)) {
					// 数据重复,且不是同一数据的情况
					if (!typeRelationFromOrgToOrg2RelationIdMap
							.get(getCombinationFieldId(orgDeptDutyObj,
									"typerelation", "fromorg",
									"toorg"))
							.toString().equals(orgDeptDutyObj.getPkValue().toString())) {
						String message = buildDuplicateErrorMsg(orgDeptDutyObj);
						addErrorMessage(extendedDataEntity, message);
					}
				}
			}
		}
	}

	/**
	 * 当前数据与数据库中已存在数据校验唯一性，存在重复时汇总所有重复信息并抛出异常
	 */
	protected void validateUniqueWithDBWhenNewBatch() {
		// Messages are joined with the platform line separator so every clash appears in the one
		// exception.
		StringJoiner sj = new StringJoiner(System.getProperty("line.separator"));
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject orgDeptDutyObj = extendedDataEntity.getDataEntity();
			if (existInDdWithId(orgDeptDutyObj)) {
				sj.add(buildDuplicateErrorMsg(orgDeptDutyObj));
			}
		}
		// Throwing here stops the whole batch, unlike addErrorMessage, which flags single
		// entities.
		if (sj.length() > 0) {
			throw new KDBizException(sj.toString());
		}

	}

	/**
	 * Checks only whether the combination key exists among stored rows; the record's own pk is not
	 * compared here.
	 */
	protected Boolean existInDdWithId(DynamicObject orgRelationObj) {
		String combinationFieldId = getCombinationFieldId(orgRelationObj,
				"typerelation", "fromorg",
				"toorg");
		return typeRelationFromOrgToOrg2RelationIdMap.containsKey(combinationFieldId);
	}

	/**
	 * 当前数据互相校验，相同relationType,fromOrg,toOrg组合数据不可重复
	 */
	private void validateUniqueWithCurr() {
		// Stores the first entity seen for each (type, from, to) triple in a nested map. Any later
		// entity with the same triple gets a duplicate error.
		for (ExtendedDataEntity extendedDataEntity : getDataEntities()) {
			DynamicObject orgRelationObj = extendedDataEntity.getDataEntity();
			long relationId = orgRelationObj.getLong("id");
			// 如果数据存在在数据库中则直接跳过校验
			if (relationPksInDB.contains(relationId)) {
				continue;
			}
			long typeRelationId = getId(orgRelationObj, "typerelation");
			long fromOrgId = getId(orgRelationObj, "fromorg");
			long toOrgId = getId(orgRelationObj, "toorg");
			// 跳过单据头空行
			if (isEmpty(typeRelationId, fromOrgId, toOrgId)) {
				continue;
			}

			Map<Long, Map<Long, ExtendedDataEntity>> fromOrgToOrgExtDataEntityMap = typeRelationFromOrgToOrgExtDataEntityMap
					.computeIfAbsent(typeRelationId, k -> new HashMap<>(16));
			Map<Long, ExtendedDataEntity> toOrgExtDataEntityMap = fromOrgToOrgExtDataEntityMap
					.computeIfAbsent(fromOrgId, k -> new HashMap<>(16));
			ExtendedDataEntity existExtendedDataEntity = toOrgExtDataEntityMap.get(toOrgId);
			// 如果数据存在重复,且是以前加入的数据为准则
			if (existExtendedDataEntity != null) {
				addErrorMessage(extendedDataEntity, buildDuplicateErrorMsg(orgRelationObj));
			}
			// 如果数据不存在则放入typeRelationFromOrgToOrgExtDataEntityMap，扫描下一组数据
			else {
				toOrgExtDataEntityMap.put(toOrgId, extendedDataEntity);
				fromOrgToOrgExtDataEntityMap.put(fromOrgId, toOrgExtDataEntityMap);
				typeRelationFromOrgToOrgExtDataEntityMap.put(typeRelationId, fromOrgToOrgExtDataEntityMap);
			}
		}
	}

	/**
	 * For each non-blank entity, checks the from org against the relation type's "fromtype"
	 * function and the to org against its "totype" function, adding one error per failing side.
	 */
	private void validateOrgDuty() {
		for(ExtendedDataEntity extendedDataEntity:getDataEntities()) {
			DynamicObject orgRelationObj = extendedDataEntity.getDataEntity();
			
			long typeRelationId = getId(orgRelationObj, "typerelation");
			long fromOrgId = getId(orgRelationObj, "fromorg");
			long toOrgId = getId(orgRelationObj, "toorg");
			// 跳过单据头空行
			if (isEmpty(typeRelationId, fromOrgId, toOrgId)) {
				continue;
			}
			
			if(!isOrgHasDuty(fromType2HasDutyOrgIds,orgRelationObj,"fromtype",fromOrgId)) {
				addErrorMessage(extendedDataEntity, buildOrgNoFunctionErrorMsg("fromorg",orgRelationObj));
			}
			if(!isOrgHasDuty(toType2HasDutyOrgIds,orgRelationObj,"totype",toOrgId)) {
				addErrorMessage(extendedDataEntity, buildOrgNoFunctionErrorMsg("toorg",orgRelationObj));
			}
		}
		
	}

	/**
	 * Reads the function number from the relation type and looks up the org list built in
	 * queryDutyOrgIds. A function with no list, or an empty one, fails every org.
	 */
	private boolean isOrgHasDuty(Map<String, List<Long>> type2HasDutyOrgIds, DynamicObject orgRelationObj, String typeField,long orgId) {
		DynamicObject typeRelationObj = orgRelationObj.getDynamicObject("typerelation");
		String type = typeRelationObj.getString(typeField);
		List<Long> dutyOrgIds = type2HasDutyOrgIds.get(type);
		if(CollectionUtils.isEmpty(dutyOrgIds)) {
			return false;
		}
		return dutyOrgIds.contains(orgId);
	}

	/**
	 * Builds the message for "fromorg" or "totype"-side "toorg" only; any other type value returns
	 * an empty string. The org number becomes empty when the org reference is unset.
	 */
	private String buildOrgNoFunctionErrorMsg(String type, DynamicObject orgRelationObj) {
		DynamicObject org = orgRelationObj.getDynamicObject(type);
		String orgNumber = (org!=null)?org.getString("number"):"";
		DynamicObject typeRelationObj = orgRelationObj.getDynamicObject("typerelation");
		
		if("fromorg".equals(type)) {
			String functionName = getFunctionNameByType(typeRelationObj,"fromtype");
			return String.format(ResManager.loadKDString("委托组织“%1$s”没有“%2$s”职能。", "OrgRelationSaveValidator_2", "bos-org-formplugin", new Object[0]), orgNumber,functionName);
		}else if("toorg".equals(type)) {
			String functionName = getFunctionNameByType(typeRelationObj,"totype");
			return String.format(ResManager.loadKDString("受托组织“%1$s”没有“%2$s”职能。", "OrgRelationSaveValidator_3", "bos-org-formplugin", new Object[0]), orgNumber,functionName);
		}
		
		return "";
	}

	/**
	 * Resolves a function number to its name from the "bos_org_biz" rows loaded earlier. An unset
	 * relation type or an unknown number yields an empty name.
	 */
	private String getFunctionNameByType(DynamicObject typeRelationObj,String type) {
		String functionNumber = (typeRelationObj!=null)?typeRelationObj.getString(type):"";
		DynamicObject functionObj = number2FunctionObj.get(functionNumber);
		return (functionObj!=null)?functionObj.getString("fname"):"";
	}
	
	/**
	 * A relation type id equal to the fixed constant selects a message with only the two org
	 * numbers. Every other type also names the relation type.
	 */
	private String buildDuplicateErrorMsg(DynamicObject orgRelationObj) {
		Long id = getId(orgRelationObj, "typerelation");
		String fromOrgNumber = (orgRelationObj.getDynamicObject("fromorg") != null)?orgRelationObj.getDynamicObject("fromorg").getString("number"):"";
		String toOrgNumber = (orgRelationObj.getDynamicObject("toorg") != null)?orgRelationObj.getDynamicObject("toorg").getString("number"):"";
		if (id.compareTo(585511977942548480L) == 0) {
			return String.format(ResManager.loadKDString("业务单元“%1$s”和部门“%2$s”的组合值已存在。", "OrgRelationSaveValidator_1", "bos-org-formplugin", new Object[0]), fromOrgNumber,toOrgNumber);
		}else {
			String typeRelationName = (orgRelationObj.getDynamicObject("typerelation") != null)?orgRelationObj.getDynamicObject("typerelation").getLocaleString("name").getLocaleValue():"";
			return String.format(ResManager.loadKDString("在协作关系类型“%1$s”中，委托组织“%2$s”和受托组织“%3$s”的组合值已存在。", "OrgRelationSaveValidator_0", "bos-org-formplugin", new Object[0]), typeRelationName,fromOrgNumber,toOrgNumber);
		}
	}

	/**
	 * Joins the id of each field with "_", e.g. ids 5, 7, 9 give "5_7_9". Rows and DynamicObjects
	 * go through the same getId, so keys from stored rows and batch entities match.
	 */
	private String getCombinationFieldId(Object orgRelationObj, String... fields) {
		StringJoiner sj = new StringJoiner("_");
		for (String field : fields) {
			sj.add(getId(orgRelationObj, field) + "");
		}
		return sj.toString();
	}

	/**
	 * For a DynamicObject, a reference field gives its "id", a Long field gives its value, and
	 * anything else, including null, gives 0. A Row reads the field as a long.
	 */
	private Long getId(Object obj, String field) {
		if (obj instanceof DynamicObject) {
			if (((DynamicObject) obj).get(field) instanceof DynamicObject) {
				return ((DynamicObject) ((DynamicObject) obj).get(field)).getLong("id");
			} else if (((DynamicObject) obj).get(field) instanceof Long) {
				return ((DynamicObject) obj).getLong(field);
			} else {
				return 0L;
			}
		} else if (obj instanceof Row) {
			return ((Row) obj).getLong(field);
		} else {
			return 0L;
		}
	}

	/**
	 * Returns true as soon as any id is 0; with no ids it returns false.
	 */
	private boolean isEmpty(long... ids) {
		for (long id : ids) {
			if (id == 0) {
				return true;
			}
		}
		return false;
	}

}
