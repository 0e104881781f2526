/*
 * Pushes saved organizations to a remote department directory through IYzjOrgService, only when
 * the "doSyncToYunzhijiaOperation" option allows it and the config's sync mode is 3. sync picks
 * each entity's structure row whose view id is 1 and routes it by fyzjorgid: blank goes to add by
 * full name, present goes to update by remote id. add first matches existing remote departments by
 * full name, then creates the rest and writes back the returned ids. update compares parent, sort
 * number and name with the remote record, sends the differences, and re-adds rows the remote side
 * did not return. Every failure is reported through the context's validator handler.
 */
package kd.bos.org.opplugin.save;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgOpContext;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * @description 组织保存操作同步云之家校验器
 */
public class OrgSaveOpSyncYunzhijiaValidator extends AbstractOrgOpValidator {
	private static final Log logger = LogFactory.getLog(OrgSaveOpSyncYunzhijiaValidator.class);
	/**
	 * Set in validate only when sync mode is 3; the private methods read these fields, so validate
	 * must assign them before sync runs.
	 */
	private IYzjOrgService yzjOrgService;
	private IOrgOpValidatorHandler validatorHandler;

	public OrgSaveOpSyncYunzhijiaValidator(OrgOpContext orgOpContext) {
		super(orgOpContext);
	}

	@Override
	public void validate() {
		// The option defaults to "true", so a missing variable means sync runs; any value other
		// than a case-insensitive "true" skips it.
		String doSyncToYunzhijiaOperation = getOption().getVariableValue("doSyncToYunzhijiaOperation",
				Boolean.TRUE.toString());
		if (!Boolean.parseBoolean(doSyncToYunzhijiaOperation)) {
			logger.info("【组织保存操作】参数配置了不执行同步云之家。");
			return;
		}
		YzjConfig yzjConfig = orgOpContext.getConfigProvider().getYzjConfig();
		// Any other sync mode leaves this validator with no effect.
		if (3 == yzjConfig.getSyncMode()) {
			yzjOrgService = YzjServiceFactory.getOrgService(yzjConfig);
			validatorHandler = orgOpContext.getValidatorHandler();
			sync();
		}
	}

	/**
	 * 同步
	 */
	private void sync() {
		int count = dataEntities.length;
		// TreeMaps iterate in sorted full-name order, so a name sorts before any longer name that
		// starts with it, e.g. "Head" before "Head/Sales", and add sends them in that order.
		TreeMap<String, ExtendedDataEntity> fullNameEntityMap = new TreeMap<>();
		TreeMap<String, DynamicObject> fullNameStructureMap = new TreeMap<>();

		Map<String, ExtendedDataEntity> yzjOrgIdEntityMap = new HashMap<>(count);
		Map<String, DynamicObject> yzjOrgIdStructureMap = new HashMap<>(count);

		// The label lets the first structure row with view id 1 end the search for that entity;
		// later matching rows are ignored.
		orgLoop:
		for (ExtendedDataEntity dataEntity : dataEntities) {
			DynamicObject orgObj = dataEntity.getDataEntity();

			long orgId = orgObj.getLong("id");
			// Entities already flagged by earlier validators are not synced.
			if (orgOpContext.getErrorIds().contains(orgId)) {
				continue;
			}
			DynamicObjectCollection structureObjCol = orgObj.getDynamicObjectCollection("structure");
			for (DynamicObject structureObj : structureObjCol) {
				DynamicObject viewObj = structureObj.getDynamicObject("view");
				// Entities with no structure row whose view id is 1 are never sent.
				if (viewObj != null && 1 == viewObj.getLong("id")) {
					String yzjOrgId = orgObj.getString("fyzjorgid");
					// Duplicate keys overwrite: if two entities share a full name, or two share a
					// remote id, only the last one is kept and synced.
					if (StringUtils.isBlank(yzjOrgId)) {
						String fullName = structureObj.getString("fullname");
						fullNameEntityMap.put(fullName, dataEntity);
						fullNameStructureMap.put(fullName, structureObj);
					} else {
						yzjOrgIdEntityMap.put(yzjOrgId, dataEntity);
						yzjOrgIdStructureMap.put(yzjOrgId, structureObj);
					}
					continue orgLoop;
				}
			}
		}
		// add runs before update, and update may call add again for rows the remote side does not
		// return.
		add(fullNameEntityMap, fullNameStructureMap);
		update(yzjOrgIdEntityMap, yzjOrgIdStructureMap);
	}

