/*
 * Applies a task's pending Yunzhijia organization sync reports to the ERP organization tree. sync
 * finds the pending report ids and passes them to syncByReportId. That method first handles a
 * batch that only adds the root org. Otherwise it sorts every report entry into add, unfreeze,
 * freeze or update work, skipping operations the YzjConfig says to ignore, then runs add,
 * unFreeze, update and freeze in one transaction and saves the reports. Each step gives its
 * OrgParams to feedbackOperationResult, which puts the reports of failed params back to status 0.
 * The yzjConfig field is loaded in syncByReportId and read by the later steps.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.algo.DataSet;
import kd.bos.algo.Row;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.coderule.api.ICodeRuleService;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.TypesContainer;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;
import kd.bos.org.utils.OrgUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncInnerObject;
import kd.bos.org.yunzhijia.model.SyncOutterObject;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.service.ServiceFactory;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.permission.PermissionServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 组织同步操作
 * 
 */
public class OrgSyncOperation {

	// 日志
	private static final Log log = LogFactory.getLog(OrgSyncOperation.class);

	// 当前任务标识
	private final long taskId;

	// 当前用户标识
	private final long userId;

	// 执行时间
	private final Date exeTime;
	
	/**
	 * Assigned only in syncByReportId; isAddRootOrg, add and update read it, so they work only
	 * after that assignment.
	 */
	private YzjConfig yzjConfig;

	/**
	 * Takes one timestamp for the whole run, so every report changed by this instance gets the
	 * same modifytime.
	 */
	public OrgSyncOperation(SyncContextParam contextParam) {
		// 任务标识
		taskId = contextParam.getTaskId();
		// 当前用户标识
		userId = RequestContext.get().getCurrUserId();
		// 执行时间
		exeTime = new Date();
	}
	