	/**
	 * 同步新增组织到云之家
	 *
	 * @param fullNameEntityMap    完整名称单据映射
	 * @param fullNameStructureMap 完整名称组织映射
	 */
	private void add(TreeMap<String, ExtendedDataEntity> fullNameEntityMap,
					 TreeMap<String, DynamicObject> fullNameStructureMap) {
		logger.info("【组织保存操作】执行同步新增组织到云之家：" + fullNameEntityMap.keySet());
		if (fullNameEntityMap.isEmpty()) {
			return;
		}

		// fillExistsYzjOrgId removes matched names from fullNameEntityMap, so the map is checked
		// for emptiness again before creating anything.
		fillExistsYzjOrgId(fullNameEntityMap, fullNameStructureMap);
		if (fullNameEntityMap.isEmpty()) {
			return;
		}

		List<YzjOrgParam> fullNameOrgParamList = getSyncOrgParamList(fullNameEntityMap, true, fullNameStructureMap);
		yzjOrgService.add(fullNameOrgParamList);
		for (YzjOrgParam yzjOrgParam : fullNameOrgParamList) {
			// Results are matched back by full name; a param whose name no longer maps to an
			// entity is skipped.
			ExtendedDataEntity dataEntity = fullNameEntityMap.get(yzjOrgParam.getFullname());
			if (dataEntity == null) {
				continue;
			}
			if (yzjOrgParam.isSuccess()) {
				DynamicObject orgObj = dataEntity.getDataEntity();
				String oldYzjOrgId = orgObj.getString("fyzjorgid");
				orgObj.set("fyzjorgid", yzjOrgParam.getYzjOrgId());
				orgObj.set("fyzjimorted", "1");
				// Change data is recorded only for organizations loaded from the database, since a
				// new one has no earlier remote id to compare.
				if (orgObj.getDataEntityState().getFromDatabase()) {
					orgOpContext.getChangeDataProvider().putOrgChangeData(orgObj.getLong("id"), "fyzjorgid", oldYzjOrgId,
							yzjOrgParam.getYzjOrgId());
				}
			} else {
				addSyncError(dataEntity, yzjOrgParam);
			}
		}
		logger.info("【组织保存操作】执行同步新增组织到云之家");
	}

	/**
	 * 填充已存在的云之家组织 id
	 *
	 * @param fullNameEntityMap    完整名称单据映射
	 * @param fullNameStructureMap 完整名称组织映射
	 */
	private void fillExistsYzjOrgId(TreeMap<String, ExtendedDataEntity> fullNameEntityMap,
									TreeMap<String, DynamicObject> fullNameStructureMap) {
		// The remote lookup is by full name for the same entries that add would create.
		List<YzjOrgParam> fullNameOrgParamList = getSyncOrgParamList(fullNameEntityMap, true, fullNameStructureMap);
		List<Map<String, Object>> yzjOrgList = yzjOrgService.getByFullname(1, fullNameOrgParamList);
		// With no remote matches nothing is removed and every name goes on to be created.
		if (CollectionUtils.isEmpty(yzjOrgList)) {
			return;
		}

		// Links each remote department value back to the local full name; a repeated department
		// keeps the last full name.
		Map<String, String> departmentFullNameMap = new HashMap<>(fullNameOrgParamList.size());
		for (YzjOrgParam yzjOrgParam : fullNameOrgParamList) {
			departmentFullNameMap.put(yzjOrgParam.getDepartment(), yzjOrgParam.getFullname());
		}

		// Two-way maps between remote department and remote id; departments still in
		// departmentYzjOrgIdMap after the next loop are free to reuse.
		Map<String, String> departmentYzjOrgIdMap = new HashMap<>(yzjOrgList.size());
		Map<String, String> yzjOrgIdDepartmentMap = new HashMap<>(yzjOrgList.size());
		for (Map<String, Object> dataMap : yzjOrgList) {
			String department = String.valueOf(dataMap.get("department"));
			String yzjOrgId = String.valueOf(dataMap.get("id"));
			departmentYzjOrgIdMap.put(department, yzjOrgId);
			yzjOrgIdDepartmentMap.put(yzjOrgId, department);
		}

		// Finds local organizations that already hold one of the matched remote ids.
		QFilter yzjOrgIdFilter = new QFilter("fyzjorgid", "in", departmentYzjOrgIdMap.values());
		QFilter[] filters = {yzjOrgIdFilter};
		Map<Object, DynamicObject> existsOrgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org",
				"id,number,fyzjorgid", filters);
		if (!CollectionUtils.isEmpty(existsOrgObjMap)) {
			for (Map.Entry<Object, DynamicObject> orgEntry : existsOrgObjMap.entrySet()) {
				DynamicObject orgObj = orgEntry.getValue();
				String yzjOrgId = orgObj.getString("fyzjorgid");
				if (yzjOrgId == null) {
					continue;
				}
				String department = yzjOrgIdDepartmentMap.get(yzjOrgId);
				String fullName = departmentFullNameMap.get(department);
				if (fullName == null) {
					continue;
				}
				// A match means another local organization already uses that remote department, so
				// this entity is rejected with M00179 naming that organization's number and
				// dropped from both creation and reuse.
				ExtendedDataEntity dataEntity = fullNameEntityMap.remove(fullName);
				if (dataEntity == null) {
					continue;
				}
				validatorHandler.handle(dataEntity,
						OrgMessage.getMessage("M00179", new Object[]{orgObj.getString("number")}));
				departmentYzjOrgIdMap.remove(department);
			}
		}
		if (departmentYzjOrgIdMap.isEmpty()) {
			return;
		}