	/**
	 * Status is compared as the string "0", which marks a report as pending;
	 * feedbackOperationResult sets failed reports back to 0, so a later run picks them up again.
	 */
	public boolean sync(){
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "org");
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
		QFilter[] filters = new QFilter[] {taskFilter, typeFilter, statusFilter};
		DynamicObjectCollection reportCol = QueryServiceHelper.query("bos_yzj_syncreport", "id", filters);
		if (Utils.isListEmpty(reportCol)) {
			log.debug("无同步数据");
			return true;
		}
		List<Long> reportIds = new ArrayList<>(reportCol.size());
		for (DynamicObject report : reportCol) {
			reportIds.add(report.getLong("id"));
		}
		return syncByReportId(reportIds);
	}

	/**
	 * 同步组织
	 * 
	 * @param reportIds
	 *            日志标识集
	 * @return 同步
	 */
	public boolean syncByReportId(List<Long> reportIds) {
		// An empty id list returns true at once, with no progress message and no config load.
		if (Utils.isListEmpty(reportIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在更新组织信息到当前系统，请稍等。",
			    "OrgSyncOperation_0",
			    "bos-org-formplugin",
			    new Object[0]));
		// getReport applies the task, data type and pending-status filters again, so ids that
		// belong to another task or were already handled are dropped here.
		DynamicObject[] reportArr = getReport(reportIds);
		if (reportArr == null || reportArr.length == 0) {
			log.debug("无同步数据");
			return true;
		}

		// 获取云之家配置信息
		yzjConfig = YzjConfigServiceHelper.getConfig();

		// The root-org check runs in its own transaction. When it handles the batch the method
		// returns, so none of the add, freeze or update work below runs. A failure rolls back and
		// is rethrown with the cause message.
		try (TXHandle h = TX.required()) {
			try {
				/**
				 * 同步根组织
				 */
				if (isAddRootOrg(reportArr)) {
					return true;
				}
			} catch (Exception e) {
				h.markRollback();
				log.info("同步根组织时发生异常：" + e.getMessage(), e);
				throw new KDBizException(String.format(ResManager.loadKDString("同步根组织时发生异常：%1$s",
						"OrgSyncOperation_1", "bos-org-formplugin", new Object[0]), e.getMessage()));
			}
		}

		int count = reportArr.length;

		/**
		 * 云之家标识与组织标识对应Map
		 */
		Map<String, Long> idMap = new HashMap<>(count);
		/**
		 * 新增的组织
		 */
		SyncOutterObject addList = new SyncOutterObject();
		/**
		 * 待解冻的组织
		 */
		SyncInnerObject unFreezeList = new SyncInnerObject();
		/**
		 * 待冻结的组织
		 */
		SyncInnerObject freezeList = new SyncInnerObject();
		/**
		 * 待更新的名称、长编码、父组织等相关信息
		 */
		Map<String, OrgParam> updateOrgParamMap = new HashMap<>(count);
		/**
		 * 不用移动的组织标识
		 */
		List<Long> unMoveList = new ArrayList<>(count);
		/**
		 * 云之家标识与日志对应Map
		 */
		Map<String, DynamicObject> reportMap = new HashMap<>(count);
		/**
		 * ERP组织标识集
		 */
		List<Long> orgIds = new ArrayList<>(reportArr.length);
		/**
		 * 忽略同步组织的操作类型
		 */
		List<String> orgIgnoreOperations = yzjConfig.getOrgIgnoreOperations();
		// Each report starts at status 1. An ignored operation sets it to 4 with a note, and
		// feedbackOperationResult later sets failed ones to 0; status 1 is not set again, so a
		// later entry does not undo an earlier 4.
		for (DynamicObject report : reportArr) {
			/**
			 * 将日志的通过状态改为成功，如果后续操作有失败的项由操作返回
			 */
			report.set("status", 1);

			String yzjDataId = report.getString("yzjdataid");
			reportMap.put(yzjDataId, report);

			// Stays 0 when the report has no erpdataid, and that 0 is the id given to the
			// unfreeze, freeze, move and edit work for the report.
			long erpDataId = 0L;
			if (StringUtils.isNotBlank(report.get("erpdataid"))) {
				erpDataId = report.getLong("erpdataid");
				idMap.put(yzjDataId, erpDataId);

				orgIds.add(erpDataId);
			}

			DynamicObjectCollection entryentityCol = report.getDynamicObjectCollection("entryentity");
			for (DynamicObject entryObj : entryentityCol) {
				String operation = entryObj.getString("operation");

				// Every operation other than add, unfreeze, freeze and move falls to default and
				// is handled as an edit.
				switch (operation) {
					case "add":
						/**
						 * 新增
						 */
						if (orgIgnoreOperations.contains("add")) {
							report.set("status", 4);
							entryObj.set("description", OrgMessage.getMessage("M00056"));
							// continue here skips only this entry and goes on to the report's next
							// entry, not to the next report.
							continue;
						}

						addList.getOutterList().add(yzjDataId);
						addList.getOutterMap().put(yzjDataId, report);
						break;
					case "unfreeze":
						/**
						 * 解冻
						 */
						if (orgIgnoreOperations.contains("unfreeze")) {
							report.set("status", 4);
							entryObj.set("description", OrgMessage.getMessage("M00059"));
							continue;
						}

						unFreezeList.getInnerList().add(erpDataId);
						unFreezeList.getInnerMap().put(erpDataId, report);
						break;
					case "freeze":
						/**
						 * 冻结
						 */
						if (orgIgnoreOperations.contains("freeze")) {
							report.set("status", 4);
							entryObj.set("description", OrgMessage.getMessage("M00058"));
							continue;
						}

						freezeList.getInnerList().add(erpDataId);
						freezeList.getInnerMap().put(erpDataId, report);
						break;
					case "move":
						/**
						 * 移动
						 */
						if (orgIgnoreOperations.contains("move")) {
							report.set("status", 4);
							entryObj.set("description", OrgMessage.getMessage("M00060"));

							// Recording the id makes update skip the parent lookup for this org
							// and pass -1 as its parent. An edit entry on the same report still
							// queues the name update.
							unMoveList.add(erpDataId);
							continue;
						}

						// Move and edit share one OrgParam per Yunzhijia id, so a report with both
						// entries leads to a single update call.
						putUpdateOrgParamMap(updateOrgParamMap, erpDataId, yzjDataId);
						break;
					default:
						/**
						 * 修改
						 */
						if (orgIgnoreOperations.contains("edit")) {
							report.set("status", 4);
							entryObj.set("description", OrgMessage.getMessage("M00057"));
							continue;
						}

						putUpdateOrgParamMap(updateOrgParamMap, erpDataId, yzjDataId);
						break;
				}
			}

			report.set("modifier", userId);
			report.set("modifytime", exeTime);
		}

		// The order matters: add writes the new ERP ids into idMap, so update can resolve parents
		// created in this same batch. An exception anywhere rolls back every step, including the
		// report save, which comes last so the statuses set by feedbackOperationResult are stored.
		try (TXHandle h = TX.required()) {
			try {
				add(addList, idMap, reportMap);
				unFreeze(unFreezeList);
				update(updateOrgParamMap, idMap, unMoveList, reportMap);
				freeze(freezeList);
				SaveServiceHelper.save(reportArr);
				// Clears the org, admin-org and structure caches after the save so later reads,
				// including the bos_org cache lookup in getParentIdByYzjParentOrg, see the new
				// tree.
				CacheManager.removeCache("bos_org");
				CacheManager.removeCache("bos_adminorg");
				CacheManager.removeCache("bos_org_structure");

				// 保存组织信息至同步备份表
				OrgSyncBackup.saveErpDataById(taskId, "after", orgIds);

				// 将所有人员组织索引失效，以重新生成人员组织索引
				PermissionServiceHelper.clearAllCache();
			} catch (Exception e) {
				log.info("同步云之家人员信息到苍穹发生异常：" + e.getMessage(), e);
				h.markRollback();
				throw new KDBizException(BaseMessage.getMessage("M00061", new Object[] { e.getMessage() }));
			}
		}
		return true;
	}

	/**
	 * 判断日志中是否有新增根组织
	 * 
	 * @param reportArr
	 *            日志
	 * @return true-有新增根组织，false-没有新增根组织
	 */
	private boolean isAddRootOrg(DynamicObject[] reportArr) {
		// Treated as a root-org batch only when there is exactly one report and its first entry is
		// an add of property rootOrg.
		if (reportArr.length != 1) {
			return false;
		}

		DynamicObject reportObj = reportArr[0];
		DynamicObjectCollection proCol = reportObj.getDynamicObjectCollection("entryentity");
		if (Utils.isListEmpty(proCol)) {
			return false;
		}

		DynamicObject proEntity = proCol.get(0);
		if ("add".equals(proEntity.getString("operation")) && "rootOrg".equals(proEntity.getString("property"))) {
			
			// Whether the add is ignored (status 4) or performed (status 1), the report is saved
			// and true is returned, so the caller stops either way.
			if (yzjConfig.getOrgIgnoreOperations().contains("add")) {
				reportObj.set("status", 4);
				proEntity.set("description", OrgMessage.getMessage("M00056"));
			}
			else {
				OrgParam orgParam = new OrgParam();
				orgParam.setName(reportObj.getString("syncobject"));
				orgParam.setYzjOrgId(reportObj.getString("yzjdataid"));

				OrgUnitServiceHelper.addRoot(orgParam);
				
				reportObj.set("status", 1);
				reportObj.set("modifier", userId);
				reportObj.set("modifytime", exeTime);
			}

			SaveServiceHelper.save(reportArr);
			return true;
		}

		return false;
	}

	/**
	 * 同步新增的组织
	 * 
	 * @param addObj
	 *            新增对象
	 * @param idMap
	 *            组织标识关系Map
	 * @param reportMap
	 *            云之家标识与日志对应Map
	 * @return true-成功，false-失败
	 */
	private boolean add(SyncOutterObject addObj, Map<String, Long> idMap, Map<String, DynamicObject> reportMap) {
		// Creates one ERP org for each Yunzhijia structure row found for the queued ids, with
		// pre-generated ids and code-rule numbers.
		List<String> yzjDataIds = addObj.getOutterList();
		if (Utils.isListEmpty(yzjDataIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("新增云之家组织到当前系统中，请稍候。",
			    "OrgSyncOperation_2",
			    "bos-org-formplugin",
			    new Object[0]));
		// The TreeMap is keyed by level, so the loop below goes from the top level down. For
		// example, A at level 1 gets id 101 into idMap before B at level 2, whose parent is A,
		// looks up 101.
		TreeMap<Integer, Map<String, DynamicObject>> orgLevelMap = new TreeMap<>();
		List<String> parentIds = new ArrayList<>(yzjDataIds.size());

		int count = getYzjOrgDataById(yzjDataIds, orgLevelMap, parentIds);
		// If no structure rows are found, no orgs are created and the add reports keep the status
		// set by the caller.
		if (count == 0) {
			log.info("查询云之家组织信息失败");
			return false;
		}

		// 获取新增组织的父组织的标识
		getErpOrgDataById(parentIds, idMap);

		// When the service factory returns no code-rule service, an instance is built by class
		// name instead.
		ICodeRuleService codeRuleService = ServiceFactory.getService(ICodeRuleService.class);
		if (codeRuleService == null) {
			codeRuleService = (ICodeRuleService) TypesContainer.createInstance("kd.bos.coderule.service.CodeRuleServiceImp");
		}

		DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_adminorg");
		List<Long> orgIds = new ArrayList<>(count);

		Map<Integer, Long> patternMap = OrgUtils.getOrgPatternMap();
		// count numbers are asked for in one batch. If fewer come back, or none, the org id is
		// used as the number: with count 3 and 2 numbers, the third org gets its id as its number.
		String[] orgNumbers = codeRuleService.getBatchNumber("bos_adminorg", orgObj, "", count);
		int numberIndex = 0;

		// One id per structure row. count is the row count, so idIndex never runs past the array.
		long[] orgIdArr = ORM.create().genLongIds("bos_adminorg", count);
		int idIndex = 0;

		List<OrgParam> orgParamList = new ArrayList<>(yzjDataIds.size());
		Map<String, DynamicObject> yzjIdToStructureMap = new HashMap<>(orgLevelMap.values().size());
		Map<String, List<OrgParam>> unknownParentMap = new HashMap<>(yzjDataIds.size());
		for (Map.Entry<Integer, Map<String, DynamicObject>> levelEntry : orgLevelMap.entrySet()) {
			Map<String, DynamicObject> orgMap = levelEntry.getValue();
			for (Map.Entry<String, DynamicObject> entry : orgMap.entrySet()) {
				long orgId = orgIdArr[idIndex++];

				String number;
				if (orgNumbers != null && orgNumbers.length > numberIndex) {
					number = orgNumbers[numberIndex++];
				}
				else {
					number = Long.toString(orgId);
				}

				DynamicObject yzjOrg = entry.getValue();
				String yzjOrgId = yzjOrg.getString("yzjorgid");
				yzjIdToStructureMap.put(yzjOrgId, yzjOrg);

				orgIds.add(orgId);
				// Written as each org is built, so children at deeper levels later in this loop
				// find it as a parent.
				idMap.put(yzjOrgId, orgId);

				OrgParam orgParam = new OrgParam();
				orgParamList.add(orgParam);
				orgParam.setCustomOrgId(orgId);
				orgParam.setYzjOrgId(yzjOrgId);
				orgParam.setNumber(number);
				orgParam.setName(yzjOrg.getString("name"));
				orgParam.setDuty("01");
				orgParam.setOrgPatternId(OrgUtils.matchOrgPattern(patternMap, orgParam.getName()));

				String yzjParentOrgId = yzjOrg.getString("yzjparentorgid");
				if (StringUtils.isNotBlank(yzjParentOrgId)) {
					Long parentId = idMap.get(yzjParentOrgId);
					if (parentId == null) {
						// Parents not created in this batch and not found in the structure view
						// are looked up later by their Yunzhijia id in the org table.
						unknownParentMap.computeIfAbsent(yzjParentOrgId, k -> new ArrayList<>()).add(orgParam);
					} else {
						orgParam.setParentId(parentId);
					}
				}
			}
		}

		// Parents still unknown are looked up in bos_org by their Yunzhijia id; any param whose
		// parent is not found there keeps no parent id.
		getParentIdByYzjParentOrg(unknownParentMap);

		// Runs after parent resolution because setSortNumber copies each param's parent id.
		if (yzjConfig.isSyncOrgSortNumberFromYzj()) {
			setSortNumber(orgParamList, yzjIdToStructureMap);
		}
		
		OrgUnitServiceHelper.add(orgParamList);
		// New orgs have no ERP id on their reports yet, so failures are matched to reports by
		// Yunzhijia id.
		feedbackOperationResult(reportMap, null, orgParamList);

		OrgSyncBackup.saveErpDataById(taskId, "after", orgIds);
		return true;
	}

	/**
	 * 修改组织
	 * 
	 * @param updateOrgParamMap
	 *            待修改的相关信息
	 * @param idMap
	 *            组织标识关系Map
	 * @param unMoveList
	 *            不用移动的组织标识集
	 * @param reportMap
	 *            云之家标识与日志对应Map
	 */
	private void update(Map<String, OrgParam> updateOrgParamMap, Map<String, Long> idMap, List<Long> unMoveList,
			Map<String, DynamicObject> reportMap) {
		// Updates names and parents of existing orgs from this task's Yunzhijia structure rows.
		if (updateOrgParamMap.isEmpty()) {
			return;
		}

		List<String> yzjOrgIds = new ArrayList<>(updateOrgParamMap.keySet());
		DynamicObjectCollection structureCol = getYzjOrgDataById(yzjOrgIds);
		if (CollectionUtils.isEmpty(structureCol)) {
			return;
		}
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("更新当前系统行政组织中，请稍候。",
			    "OrgSyncOperation_5",
			    "bos-org-formplugin",
			    new Object[0]));

		List<OrgParam> updateOrgParamList = new ArrayList<>(updateOrgParamMap.size());
		Map<String, List<OrgParam>> unknownParentMap = new HashMap<>(updateOrgParamMap.size());
		Map<String, DynamicObject> yzjIdToStructureMap = new HashMap<>(updateOrgParamMap.size());
		for (DynamicObject structureObj : structureCol) {
			String yzjOrgId = structureObj.getString("yzjorgid");
			yzjIdToStructureMap.put(yzjOrgId, structureObj);
			
			OrgParam orgParam = updateOrgParamMap.get(yzjOrgId);
			// Structure rows with no queued update are still kept in yzjIdToStructureMap, but they
			// get no OrgParam.
			if (orgParam == null) {
				continue;
			}

			updateOrgParamList.add(orgParam);
			orgParam.setName(structureObj.getString("name"));
			
			Long parentId = null;
			String yzjParentOrgId = structureObj.getString("yzjparentorgid");
			// The parent is looked up only for orgs whose move was not ignored and that have a
			// Yunzhijia parent.
			if (!unMoveList.contains(orgParam.getId()) && StringUtils.isNotBlank(yzjParentOrgId)) {
				parentId = idMap.get(yzjParentOrgId);
				if(parentId == null) {
					unknownParentMap.computeIfAbsent(yzjParentOrgId, k -> new ArrayList<>()).add(orgParam);
				}
			}

			// -1 is set when no parent was found yet. For an unknown parent P,
			// getParentIdByYzjParentOrg may replace it: if bos_org has fyzjorgid P with id 42, the
			// parent becomes 42; otherwise it stays -1.
			if (parentId == null) {
				orgParam.setParentId(-1L);
			} else {
				orgParam.setParentId(parentId);
			}
		}

		getParentIdByYzjParentOrg(unknownParentMap);

		if (yzjConfig.isSyncOrgSortNumberFromYzj()) {
			setSortNumber(updateOrgParamList, yzjIdToStructureMap);
		}
		
		OrgUnitServiceHelper.update(updateOrgParamList);
		feedbackOperationResult(reportMap, null, updateOrgParamList);
	}
	
	/**
	 * 按云之家组织结构设置排序码和排序号
	 * 
	 * @param orgParamList
	 *            组织相关信息集
	 * @param yzjIdToStructureMap
	 *            云之家标识与组织结构对应Map
	 */
	private void setSortNumber(List<OrgParam> orgParamList, Map<String, DynamicObject> yzjIdToStructureMap) {
		// Builds for each param a one-entry view map keyed by its duty, holding its parent id and
		// the Yunzhijia sortcode and sortnumber. Both callers put every param's Yunzhijia id into
		// yzjIdToStructureMap, so the lookup finds a row.
		for (OrgParam orgParam : orgParamList) {
			DynamicObject yzjStructure = yzjIdToStructureMap.get(orgParam.getYzjOrgId());
			
			TreeMap<String, OrgDutyView> multiViewMap = new TreeMap<>();
			
			OrgDutyView orgDutyView = new OrgDutyView();
			orgDutyView.setParentId(orgParam.getParentId());
			
			Map<String, Object> propertyMap = new HashMap<>(2);
			propertyMap.put("sortcode", yzjStructure.getString("sortcode"));
			propertyMap.put("sortnumber", yzjStructure.getLong("sortnumber"));
			orgDutyView.setPropertyMap(propertyMap);
			
			multiViewMap.put(orgParam.getDuty(), orgDutyView);
			
			orgParam.setMultiViewMap(multiViewMap);
		}
	}

	/**
	 * 解冻组织
	 * 
	 * @param unFreezeObj
	 *            待解冻的组织信息
	 * @return true-成功，false-失败
	 */
	private boolean unFreeze(SyncInnerObject unFreezeObj) {
		// Orgs already not frozen in view 1 are only updated. The rest go through unFreeze, and
		// each group is reported separately.
		List<Long> orgIds = unFreezeObj.getInnerList();
		if (Utils.isListEmpty(orgIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("解冻当前系统的行政组织中，请稍候。",
			    "OrgSyncOperation_4",
			    "bos-org-formplugin",
			    new Object[0]));

		List<Long> updateOrgIds = new ArrayList<>(orgIds.size());
		QFilter viewFilter = new QFilter("view", "=", 1L);
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		QFilter freezeFilter = new QFilter("isfreeze", "=", false);
		QFilter[] filters = new QFilter[] { viewFilter, orgFilter, freezeFilter };
		try (DataSet dataSet = QueryServiceHelper.queryDataSet("OrgSyncOperation.unFreeze", "bos_org_structure",
				"org", filters, "")) {
			for (Row row : dataSet) {
				updateOrgIds.add(row.getLong("org"));
			}
		}

		List<OrgParam> unfreezeOrgParamList = new ArrayList<>(orgIds.size());
		List<OrgParam> updateOrgParamList = new ArrayList<>(orgIds.size());
		for (long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();
			orgParam.setId(orgId);
			// Every id in the inner list was put into the inner map in the same switch branch, so
			// this lookup finds a report.
			orgParam.setYzjOrgId(unFreezeObj.getInnerMap().get(orgId).getString("yzjdataid"));

			if (updateOrgIds.contains(orgId)) {
				updateOrgParamList.add(orgParam);
			} else {
				unfreezeOrgParamList.add(orgParam);
			}
		}

		if (!updateOrgParamList.isEmpty()) {
			OrgUnitServiceHelper.update(updateOrgParamList);
			// No Yunzhijia map is passed, so failures are matched to reports by ERP id.
			feedbackOperationResult(null, unFreezeObj.getInnerMap(), updateOrgParamList);
		}

		if (!unfreezeOrgParamList.isEmpty()) {
			OrgUnitServiceHelper.unFreeze(unfreezeOrgParamList);
			feedbackOperationResult(null, unFreezeObj.getInnerMap(), unfreezeOrgParamList);
		}
		return true;
	}

	/**
	 * 冻结组织
	 * 
	 * @param freezeObj
	 *            待冻结的组织信息
	 * @return true-成功，false-失败
	 */
	private boolean freeze(SyncInnerObject freezeObj) {
		// Freezes each queued ERP org, marking each param as a Yunzhijia sync, and reports
		// failures by ERP id.
		List<Long> orgIds = freezeObj.getInnerList();
		if (Utils.isListEmpty(orgIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("封存当前系统的行政组织中，请稍候。",
			    "OrgSyncOperation_3",
			    "bos-org-formplugin",
			    new Object[0]));

		List<OrgParam> orgParamList = new ArrayList<>(orgIds.size());
		for (long orgId : orgIds) {
			OrgParam orgParam = new OrgParam();
			orgParam.setId(orgId);
			orgParam.setYzjSync(true);
			orgParamList.add(orgParam);
		}

		OrgUnitServiceHelper.freeze(orgParamList);
		feedbackOperationResult(null, freezeObj.getInnerMap(), orgParamList);
		return true;
	}

	/**
	 * 根据日志标识获取日志
	 * 
	 * @param reportIds
	 *            日志标识
	 * @return 日志
	 */
	private DynamicObject[] getReport(List<Long> reportIds) {
		// The reports are loaded as full entities, not queried, because their status, entries and
		// modifier are changed and saved later.
		String selectFields = "id,syncobject,yzjdataid,erpdataid,entryentity.yzjvalue,entryentity.erpvalue,status,modifier,modifytime,entryentity.operation,entryentity.property,entryentity.description";
		QFilter idFilter = new QFilter("id", "in", reportIds);
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "org");
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
		QFilter[] filters = new QFilter[] { idFilter, taskFilter, typeFilter, statusFilter };
		return BusinessDataServiceHelper.load("bos_yzj_syncreport", selectFields, filters);
	}

	/**
	 * 根据云之家父组织标识获取父组织标识
	 * 
	 * @param unknownParentMap
	 *            云之家父组织标识与对应父组织关系Map
	 */
	private void getParentIdByYzjParentOrg(Map<String, List<OrgParam>> unknownParentMap) {
		// Matches parent Yunzhijia ids to bos_org rows by fyzjorgid. If two orgs share a Yunzhijia
		// id, the last one iterated sets the parent.
		if (unknownParentMap.isEmpty()) {
			return;
		}

		QFilter yzjOrgFilter = new QFilter("fyzjorgid", "in", unknownParentMap.keySet());
		QFilter[] filters = new QFilter[] { yzjOrgFilter };
		Map<Object, DynamicObject> orgObjMap = BusinessDataServiceHelper.loadFromCache("bos_org", "id,fyzjorgid",
				filters);
		if (CollectionUtils.isEmpty(orgObjMap)) {
			return;
		}

		for (Map.Entry<Object, DynamicObject> entry : orgObjMap.entrySet()) {
			DynamicObject orgObj = entry.getValue();
			// Every fyzjorgid returned was part of the filter keys, so get() finds the waiting
			// OrgParams for it.
			for (OrgParam orgParam : unknownParentMap.get(orgObj.getString("fyzjorgid"))) {
				orgParam.setParentId(orgObj.getLong("id"));
			}
		}
	}

	/**
	 * 放入待更新名称、长编码及父组织的相关信息
	 * 
	 * @param updateOrgParamMap
	 *            待更新名称、长编码及父组织的相关信息Map
	 * @param erpDataId
	 *            标识
	 * @param yzjDataId
	 *            云之家标识
	 */
	private void putUpdateOrgParamMap(Map<String, OrgParam> updateOrgParamMap, long erpDataId, String yzjDataId) {
		// computeIfAbsent means repeated move or edit entries for one Yunzhijia id reuse the same
		// param; the setters below only write the same values again.
		OrgParam orgParam = updateOrgParamMap.computeIfAbsent(yzjDataId, k -> new OrgParam());

		orgParam.setId(erpDataId);
		orgParam.setYzjOrgId(yzjDataId);
		orgParam.setDuty("01");
	}

	/**
	 * 根据云之家标识获取组织信息
	 * 
	 * @param yzjOrgIds
	 *            云之家标识集
	 * @param orgIdMap
	 *            组织标识对应关系Map
	 */
	private void getErpOrgDataById(List<String> yzjOrgIds, Map<String, Long> orgIdMap) {
		// Rows come from the view 01 structure, ordered by level. For an id already in the map, a
		// frozen row is skipped so it does not replace the existing mapping. For a new id the
		// first row is taken even if frozen, and a later non-frozen row overwrites it.
		String selectFields = "id,org,yzjorgid,isfreeze";
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter idFilter = new QFilter("yzjorgid", "in", yzjOrgIds);
		QFilter[] filters = new QFilter[] { viewFilter, idFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters,
				"level");
		if (Utils.isListEmpty(orgCol)) {
			return;
		}

		for (DynamicObject org : orgCol) {
			String yzjOrgId = org.getString("yzjorgid");
			if (orgIdMap.containsKey(yzjOrgId)) {
				if (org.getBoolean("isfreeze")) {
					continue;
				}
			}

			orgIdMap.put(yzjOrgId, org.getLong("org"));
		}
	}

	/**
	 * 根据云之家标识获取云之家组织结构
	 * 
	 * @param yzjDataIds
	 *            云之家标识
	 * @param orgLevelMap
	 *            按组织层级排序对应关系Map
	 * @param parentIds
	 *            父组织标识集
	 * @return 组织数
	 */
	private int getYzjOrgDataById(List<String> yzjDataIds,
			TreeMap<Integer, Map<String, DynamicObject>> orgLevelMap, List<String> parentIds) {
		DynamicObjectCollection yzjOrgCol = getYzjOrgDataById(yzjDataIds);
		if (Utils.isListEmpty(yzjOrgCol)) {
			return 0;
		}

		// Groups rows by level for add. parentIds gets every row's parent id, including duplicates
		// and blanks.
		for (DynamicObject org : yzjOrgCol) {
			int level = org.getInt("level");
			Map<String, DynamicObject> orgMap = orgLevelMap.get(level);
			if (orgMap == null) {
				orgMap = new HashMap<>();
			}

			orgMap.put(org.getString("yzjorgid"), org);
			// The map is put back on every row, which also stores the map created for a new level.
			orgLevelMap.put(level, orgMap);

			parentIds.add(org.getString("yzjparentorgid"));
		}

		return yzjOrgCol.size();
	}

	/**
	 * 根据云之家标识获取云之家组织结构集
	 * 
	 * @param yzjDataIds
	 *            云之家标识集
	 * @return 云之家组织结构集
	 */
	private DynamicObjectCollection getYzjOrgDataById(List<String> yzjDataIds) {
		// Reads only this task's structure rows backed up with type cloud-hub, ordered by level,
		// so add and update use the Yunzhijia state captured for this run.
		String selectFields = "id,org,org.name name,org.number number,parent,yzjorgid,yzjparentorgid,longnumber,fullname,level,sortcode,sortnumber,isfreeze,sealuptime,modifier,modifytime";
		QFilter taskFilter = new QFilter("org.task", "=", taskId);
		QFilter idFilter = new QFilter("yzjorgid", "in", yzjDataIds);
		QFilter backTypeFilter = new QFilter("org.backuptype", "=", "cloud-hub");
		QFilter[] filters = new QFilter[] { taskFilter, idFilter, backTypeFilter };
		return QueryServiceHelper.query("bos_yzj_orgstructure", selectFields, filters,
				"level");
	}

	/**
	 * 反馈操作结果
	 * 
	 * @param yzjOrgIdReportMap
	 *            云之家标识与日志关系Map
	 * @param erpOrgIdReportMap
	 *            ERP标识与日志关系Map
	 * @param orgParamList
	 *            组织相关信息集
	 */
	private void feedbackOperationResult(Map<String, DynamicObject> yzjOrgIdReportMap,
			Map<Long, DynamicObject> erpOrgIdReportMap, List<OrgParam> orgParamList) {
		// Params whose success flag is false send their report back to pending (status 0). A
		// non-null Yunzhijia map means lookup by Yunzhijia id; otherwise the ERP map is used with
		// the param id.
		for (OrgParam orgParam : orgParamList) {
			if (orgParam.isSuccess()) {
				continue;
			}

			DynamicObject report = yzjOrgIdReportMap != null ? yzjOrgIdReportMap.get(orgParam.getYzjOrgId())
					: erpOrgIdReportMap.get(orgParam.getId());

			report.set("status", 0);

			DynamicObjectCollection reportEntryCol = report.getDynamicObjectCollection("entryentity");
			if (Utils.isListEmpty(reportEntryCol)) {
				continue;
			}

			// The message always goes on the first entry, even when the failed operation came from
			// another entry of the report.
			DynamicObject reportEntryObj = reportEntryCol.get(0);
			reportEntryObj.set("description", orgParam.getMsg());
		}
	}
}