		// Each remaining remote department is held by no local organization: the entity adopts its
		// remote id and leaves the add map, so it is not created again; fyzjimorted and change
		// data are not set here.
		for (Map.Entry<String, String> entry : departmentYzjOrgIdMap.entrySet()) {
			String fullName = departmentFullNameMap.get(entry.getKey());
			if (fullName == null) {
				continue;
			}
			ExtendedDataEntity dataEntity = fullNameEntityMap.remove(fullName);
			if (dataEntity != null) {
				DynamicObject orgObj = dataEntity.getDataEntity();
				orgObj.set("fyzjorgid", entry.getValue());
			}
		}
	}

	/**
	 * 获取同步组织参数列表
	 *
	 * @param entityMap            单据映射
	 * @param isFullName           是否取完整名称
	 * @param fullNameStructureMap 完整名称组织映射
	 * @return 组织参数列表
	 */
	private List<YzjOrgParam> getSyncOrgParamList(Map<String, ExtendedDataEntity> entityMap, boolean isFullName,
												  TreeMap<String, DynamicObject> fullNameStructureMap) {
		// With isFullName the map key is the full name and a sort code is added only when the
		// config syncs sort numbers; otherwise only the entity's fyzjorgid is sent.
		List<YzjOrgParam> fullNameOrgParamList = new ArrayList<>(entityMap.size());
		for (Map.Entry<String, ExtendedDataEntity> entry : entityMap.entrySet()) {
			YzjOrgParam yzjOrgParam = new YzjOrgParam();
			if (isFullName) {
				String fullName = entry.getKey();
				yzjOrgParam.setFullname(fullName);
				DynamicObject structureObj = fullNameStructureMap.get(fullName);
				yzjOrgParam
						.setSortCode(yzjOrgService.getConfig().isSyncOrgSortNumberToYzj() ? structureObj.getString("sortnumber") : null);
			} else {
				yzjOrgParam.setYzjOrgId(entry.getValue().getDataEntity().getString("fyzjorgid"));
			}
			fullNameOrgParamList.add(yzjOrgParam);
		}
		return fullNameOrgParamList;
	}

	/**
	 * 同步更新组织到云之家
	 *
	 * @param yzjOrgIdEntityMap    云之家组织 id 单据映射
	 * @param yzjOrgIdStructureMap 云之家组织 id 组织映射
	 */
	private void update(Map<String, ExtendedDataEntity> yzjOrgIdEntityMap,
						Map<String, DynamicObject> yzjOrgIdStructureMap) {
		logger.info("【组织保存操作】执行同步更新组织到云之家：" + yzjOrgIdEntityMap.keySet());
		if (yzjOrgIdEntityMap.isEmpty()) {
			return;
		}

		// Id-only params fetch the current remote record of every organization that already has a
		// remote id.
		List<YzjOrgParam> orgParamList = getSyncOrgParamList(yzjOrgIdEntityMap, false, null);
		List<Map<String, Object>> yzjOrgList = yzjOrgService.get(0, orgParamList);
		List<YzjOrgParam> newParentParamList = new ArrayList<>(orgParamList.size());
		List<YzjOrgParam> newSortNumberParamList = new ArrayList<>(orgParamList.size());
		List<YzjOrgParam> newNameParamList = new ArrayList<>(orgParamList.size());
		for (Map<String, Object> yzjOrgMap : yzjOrgList) {
			String yzjOrgId = String.valueOf(yzjOrgMap.get("id"));
			String yzjParentId = String.valueOf(yzjOrgMap.get("parentId"));
			// Removing the found row marks it matched; rows left in yzjOrgIdStructureMap
			// afterwards were not returned by the remote side.
			DynamicObject structureObj = yzjOrgIdStructureMap.remove(yzjOrgId);
			if (structureObj != null) {
				String currentYzjParentId = structureObj.getString("yzjparentorgid");
				// A blank local parent id adopts the remote one without moving; a different local
				// parent produces a move request to the local parent.
				if (StringUtils.isBlank(currentYzjParentId)) {
					structureObj.set("yzjparentorgid", yzjParentId);
				} else if (!currentYzjParentId.equals(yzjParentId)) {
					YzjOrgParam yzjOrgParam = new YzjOrgParam();
					yzjOrgParam.setYzjOrgId(yzjOrgId);
					yzjOrgParam.setMoveToYzjOrgId(currentYzjParentId);
					newParentParamList.add(yzjOrgParam);
				}
				// A department without "weights" takes the local sort number; a row without a sort
				// number sends none.
				String yzjSortNumber = String.valueOf(yzjOrgMap.get("weights"));
				String currentSortNumber = structureObj.getString("sortnumber");
				// Both sides are compared as strings, e.g. local "10" against remote weight 10
				// gives "10" equals "10" and nothing is sent.
				if (currentSortNumber != null && !currentSortNumber.equals(yzjSortNumber)) {
					YzjOrgParam yzjOrgParam = new YzjOrgParam();
					yzjOrgParam.setYzjOrgId(yzjOrgId);
					yzjOrgParam.setSortCode(currentSortNumber);
					newSortNumberParamList.add(yzjOrgParam);
				}
			}
			// The name is compared even when the structure row was already matched; any difference
			// sends the local name.
			ExtendedDataEntity dataEntity = yzjOrgIdEntityMap.get(yzjOrgId);
			if (dataEntity == null) {
				continue;
			}
			String yzjOrgName = String.valueOf(yzjOrgMap.get("name"));
			DynamicObject orgObj = dataEntity.getDataEntity();
			String name = orgObj.getString("name");
			if (!yzjOrgName.equals(name)) {
				YzjOrgParam yzjOrgParam = new YzjOrgParam();
				yzjOrgParam.setYzjOrgId(yzjOrgId);
				yzjOrgParam.setName(name);
				newNameParamList.add(yzjOrgParam);
			}
		}

		// Moves, renames and weight updates are sent before the unmatched rows are re-added.
		updateYzjOrg(yzjOrgIdEntityMap, newParentParamList, newSortNumberParamList, newNameParamList);
		// 云之家端未查到的组织按完整名称新增到云之家
		if (!yzjOrgIdStructureMap.isEmpty()) {
			TreeMap<String, ExtendedDataEntity> fullNameEntityMap = new TreeMap<>();
			TreeMap<String, DynamicObject> fullNameStructureMap = new TreeMap<>();
			for (Map.Entry<String, DynamicObject> entry : yzjOrgIdStructureMap.entrySet()) {
				String yzjOrgId = entry.getKey();
				DynamicObject structureObj = entry.getValue();
				String fullName = structureObj.getString("fullname");
				// Unmatched rows are re-keyed by full name so add can look them up remotely and
				// create them.
				fullNameEntityMap.put(fullName, yzjOrgIdEntityMap.get(yzjOrgId));
				fullNameStructureMap.put(fullName, structureObj);
			}
			add(fullNameEntityMap, fullNameStructureMap);
		}
	}

	/**
	 * 添加同步错误
	 *
	 * @param yzjOrgIdEntityMap      云之家组织 id 单据映射
	 * @param newParentParamList     新的父级组织参数列表
	 * @param newSortNumberParamList 新的排序编码参数列表
	 * @param newNameParamList       新的名称参数列表
	 */
	private void updateYzjOrg(Map<String, ExtendedDataEntity> yzjOrgIdEntityMap,
							  List<YzjOrgParam> newParentParamList, List<YzjOrgParam> newSortNumberParamList,
							  List<YzjOrgParam> newNameParamList) {
		// 移动组织
		yzjOrgService.move(newParentParamList);
		// Failed results are mapped back to their entity by remote id.
		for (YzjOrgParam yzjOrgParam : newParentParamList) {
			if (!yzjOrgParam.isSuccess()) {
				addSyncError(yzjOrgIdEntityMap.get(yzjOrgParam.getYzjOrgId()), yzjOrgParam);
			}
		}

		// 更新组织名称
		yzjOrgService.updateNameById(newNameParamList);
		for (YzjOrgParam yzjOrgParam : newNameParamList) {
			if (!yzjOrgParam.isSuccess()) {
				addSyncError(yzjOrgIdEntityMap.get(yzjOrgParam.getYzjOrgId()), yzjOrgParam);
			}
		}
		// Sort-number changes are always collected in update but only sent when the config syncs
		// sort numbers.
		if (!yzjOrgService.getConfig().isSyncOrgSortNumberToYzj()) {
			return;
		}
		yzjOrgService.updateWeightById(newSortNumberParamList);
		for (YzjOrgParam yzjOrgParam : newSortNumberParamList) {
			if (!yzjOrgParam.isSuccess()) {
				addSyncError(yzjOrgIdEntityMap.get(yzjOrgParam.getYzjOrgId()), yzjOrgParam);
			}
		}
	}

	/**
	 * 添加同步错误
	 *
	 * @param dataEntity   扩展数据单据
	 * @param yzjOrgParam  同步云之家组织参数
	 */
	private void addSyncError(ExtendedDataEntity dataEntity, YzjOrgParam yzjOrgParam) {
		// Every failure of creating, moving, renaming or reweighting uses message M00123 with the
		// service's own message text.
		validatorHandler.handle(dataEntity, OrgMessage.getMessage("M00123", new Object[]{yzjOrgParam.getMsg()}));
	}

}
