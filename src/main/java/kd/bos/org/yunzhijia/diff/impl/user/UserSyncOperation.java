/*
 * Applies the user differences recorded in a sync task's report rows to local users. Report rows
 * are loaded in batches and their entries are sorted by operation and property against the
 * configured ignore lists. Then, inside one transaction, users are created, disabled, enabled,
 * field-updated, given rebuilt positions and given avatars. The helpers share instance state:
 * yzjOrgIds is filled by add and getYzjUserMap and then read and cleared by getOrgIdMap, which
 * fills orgIdMap and structureIdMap. yzjConfig is assigned in batchSyncByReportId before enable,
 * update, updatePosition and saveUserIcon read it. Validation and organisation failures are
 * written back onto the report rows through updateReportStatus.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.base.utils.user.UserUtils;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.entity.ILocaleString;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.db.tx.TX;
import kd.bos.db.tx.TXHandle;
import kd.bos.exception.KDBizException;
import kd.bos.fileservice.FileService;
import kd.bos.fileservice.FileServiceFactory;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.history.UserHistoryUtils;
import kd.bos.org.manager.CacheManager;
import kd.bos.org.model.PictureFileItem;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.sec.user.utils.UserOperationUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.license.LicenseServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;
import kd.bos.servicehelper.user.UserServiceHelper;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 将云之家人员同步到本地系统的操作
 *
 */
public class UserSyncOperation {
	
	/**
	 * 日志记录器
	 */
	private static final Log log = LogFactory.getLog(UserSyncOperation.class);
	
	/**
	 * 本次同步的任务ID.
	 */
	private final long taskId;
	/**
	 * 本次操作的人员ID.
	 */
	private String userId = "100";
	/**
	 * 执行时间.
	 */
	private Date exeTime = null;
	/**
	 * 待查询的云之家组织ID集合.
	 */
	private final Set<String> yzjOrgIds;
	/**
	 * 云之家组织ID与本系统组织ID之间的映射.
	 */
	private final Map<String, Long> orgIdMap;
	/**
	 * 云之家组织ID与本系统组织结构ID之间的映射.
	 */
	private final Map<String, Long> structureIdMap;
	/**
	 * 云之家的基础配置.
	 */
	private YzjConfig yzjConfig;
	
	/**
	 * 根据同步信息参数对象创建人员同步操作对象.
	 * 
	 * @param contextParam 同步信息参数对象
	 */
	public UserSyncOperation(SyncContextParam contextParam) {
		// Every report, staging-user and backup query below is limited to this task id.
		this.taskId = contextParam.getTaskId();
		// Replaces the "100" initial value with the current request user; enable, update and the
		// avatar save write this id as modifier or disabler on user records.
		this.userId = RequestContext.get().getUserId();
		// Fixed once per object, so every modifytime, disabledate and userdisabletime written by
		// enable, update and saveUserIcon shares this instant, even across batches.
		this.exeTime = new Date();
		
		// Refilled by add and getYzjUserMap before each getOrgIdMap call, which empties it again
		// after querying.
		this.yzjOrgIds = new HashSet<>();
		// These two maps are never cleared, so organisation mappings found for one batch stay
		// available to later batches of the same object.
		this.orgIdMap = new HashMap<>();
		this.structureIdMap = new HashMap<>();
	}
	
	/**
	 * 执行同步操作.
	 * 
	 * @return 同步成功返回true，否则返回false
	 */
	public boolean sync() {
		// Picks this task's user rows whose status is still "0"; batchSyncByReportId moves every
		// row it handles to 1 or 4, so a second run does not pick them up again.
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "user");
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
		QFilter[] filters = new QFilter[] {taskFilter, typeFilter, statusFilter};
		
		// Only ids are read here; the full rows with their entries are reloaded per batch in
		// batchSyncByReportId.
		Map<Object, DynamicObject> reportObjMap = BusinessDataServiceHelper.loadFromCache(
				"bos_yzj_syncreport", "id", filters);
		// No pending rows is reported as success, not failure.
		if (CollectionUtils.isEmpty(reportObjMap)) {
			log.debug("无同步数据");
			return true;
		}
		
		List<Long> reportIds = new ArrayList<>(reportObjMap.size());
		for (DynamicObject report : reportObjMap.values()) {
			reportIds.add(report.getLong("id"));
		}
		// Failures inside a batch surface as a KDBizException rather than as a false result.
		return syncByReportId(reportIds);
	}

	/**
	 * 根据同步报告id列表执行同步操作.
	 * 
	 * @param reportIds 同步报告id列表
	 * @return 同步成功返回true，否则返回false
	 */
	public boolean syncByReportId(List<Long> reportIds) {
		// A null or empty id list counts as success.
		if (Utils.isListEmpty(reportIds)) {
			log.debug("无同步数据");
			return true;
		}
		
		YzjSyncCache.updateTaskProgress(
				ResManager.loadKDString("正在更新人员信息到当前系统，请稍等。", "UserSyncOperation_0", "bos-org-formplugin", new Object[0]));
		// Hands the ids to BaseBatchHandler in chunks of 500, each handled by batchSyncByReportId
		// with its own TX.required block; the handler's boolean results are not inspected and this
		// method returns true.
		BaseBatchHandler.handle(reportIds, 500, list -> batchSyncByReportId(list));
		return true;
	}
	
	/**
	 * Reloads the batch with its entries, repeating the task, type and status filters so rows
	 * already handled are skipped. It classifies every entry, sets the row status, and then saves
	 * the rows and runs all user changes in one transaction, in a fixed order.
	 */
	private boolean batchSyncByReportId(List<Long> reportIds) {
		if (Utils.isListEmpty(reportIds)) {
			return true;
		}
		
		// operation and property drive the classification below; description receives the message
		// when an entry is skipped because of the ignore settings.
		String selectFields = 
			"id,yzjdataid,erpdataid,yzjvalue,erpvalue,status,modifier,modifytime,"
			+ "entryentity.operation,entryentity.property,entryentity.description";
		QFilter idFilter = new QFilter("id", "in", reportIds);
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "user");
		QFilter statusFilter = new QFilter("status", "=", Integer.toString(0));
		QFilter [] filters = new QFilter[] {idFilter, taskFilter, typeFilter, statusFilter};
		DynamicObject[] reportArr = BusinessDataServiceHelper.load("bos_yzj_syncreport", selectFields, filters);
		if (reportArr == null || reportArr.length == 0) {
			log.debug("无同步数据");
			return true;
		}
		
		// addList, updateList, postList and updateIconList hold cloud open ids; disableList and
		// enableList hold local user ids; updateProNameList holds property names; userIds feeds
		// the "after" backup.
		List<String> addList = new ArrayList<>();
		List<Long> disableList = new ArrayList<>();
		List<Long> enableList = new ArrayList<>();
		List<String> updateList = new ArrayList<>();
		List<String> updateProNameList = new ArrayList<>();
		List<String> updateIconList = new ArrayList<>();
		List<String> postList = new ArrayList<>();
		List<Long> userIds = new ArrayList<>();
		
		// These values stamp the report rows only; user records are stamped from the userId and
		// exeTime fields.
		String exeUserId = RequestContext.get().getUserId();
		Date exeTime = new Date();
		
		// Stored in the field because enable, update, updatePosition and saveUserIcon read
		// yzjConfig rather than a parameter.
		yzjConfig = YzjConfigServiceHelper.getConfig();
		List<String> userIgnoreOperations = yzjConfig.getUserIgnoreOperations();
		List<String> userIgnoreProperties = yzjConfig.getUserIgnoreProperties();
		// Evaluated once per batch and reused by the delete and edit branches.
		boolean ignoreMainJob = userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey());
		boolean ignorePartJob = userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey());
		
		//fill data
		for (DynamicObject report : reportArr) {
			DynamicObjectCollection entryentityCol = report.getDynamicObjectCollection("entryentity");
			if (entryentityCol == null) {
				continue;
			}
			
			// A blank erpdataid leaves userId at 0, and that 0 is what the enable and disable
			// branches would collect; only parsed ids reach the backup list.
			String openId = report.getString("yzjdataid");
			long userId = 0;
			String erpDataId = report.getString("erpdataid");
			if(StringUtils.isNotBlank(erpDataId)) {
				// Runs before the transaction opens, so a non-numeric value throws here before any
				// report row or user is saved.
				userId = Long.parseLong(erpDataId);
				userIds.add(userId);
			}
			
			// isProDiff marks that an edit entry reached the default branch without being ignored,
			// so the open id is added to updateList once after the loop; doSync decides the row's
			// final status.
			boolean isProDiff = false;
			boolean doSync = false;
			for (DynamicObject entryObj : entryentityCol) {
				String operation = entryObj.getString("operation");
				String property = entryObj.getString("property");
                switch (operation) {
                case "add":
                	// An add entry on a main or part job property means a new position for an
                	// existing user; any other add entry means the whole user is new.
                	boolean isMainJob = UserJobPropertyEnum.MAIN_JOB.getKey().equals(property),
                		isPartJob = UserJobPropertyEnum.PART_JOB.getKey().equals(property);
                	if (!isMainJob && !isPartJob) {
                		// When the add operation is ignored, the entry only gets a description and
                		// doSync is left unchanged.
                		if (userIgnoreOperations.contains("add")) {
    						entryObj.set("description", UserMessage.getMessage("M00039"));
    						break;
                		}
                		addList.add(openId);
                		doSync = true;
                		break;
                	}
                	
                	// Adding a position goes to both postList and updateList, so update reloads
                	// the user and updatePosition rebuilds its position entries.
                	if (isMainJob && userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey())) {
						entryObj.set("description", UserMessage.getMessage("M00044"));
                		break;
                	}
                	if (isPartJob && userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey())) {
                		entryObj.set("description", UserMessage.getMessage("M00045"));
                		break;
                	}
                    postList.add(openId);
                	updateList.add(openId);
                	doSync = true;
                	break;
                
                // Disable and enable work on the local id taken from erpdataid, not on the open
                // id.
                case "disable":
                	if (userIgnoreOperations.contains("disable")) {
                		entryObj.set("description", UserMessage.getMessage("M00041"));
                		break;
                	}
                	disableList.add(userId);
                	doSync = true;
                	break;
                	
                case "enable":
                	if (userIgnoreOperations.contains("enable")) {
                		entryObj.set("description", UserMessage.getMessage("M00042"));
                		break;
                	}
                	enableList.add(userId);
                	doSync = true;
                	break;
                
                // Delete entries on non-job properties fall through with no description and no
                // effect on doSync.
                case "delete":
                	isMainJob = UserJobPropertyEnum.MAIN_JOB.getKey().equals(property);
                	isPartJob = UserJobPropertyEnum.PART_JOB.getKey().equals(property);
                	if (!isMainJob && !isPartJob) {
                		break;
                	}
                	
                	if (ignoreMainJob && UserJobPropertyEnum.MAIN_JOB.getKey().equals(property)) {
                		entryObj.set("description", UserMessage.getMessage("M00044"));
                		break;
                	}
                	if (ignorePartJob && UserJobPropertyEnum.PART_JOB.getKey().equals(property)) {
                		entryObj.set("description", UserMessage.getMessage("M00045"));
                		break;
                	}
                	// A deleted position is handled like an added one, because updatePosition
                	// rebuilds the position list from the cloud data in one pass.
                	postList.add(openId);
                	updateList.add(openId);
                	doSync = true;
                	break;

                // Any other operation is treated as an edit of one property and is checked in this
                // order: edits ignored, this property ignored, then whether it is a job property.
                default:
                	if (userIgnoreOperations.contains("edit")) {
                		entryObj.set("description", UserMessage.getMessage("M00040"));
                		break;
                	}
					if (userIgnoreProperties.contains(property)) {
						entryObj.set("description", UserMessage.getMessage("M00043"));
                		break;
					}
					
            		boolean isUpdatePosition = false;
                	// A property equal to one of the UserJobPropertyEnum keys counts as a position
                	// change rather than a plain field copy.
                	for (UserJobPropertyEnum jobPro : UserJobPropertyEnum.values()) {
                		if (!jobPro.getKey().equals(property)) {
                			continue;
                		}
                		
        				isUpdatePosition = true;
            			// The "main_" and "part_" prefixes tie a job property to the main-job or
            			// part-job ignore flag; for example, a "main_" key with main jobs ignored
            			// gets the M00043 description.
            			if ((ignoreMainJob && property.startsWith("main_")) 
            				|| (ignorePartJob && property.startsWith("part_"))) {
                     		entryObj.set("description", UserMessage.getMessage("M00043"));
                     		break;
                		}
                		
                        postList.add(openId);     
						doSync = true;
                		break;
                	}
                	
                	// Plain property names are pooled for the whole batch, so update copies every
                	// collected property for every user in updateList, not only the ones that
                	// changed for that user.
                	if (!isUpdatePosition) {
                		updateProNameList.add(property);
						doSync = true;
                	}
                	// picturefield also lands in updateProNameList, so update copies the new URL
                	// into bos_user before saveUserIcon reads it from there.
                	if ("picturefield".equals(property)) {
                		updateIconList.add(openId);
                	}
    				// Also reached after the job-ignore break inside the loop above, because that
    				// break leaves only the for loop; such an open id then reaches updateList but
    				// not postList.
    				isProDiff = true;
    				break;
                }
			}
			if (isProDiff) {
				updateList.add(openId);
			}
			
			// A row with at least one acted-on entry gets status 1; a row whose entries were all
			// skipped gets 4.
			if (doSync) {
				report.set("status", 1);
			} else {
				report.set("status", 4);
			}
			report.set("modifier", exeUserId);
			report.set("modifytime", exeTime);
		}

		// Reread just before the transaction, so the helpers below use this copy of the
		// configuration.
		yzjConfig = YzjConfigServiceHelper.getConfig();
		// save data and sync data
		try (TXHandle txHandle = TX.required()) {
			try {
				// The statuses set above are saved first; updateReportStatus later reloads rows of
				// failed users and overwrites them with status "3" inside the same transaction.
				SaveServiceHelper.save(reportArr);
				
				// Shared by add and update so that user names generated by transUserNamePinyin in
				// this batch are not handed out twice.
				Set<String> existsUserNames = new HashSet<String>(addList.size() + updateList.size());
				add(addList, existsUserNames);
				enable(disableList, false);
				enable(enableList, true);
				update(updateList, updateProNameList, postList, existsUserNames);
				// Runs after update because it reads the picturefield value that update has just
				// copied into bos_user.
				saveUserIcon(updateIconList);
				
				// Clears the bos_user cache after the writes, since later steps and batches read
				// users with loadFromCache.
				CacheManager.removeCache("bos_user");
				// Snapshots the users named by erpdataid; users created in this batch get their
				// own snapshot inside add.
				UserSyncBackup.saveErpDataById(taskId, "after", userIds);
			} catch (Exception exception) {
				log.info("同步云之家人员信息到苍穹发生异常：" + exception.getMessage(), exception);
				txHandle.markRollback();
				throw new KDBizException(BaseMessage.getMessage("M00061", new Object[] {exception.getMessage()}));
			}
		}

		return true;
	}
	
	/**
	 * 新增人员操作.
	 * 
	 * @param openIds 需要新增的云之家人员openid列表
	 * @param existsUserNames 已使用的用户名集合
	 * @return 新增成功返回true，否则返回false
	 */
	private boolean add(List<String> openIds, Set<String> existsUserNames) {
		log.debug("开始从云之家同步新增人员至金蝶云");
		// Nothing to create counts as success.
		if (Utils.isListEmpty(openIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(
				ResManager.loadKDString("新增云之家人员到当前系统中，请稍候。", "UserSyncOperation_1", "bos-org-formplugin", new Object[0]));
		
		//collect orgIds
		String selectFields = "id,entryentity.dpt.fyzjorgid yzjorgid";
		// Staged cloud users of this task carry backuptype "cloud-hub"; only the id and each
		// position's cloud organisation id are needed at this stage.
		QFilter taskFilter = new QFilter("task", "=", taskId);
        QFilter idFilter = new QFilter("useropenid", "in", openIds);
        QFilter backTypeFilter = new QFilter("backuptype", "=", "cloud-hub");
		QFilter[] filters = new QFilter[] { taskFilter, idFilter, backTypeFilter };
		DynamicObjectCollection yzjUserCol = QueryServiceHelper.query("bos_yzj_user", selectFields, filters);
		// The false result is not checked by batchSyncByReportId, so an empty staging result only
		// shows in the log.
		if (Utils.isListEmpty(yzjUserCol)) {
			log.info("查询云之家人员信息失败");
			return false;
		}
		int count = yzjUserCol.size();
		List<Long> idList = new ArrayList<>(count);
		// Collects the primary keys for the full load below and the cloud organisation ids for
		// getOrgIdMap.
		for (DynamicObject yzjUser : yzjUserCol) {
			idList.add(yzjUser.getLong("id"));
			yzjOrgIds.add(yzjUser.getString("yzjorgid"));
		}
		// Has to run before the loop, which resolves each position through orgIdMap and
		// structureIdMap.
		getOrgIdMap();
		
		
		// The blank object only provides the entity type, so that load can fetch complete staging
		// users by primary key, including their position entries.
		DynamicObject yzjUserType = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
		DynamicObject[] yzjUserArr = BusinessDataServiceHelper.load(idList.toArray(new Object[idList.size()]), yzjUserType.getDataEntityType());
		if (yzjUserArr == null || yzjUserArr.length == 0) {
			log.info("查询云之家人员信息失败");
			return false;
		}
		
		List<String> superiorOpenIds = new ArrayList<>(yzjUserArr.length);
		Map<Integer, Long> idMap = new HashMap<>(yzjUserArr.length);
		Map<String, Long> openIdMap = new HashMap<>(yzjUserArr.length); 
		// New local ids are reserved before any user is built, so a superior who is created in
		// this same batch can already be referenced; superiorIdMap covers superiors that already
		// exist locally.
		getUserIdMap(yzjUserArr, idMap, openIdMap, superiorOpenIds); 
		Map<String, Long> superiorIdMap = getUserOpenIdMap(superiorOpenIds);
		
		List<DynamicObject> userObjList = new ArrayList<>(yzjUserCol.size());
		String userId = RequestContext.get().getUserId();
		Date time = new Date();
		Date startDate = Utils.getDate(0);
		Date endDate = Utils.getEndDate();
		List<String> errorOpenIds = new ArrayList<>(yzjUserArr.length);
		
		// Maps an open id to its error details: "error" always, plus "property" and "orgName" when
		// the failure concerns one field or one organisation; updateReportStatus reads these keys.
		Map<String, Map<String, String>> errorOpenIdMsgMap = new HashMap<>(yzjUserArr.length);
		Map<Object, DynamicObject> userTypeMap = null;
		DynamicObject nameMergeStyleObj = null;
		for (DynamicObject yzjUser : yzjUserArr) {
			String openId = yzjUser.getString("useropenid");
			
			// A fresh bos_user object is filled by copying fields from the staging user.
			DynamicObject erpUser = BusinessDataServiceHelper.newDynamicObject("bos_user");
			DynamicObjectUtils.copy(yzjUser, erpUser);
			
			// update is false here, so the number, phone and email duplicate checks compare
			// against every enabled local user.
			if (!validate(erpUser, false, errorOpenIdMsgMap)) {
				errorOpenIds.add(openId);
				continue;
			}
			
			// The key is the hash code of the same staging object that getUserIdMap used, so both
			// loops must walk this same yzjUserArr.
			long id = idMap.get(yzjUser.hashCode());
			erpUser.set("id", id);	
			erpUser.set("masterid", id);
			// New users start with the default password, effective from the same start date used
			// for the account.
			erpUser.set("password", UserServiceHelper.getUserDefaultPsw());	
			erpUser.set("psweffectivedate", startDate);
			erpUser.set("pswstrategy", 338333884850648064L);
			// Builds the user name and pinyin fields, consulting and extending existsUserNames.
			UserUtils.transUserNamePinyin(erpUser, existsUserNames);
			erpUser.set("creator", userId);
			erpUser.set("createtime", time);
			erpUser.set("startdate", startDate);
			erpUser.set("enddate", endDate);
			erpUser.set("status", "C");
			
			// The name style is fetched from the first user and reused for all later ones; if none
			// is found, ns_namestyle and ns_firstname are not set.
			if (nameMergeStyleObj == null) {
				// 获取默认名称类型
				nameMergeStyleObj = UserOperationUtils.getNameMergeStyleDynamicObject(erpUser);
			}
			if (nameMergeStyleObj != null) {
				erpUser.set("ns_namestyle", nameMergeStyleObj);
				setNsName(erpUser);
			}
			
			// User types are loaded once per call, on the first user that passes validation.
			if (userTypeMap == null) {
				userTypeMap = UserUtils.getAllUserType("1", true);
			}
			UserUtils.parseUserType(erpUser, userTypeMap);
			
			DynamicObjectCollection yzjUserPost = yzjUser.getDynamicObjectCollection("entryentity");
			// Entries copied from the staging user are cleared so positions are rebuilt with local
			// organisation ids and seq numbering from 1.
			if (Utils.isListNotEmpty(yzjUserPost)) {
				DynamicObjectCollection erpUserPost = erpUser.getDynamicObjectCollection("entryentity");
				if (Utils.isListNotEmpty(erpUserPost)) {
					erpUserPost.clear();
				}
				DynamicObjectType entityType = erpUserPost.getDynamicObjectType();
				
				int seq = 1;
				for (DynamicObject yzjPost : yzjUserPost) {
					DynamicObject userEntity = new DynamicObject(entityType);
					userEntity.set("seq", seq++);
					
					DynamicObject orgObj = yzjPost.getDynamicObject("dpt");
					Long orgId = null;
					if (orgObj == null) {
						Map<String, String> errorInfo = new HashMap<>();
						errorInfo.put("error", UserMessage.getMessage("M00048"));
						errorOpenIdMsgMap.put(openId, errorInfo);
						break;
					}
					
					//获取云之家的组织ID
					String yzjOrgId = orgObj.getString("fyzjorgid");
					// Translates the cloud organisation id through the maps filled by getOrgIdMap;
					// the structure id may be null if that organisation was not found.
					orgId = orgIdMap.get(yzjOrgId);
					userEntity.set("orgstructure", structureIdMap.get(yzjOrgId));
					
					// An unknown organisation fails the user with property "position" and the
					// organisation name, so findErrorProperty can target the entry whose cloud
					// value starts with that name.
					if (orgId == null) {
						errorOpenIds.add(openId);
						
						Map<String, String> errorInfo = new HashMap<>();
						errorInfo.put("property", "position");
						errorInfo.put("orgName", orgObj.getString("name"));
						errorInfo.put("error", UserMessage.getMessage("M00048"));
						errorOpenIdMsgMap.put(openId, errorInfo);
						break;
					}
					userEntity.set("dpt", orgId);
					
					userEntity.set("position", yzjPost.get("position"));
					userEntity.set("isincharge", yzjPost.get("isincharge"));
					userEntity.set("ispartjob", yzjPost.get("ispartjob"));
					
					//获取云之家的上级ID, 并转换为本系统中的用户ID
					DynamicObject superiorObj = yzjPost.getDynamicObject("superior");
					// A superior is looked up first among users created in this batch, then among
					// enabled local users; an unresolved superior leaves the field null.
					if (superiorObj != null) {
						String superiorOpenId = superiorObj.getString("useropenid");
						Long superiorUserId = openIdMap.get(superiorOpenId);
						if (superiorUserId == null) {
							superiorUserId = superiorIdMap.get(superiorOpenId);
						}
						userEntity.set("superior", superiorUserId);
					}
					
					erpUserPost.add(userEntity);
				}
			}
			userObjList.add(erpUser);
		}
		// Failed users' report rows are rewritten before the new users are saved, within the
		// caller's transaction.
		updateReportStatus(errorOpenIdMsgMap, errorOpenIds);
		
		if (userObjList.isEmpty()) {
			return true;
		}
		
		
		// The returned array is what decides whether any user ids are handed to licensing and
		// backup.
		Object[] insertedUsers = SaveServiceHelper.save(userObjList.toArray(new DynamicObject[userObjList.size()]));
		
		if (insertedUsers == null || insertedUsers.length == 0) {
			return false;
		}
		List<Long> userIds = new ArrayList<>(insertedUsers.length);
		for (Object userObj : insertedUsers) {
			// Only DynamicObject results contribute ids.
			if (userObj instanceof DynamicObject) {
				DynamicObject user = (DynamicObject) userObj;
				userIds.add(user.getLong("id"));
			}
		}
		// Newly created users are added to licence groups before their "after" backup is taken.
		LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(userIds));
		UserSyncBackup.saveErpDataById(taskId, "after", userIds);
		// Re-queries by every requested open id, so change and history records are written for
		// each local user that carries one of them.
		saveNewUserChangeAndHistory(openIds);
		return true;
	}
	
	/**
	 * Reserves one new bos_user id per staging user through ORM.genLongIds, keyed both by object
	 * hash code and by open id. Along the way it collects every superior open id of every
	 * position, duplicates included, for getUserOpenIdMap.
	 */
	private void getUserIdMap(DynamicObject[] yzjUserArr, Map<Integer, Long> idMap, 
			Map<String, Long> openIdMap, List<String> superiorOpenIds) {
		long[] userIdArr = ORM.create().genLongIds("bos_user", yzjUserArr.length);
		int idIndex = 0;
		
		for (DynamicObject yzjUser : yzjUserArr) {
			String openId = yzjUser.getString("useropenid");
			long id = userIdArr[idIndex++];
			idMap.put(yzjUser.hashCode(), id);
			openIdMap.put(openId, id);
			
			DynamicObjectCollection yzjUserPost = yzjUser.getDynamicObjectCollection("entryentity");
			if (Utils.isListEmpty(yzjUserPost)) {
				continue;
			}
			for(DynamicObject yzjPost : yzjUserPost) {
				DynamicObject superiorObj = yzjPost.getDynamicObject("superior");
				if(superiorObj != null) {
					superiorOpenIds.add(superiorObj.getString("useropenid"));
				}
			}
		}
	}
	
	/**
	 * 对人员信息进行合法性验证.
	 * 
	 * @param userObj 人员信息对象
	 * @param update 是否为更新操作
	 * @param errorOpenIdMsgMap 记录错误信息的map
	 * @return 验证通过返回true，否则返回false
	 */
	private boolean validate(DynamicObject userObj, boolean update, 
			Map<String, Map<String, String>> errorOpenIdMsgMap) {
		// When creating, the id stays 0 and the uniqueness queries do not exclude any record; when
		// updating, the user's own record is excluded.
		long id = 0;
		if (update) {
			id = userObj.getLong("id");
		}
		
		// Checks stop at the first failure in the order number, phone, email, so each user carries
		// at most one error.
		String msg = validateNumber(id, userObj.getString("number"));
		if (StringUtils.isNotBlank(msg)) {
			addErrorMap(userObj, errorOpenIdMsgMap, "number", msg);
			return false;
		}
		
		msg = validatePhone(id, userObj.getString("phone"));
		if (StringUtils.isNotBlank(msg)) {
			addErrorMap(userObj, errorOpenIdMsgMap, "phone", msg);
			return false;
		}
		
		msg = validateEmail(id, userObj.getString("email"));
		if (StringUtils.isNotBlank(msg)) {
			addErrorMap(userObj, errorOpenIdMsgMap, "email", msg);
			return false;
		}
		return true;
	}
	
	/**
	 * 将云之家人员信息和错误信息放入缓存map.
	 * 
	 * @param userObj 人员信息对象
	 * @param errorOpenIdMsgMap 需要记录错误信息的缓存map，存储用户云之家的开放id和错误信息之间的映射
	 * @param proName 对应属性的字段标识
	 * @param msg 错误信息
	 */
	private void addErrorMap(DynamicObject userObj, Map<String, Map<String, String>> errorOpenIdMsgMap, 
			String proName, String msg) {
		// A later error for the same open id replaces the earlier map entry.
		Map<String, String> errorInfo = new HashMap<>();
		errorInfo.put("property", proName);
		errorInfo.put("error", msg);
		
		errorOpenIdMsgMap.put(userObj.getString("useropenid"), errorInfo);
	}
	
	/**
	 * A blank number is itself an error; otherwise the number must not belong to another enabled
	 * user. An empty string means valid, which is why callers test with isNotBlank.
	 */
	private String validateNumber(long id, String number) {
		if (StringUtils.isBlank(number)) {
			return UserMessage.getMessage("M00083");
		}
		
		QFilter filter = new QFilter("number", "=", number);
		if (id != 0) {
			filter = filter.and(new QFilter("id", "!=", id));
		}
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] filters = new QFilter[] { filter, enableFilter };
		
		if (QueryServiceHelper.exists("bos_user", filters)) {
			return UserMessage.getMessage("M00067");
		}
		return "";
	}
	
	/**
	 * Unlike the number, a blank phone passes; the duplicate check skips users whose usertype is
	 * "7".
	 */
	private String validatePhone(long id, String phone) {
		if (StringUtils.isBlank(phone)) {
			return "";
		}
		
		QFilter filter = new QFilter("phone", "=", phone);
		filter = filter.and(new QFilter("usertype", "!=", "7"));
		if (id != 0) {
			filter = filter.and(new QFilter("id", "!=", id));
		}
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] filters = new QFilter[] { filter, enableFilter };
		
		if (QueryServiceHelper.exists("bos_user", filters)) {
			return UserMessage.getMessage("M00031");
		}
		return "";
	}
	
	/**
	 * Follows the same rules as validatePhone, applied to the email field.
	 */
	private String validateEmail(long id, String email) {
		if (StringUtils.isBlank(email)) {
			return "";
		}
		
		QFilter filter = new QFilter("email", "=", email);
		filter = filter.and(new QFilter("usertype", "!=", "7"));
		if (id != 0) {
			filter = filter.and(new QFilter("id", "!=", id));
		}
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] filters = new QFilter[] { filter, enableFilter };
		
		if (QueryServiceHelper.exists("bos_user", filters)) {
			return UserMessage.getMessage("M00032");
		}
		return "";
	}
	
	/**
	 * Loads the report rows of failed open ids without a status filter, sets each one with error
	 * details to status "3", and picks which entries receive the error text.
	 */
	private void updateReportStatus(Map<String, Map<String, String>> dataMsgMap, List<String> errorOpenIds) {
		if (CollectionUtils.isEmpty(errorOpenIds)) {
			return;
		}
		
		String selectFields ="id,yzjdataid,status,entryentity.property,entryentity.yzjvalue,entryentity.description";
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("datatype", "=", "user");
		QFilter dataFilter = new QFilter("yzjdataid", "in", errorOpenIds);
		QFilter[] filters = new QFilter[] {taskFilter, typeFilter, dataFilter};
		
		DynamicObject[] reportArr = BusinessDataServiceHelper.load("bos_yzj_syncreport", selectFields, filters);
		if (reportArr == null || reportArr.length == 0) {
			return;
		}
		
		for (DynamicObject reportObj : reportArr) {
			String openId = reportObj.getString("yzjdataid");
			Map<String, String> errorInfoMap = dataMsgMap.get(openId);
			if (errorInfoMap == null) {
				continue;
			}
			
			reportObj.set("status", Integer.toString(3));
			DynamicObjectCollection entryEntityCol = reportObj.getDynamicObjectCollection("entryentity");
			
			// The first pass checks whether any entry matches the error; if none does, the second
			// pass writes the message on every entry.
			boolean includeErrorProperty = false;
			for (DynamicObject entryObj : entryEntityCol) {
				if (findErrorProperty(errorInfoMap, entryObj)) {
					includeErrorProperty = true;
					break;
				}
			}

			// For example, with error property "phone" and entries "phone" and "name", only the
			// phone entry gets the message; with error property "email" and the same entries, both
			// get it.
			for (DynamicObject entryObj : entryEntityCol) {
				if (!includeErrorProperty || findErrorProperty(errorInfoMap, entryObj)) {
					entryObj.set("description", errorInfoMap.get("error"));	
				}
			}
		}
		
		// Saved immediately; when called from add or update, this write joins the caller's
		// transaction.
		SaveServiceHelper.save(reportArr);
	}
	
	/**
	 * Decides whether an entry should carry the error. A blank error property or a blank entry
	 * property counts as a match.
	 */
	private boolean findErrorProperty(Map<String, String> errorInfoMap, DynamicObject entryObj) {
		String errorProperty = errorInfoMap.get("property");
		if (StringUtils.isBlank(errorProperty)) {
			return true;
		}
		String property = entryObj.getString("property");
		if (StringUtils.isBlank(property)) {
			return true;
		}
		
		boolean addDescription = false;
		String yzjValue = entryObj.getString("yzjvalue");
		// For a position error, the entry's cloud value must start with the organisation name plus
		// a backslash: orgName "Sales" matches "Sales\Manager" but not "Support\Manager"; missing
		// name or value matches anything.
		if ("position".equals(errorProperty)) {
			String orgName =  errorInfoMap.get("orgName");
			if (StringUtils.isBlank(orgName) || StringUtils.isBlank(yzjValue)) {
				addDescription = true;
			} else if (yzjValue.startsWith(orgName + "\\")) {
				addDescription = true;
			}
		} else if (errorProperty.equals(property)) {
			addDescription = true;
		}
		
		return addDescription;
	}
	
	/**
	 * 启用/禁用  人员操作.
	 * 
	 * @param userIds 需要启用或禁用的人员id列表
	 * @param isEnable true为启用，false为禁用
	 * @return 操作成功返回true，否则返回false
	 */
	private boolean enable(List<Long> userIds, boolean isEnable) {
		// Ids of 0, taken from rows with a blank erpdataid, find no user record.
		if (Utils.isListEmpty(userIds)) {
			return true;
		}
		
		String selectFields = "id,fuid,useropenid,number,name,phone,enable,modifier,modifytime,"
				+ "disabler,disabledate,isforbidden,userdisablerid,userdisabletime";
		QFilter idFilter = new QFilter("id", "in", userIds);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectFields, filters);
		if (userArr == null || userArr.length == 0) {
			log.info("查询云之家人员信息失败");
			return false;
		}

		// Licences are granted or removed for all requested ids before the records are changed,
		// including ids that loaded no record.
		if (isEnable) {
			YzjSyncCache.updateTaskProgress(ResManager.loadKDString("启用当前系统人员中，请稍候。", "UserSyncOperation_2", "bos-org-formplugin", new Object[0]));
			LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(userIds));
		} else {
			YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行禁用当前系统人员的操作，请稍候。", "UserSyncOperation_3", "bos-org-formplugin", new Object[0]));
			LicenseServiceHelper.deleteUserLic(new HashSet<>(userIds));
		}

		int count = userArr.length;
		List<Map<String, Object>> userChangeList = new ArrayList<>(count);
		for (DynamicObject user : userArr) {
			user.set("modifier", userId);
			user.set("modifytime", exeTime);
			
			if (isEnable) {
				// isDisableuser selects which fields carry the state: the enable flag with
				// disabler and date, or the isforbidden flag with its own disabler and time.
				if (yzjConfig.isDisableuser()) {
					user.set("enable", 1);
					user.set("disabler", null);
					user.set("disabledate", null);
				} else {
					user.set("isforbidden", 0L);
					user.set("userdisablerid", null);
					user.set("userdisabletime", null);
				}
				userChangeList.add(genUserChange(user, "5"));
			} else {
				if (yzjConfig.isDisableuser()) {
					// In that mode, disabling also resets fuid and clears useropenid, so later
					// lookups by open id, as in update and getUserOpenIdMap, no longer match this
					// user.
					user.set("fuid", 0L);
					user.set("useropenid", "");
					user.set("enable", 0);
					user.set("disabler", userId);
					user.set("disabledate", exeTime);
				} else {
					user.set("isforbidden", 1L);
					user.set("userdisablerid", userId);
					user.set("userdisabletime", exeTime);
				}
				userChangeList.add(genUserChange(user, "4"));
			}
		}
		// Change records use type "5" for enable and "4" for disable, as listed in genUserChange's
		// doc, and history is saved for every requested id.
		SaveServiceHelper.save(userArr);
		saveUserChange(userChangeList);
		UserHistoryUtils.saveUserHistory(userIds);
		return true;
	}
	
	/**
	 * 更新人员操作.
	 * 
	 * @param openIds 需要更新的云之家人员openid列表
	 * @param updateProNameList 需要更新的属性列表
	 * @param postList 需要更新任职信息的云之家人员openid列表
	 * @param existsUserNames 已使用的用户名集合
	 * @return 更新成功返回true，否则返回false
	 */
	private boolean update(List<String> openIds, List<String> updateProNameList, 
			List<String> postList, Set<String> existsUserNames) {
		// Nothing to update counts as success.
		if (Utils.isListEmpty(openIds)) {
			return true;
		}
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("更新云之家人员信息到当前系统中，请稍候。", "UserSyncOperation_4", "bos-org-formplugin", new Object[0]));

		// The compare rules decide which local fields can be copied; getUpdateFields also trims
		// updateProNameList, a list shared with the caller, to those fields.
		List<CompareRule> proList = UserCompareRuleSingleton.getInstance().getRules();

		// The same select list is used to load both the staging users and the local users, so
		// every copied property exists on both objects.
		String selectFields = getUpdateFields(proList, updateProNameList);
		
		List<String> phoneList = new ArrayList<>(openIds.size());
		List<String> emailList = new ArrayList<>(openIds.size());
		
		Map<String, DynamicObject> yzjUserMap = new HashMap<>();
		Map<String, DynamicObject> yzjUserIdMap = new HashMap<>();
		List<String> superiorOpenIds = new ArrayList<>();
		// Fills the phone and email lists, both lookup maps, the superior open ids and yzjOrgIds
		// in one pass over the staged users.
		getYzjUserMap(openIds, phoneList, emailList, selectFields, yzjUserMap, yzjUserIdMap, superiorOpenIds);
		if (yzjUserMap.isEmpty() && yzjUserIdMap.isEmpty()) {
			return false;
		}
		
		// Local users match by open id or by a staged phone or email, so a local user with no open
		// id but the same phone is also updated.
		QFilter userFilter = new QFilter("useropenid", "in", openIds);
		if (!phoneList.isEmpty()) {
			userFilter = userFilter.or(new QFilter("phone", "in", phoneList));
		}
		if (!emailList.isEmpty()) {
			userFilter = userFilter.or(new QFilter("email", "in", emailList));
		}
		// Only enabled users with usertype "1" are candidates for update.
		QFilter userTypeFilter = new QFilter("usertype", "=", "1");
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] filters = new QFilter[] { userFilter, userTypeFilter, enableFilter };
		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectFields, filters);
		if (userArr == null || userArr.length == 0) {
			log.info("需要更新的组人员已找不到");
			return false;
		}

		getOrgIdMap();
		Map<String, Long> superiorIdMap = getUserOpenIdMap(superiorOpenIds);
        
		int count = userArr.length;
		List<Map<String, Object>> userChangeList = new ArrayList<>(count);
		List<Long> userIds = new ArrayList<>(count);
		// Ignored properties are dropped once, before the loop, so no user receives them.
		updateProNameList.removeAll(yzjConfig.getUserIgnoreProperties());

		List<String> errorOpenIds = new ArrayList<>(userArr.length);
		Map<String, Map<String, String>> errorOpenIdMsgMap = new HashMap<>(userArr.length);
		List<DynamicObject> userObjList = new ArrayList<>(userArr.length);
		
		for (DynamicObject user : userArr) {
			String msg = "";
			String openId = user.getString("useropenid");
			String phone = user.getString("phone");
			String email = user.getString("email");
			
			// Match priority is phone, then email, then open id; a user whose phone matches one
			// staged user and whose open id matches another is taken from the phone match.
			DynamicObject yzjUser = null;
			if (StringUtils.isNotBlank(phone)) {
				yzjUser = yzjUserMap.get(phone);
			}
			if (yzjUser == null && StringUtils.isNotBlank(email)) {
				yzjUser = yzjUserMap.get(email);
			}
			if (yzjUser == null) {
				yzjUser = yzjUserIdMap.get(openId);
				if (yzjUser == null) {
					msg = BaseMessage.getMessage("M00062");
					errorOpenIds.add(openId);
					
					Map<String, String> errorInfo = new HashMap<>();
					errorInfo.put("error", msg);
					errorOpenIdMsgMap.put(openId, errorInfo);
					continue;
				}
			}
			
			//数据存在则更新
			for (String proName : updateProNameList) {
				user.set(proName, yzjUser.get(proName));
			}
			// ns_firstname is refreshed only when the name was copied and the user's name style
			// has the id compared below.
			if (updateProNameList.contains("name")) {
				DynamicObject nameStyle = user.getDynamicObject("ns_namestyle");
				if (nameStyle != null && nameStyle.getLong("id") == 1997239714909794304L) {
					setNsName(user);
				}
			}
			// Validation runs after the copy, so the new number, phone and email are checked with
			// the user's own record excluded.
			if (!validate(user, true, errorOpenIdMsgMap)) {
				errorOpenIds.add(openId);
				continue;
			}
			
			// Regenerates the user name and pinyin from the possibly changed name, sharing
			// existsUserNames with add.
			UserUtils.transUserNamePinyin(user, existsUserNames);
			
			// A user whose password is blank gets the default password.
			if (StringUtils.isBlank(user.get("password"))) {
				user.set("password", UserServiceHelper.getUserDefaultPsw());
			}
			
			user.set("modifier", userId);
			user.set("modifytime", exeTime);
			
			// Positions are rebuilt only for open ids flagged in postList; a failure there drops
			// the user from the save list.
			if (postList.contains(openId) && !updatePosition(user, yzjUser, orgIdMap, structureIdMap, superiorIdMap, errorOpenIdMsgMap)) {
				errorOpenIds.add(openId);
				continue;
			}
			
			userObjList.add(user);
			userChangeList.add(genUserChange(user, "2"));
			userIds.add(user.getLong("id"));
		}
		
		// Only users that passed every check are saved, and only their ids get change type "2",
		// licences and history.
		SaveServiceHelper.save(userObjList.toArray(new DynamicObject[userObjList.size()]));
		
		// Error rows are written after the successful users are saved, still within the caller's
		// transaction.
		updateReportStatus(errorOpenIdMsgMap, errorOpenIds);
		LicenseServiceHelper.addUsers2LicGroupDif(new HashSet<>(userIds));
		saveUserChange(userChangeList);
		UserHistoryUtils.saveUserHistory(userIds);
		return true;
	}
	
	/**
	 * Copies the name in the current locale into ns_firstname; a null name or blank value leaves
	 * ns_firstname unchanged.
	 */
	private void setNsName(DynamicObject user) {
		ILocaleString name = user.getLocaleString("name");
		if(name == null) {
			return;
		}
		
		String localeName = name.getLocaleValue();
		if (StringUtils.isNotBlank(localeName)) {
			user.set("ns_firstname", localeName);
		}
	}
	
	/**
	 * Builds the select list: id, every rule's destination field, name-style, user-name, pinyin,
	 * audit and password fields, and the position entry fields.
	 */
	private String getUpdateFields(List<CompareRule> proList, List<String> updateProNameList) {
		StringBuilder selectFields = new StringBuilder("id");
		
		List<String> userProList = new ArrayList<>(proList.size());
		for (CompareRule rule : proList) {
			String proName = rule.getDestFld();
			userProList.add(proName);
			selectFields.append(",").append(proName);
		}
		// Keeps only names that some rule targets; for example, ["name","foo","eid"] against rules
		// for name and eid becomes ["name","eid","tid"].
		updateProNameList.retainAll(userProList);
		// eid always pulls tid along so both are copied together.
		if (updateProNameList.contains("eid")) {
			updateProNameList.add("tid");
		}
		
		selectFields.append(",").append("ns_namestyle");
		selectFields.append(",").append("ns_firstname");
		
		selectFields.append(",").append("username");
		selectFields.append(",").append("fullpinyin");
		selectFields.append(",").append("simplepinyin");
		selectFields.append(",").append("modifier");
		selectFields.append(",").append("modifytime");
		selectFields.append(",").append("password");
		

		selectFields.append(",").append("entryentity");
		selectFields.append(",").append("entryentity.seq,entryentity.dpt,entryentity.orgstructure,entryentity.position");
		selectFields.append(",").append("entryentity.isincharge,entryentity.ispartjob,entryentity.superior");
		return selectFields.toString();
	}
	
	/**
	 * Indexes the staged users of this task for update: phones and emails share yzjUserMap, and
	 * open ids go to yzjUserIdMap.
	 */
	private void getYzjUserMap(List<String> openIds, List<String> phoneList, List<String> emailList,
			String selectFields, Map<String, DynamicObject> yzjUserMap, Map<String, DynamicObject> yzjUserIdMap, List<String> superiorOpenIds) {
		if (Utils.isListEmpty(openIds)) {
			return;
		}
		
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter idFilter = new QFilter("useropenid", "in", openIds);
        QFilter backTypeFilter = new QFilter("backuptype", "=", "cloud-hub");
		QFilter[] filters = new QFilter[] {taskFilter, idFilter, backTypeFilter};
		DynamicObject[] yzjUserArr = BusinessDataServiceHelper.load("bos_yzj_user", selectFields, filters);
		if (yzjUserArr == null || yzjUserArr.length == 0) {
			log.info("查询云之家人员信息失败");
			return;
		}
		
		for (DynamicObject yzjUser : yzjUserArr) {
			String openId = yzjUser.getString("useropenid");
			String phone = yzjUser.getString("phone");
			String email = yzjUser.getString("email");
			
			// Phone and email share one map, so a later staged user with the same phone or email,
			// or a phone equal to another user's email, replaces the earlier entry.
			if (StringUtils.isNotBlank(phone)) {
				phoneList.add(phone);
				yzjUserMap.put(phone, yzjUser);
			}
			
			if (StringUtils.isNotBlank(email)) {
				emailList.add(email);
				yzjUserMap.put(email, yzjUser);
			}
			
			yzjUserIdMap.put(openId, yzjUser);
			
			DynamicObjectCollection yzjPostCol = yzjUser.getDynamicObjectCollection("entryentity");
			if (Utils.isListEmpty(yzjPostCol)) {
				continue;
			}
			for (DynamicObject yzjPost : yzjPostCol) {
				// Positions without an organisation add nothing to yzjOrgIds; their superiors are
				// still collected.
				DynamicObject org = yzjPost.getDynamicObject("dpt");
                if (org != null) {
					yzjOrgIds.add(org.getString("fyzjorgid"));
                }
                
				DynamicObject superior = yzjPost.getDynamicObject("superior");
                if (superior != null) {
                	superiorOpenIds.add(superior.getString("useropenid"));
                }
			}
		}
	}
	
	/**
	 * 根据云之家组织id列表进行查询，获取出本系统已存在的组织信息.
	 * 
	 */
	private void getOrgIdMap() {
		// Nothing collected means the maps are left as they are.
		if (yzjOrgIds.isEmpty()) {
			return;
		}
		// isfreeze is read so that a frozen duplicate structure for the same cloud organisation
		// can be skipped below.
		String selectFields = "id,org,yzjorgid,isfreeze";
		QFilter yzjOrgIdFilter = new QFilter("yzjorgid", "in", yzjOrgIds);
		QFilter viewQFilter = OrgViewUtils.getOrgViewFilter("01");  
		QFilter[] filters = new QFilter[] { yzjOrgIdFilter, viewQFilter};
		
		// Restricted to structures in view "01" that carry one of the collected cloud organisation
		// ids.
		Map<Object, DynamicObject> structureObjMap = BusinessDataServiceHelper.loadFromCache("bos_org_structure", selectFields, filters);
		if (CollectionUtils.isEmpty(structureObjMap)) {
			yzjOrgIds.clear();
			return;
		}
		
		List<String> yzjOrgIdList = new ArrayList<>(structureObjMap.size());
		
		for (DynamicObject structureObj : structureObjMap.values()) {
			String yzjOrgId = structureObj.getString("yzjorgid");
			// A later structure with an already seen cloud id is skipped only if frozen; a
			// non-frozen one overwrites the mappings, so the order of the map values decides the
			// winner.
			if (yzjOrgIdList.contains(yzjOrgId) && structureObj.getBoolean("isfreeze")) {
				continue;
			}
			yzjOrgIdList.add(yzjOrgId);
			
			DynamicObject orgObj = structureObj.getDynamicObject("org");
			if (orgObj != null) {
				orgIdMap.put(yzjOrgId, orgObj.getLong("id"));
			}
			structureIdMap.put(yzjOrgId, structureObj.getLong("id"));
		}
		// Clearing lets the next caller collect only new cloud ids; results already in the maps
		// are kept.
		yzjOrgIds.clear();
	}
	
	/**
	 * Rebuilds the local user's positions from the staged positions, leaving entries of an ignored
	 * kind (main or part job) untouched. Existing rows are reused when organisation, position and
	 * part-job flag match, and existing superiors are carried over when the cloud data still names
	 * them. It returns false on the first staged organisation without a local match.
	 */
	private boolean updatePosition(DynamicObject user, DynamicObject yzjUser,
			Map<String, Long> orgIdMap, Map<String, Long> structureIdMap, 
			Map<String, Long> superiorIdMap, Map<String, Map<String, String>> errorOpenIdMsgMap) {
		DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
		DynamicObjectCollection yzjPostCol = yzjUser.getDynamicObjectCollection("entryentity");
		// If either side has no position collection, nothing is changed and the user counts as
		// valid.
		if (dpEntity == null || yzjPostCol == null) {
			return true;
		}

		List<String> yzjSuperiorOpenIds = new ArrayList<>(yzjPostCol.size());
		for (DynamicObject yzjPost : yzjPostCol) {
            DynamicObject superior = yzjPost.getDynamicObject("superior");
            if (superior != null) {
            	yzjSuperiorOpenIds.add(superior.getString("useropenid"));
            }
		}
		
		// Ignore flags are read again here from the configuration.
		List<String> userIgnoreProperties = yzjConfig.getUserIgnoreProperties();
		boolean ignoreMainJob = userIgnoreProperties.contains(UserJobPropertyEnum.MAIN_JOB.getKey());
		boolean ignorePartJob = userIgnoreProperties.contains(UserJobPropertyEnum.PART_JOB.getKey());
		
		Iterator<DynamicObject> erpJobIt = dpEntity.iterator();
		int erpPosCount = dpEntity.size();
		Map<String, String> orgPosSuperiorMap = new HashMap<>(erpPosCount);
		Map<String, String> orgSuperiorMap = new HashMap<>(erpPosCount);
		
		List<String> sameSuperiorOpenIds = new ArrayList<>(erpPosCount);
		Map<String, Object> matchEntryEntityMap = new HashMap<String, Object>(4);
		Map<String, DynamicObject> orgPosPartEntryMap = new HashMap<>(erpPosCount);
		matchEntryEntityMap.put("orgPosPartEntryMap", orgPosPartEntryMap);
		Map<String, DynamicObject> orgPosEntryMap = new HashMap<>(erpPosCount);
		matchEntryEntityMap.put("orgPosEntryMap", orgPosEntryMap);
		Map<String, DynamicObject> orgPartEntryMap = new HashMap<>(erpPosCount);
		matchEntryEntityMap.put("orgPartEntryMap", orgPartEntryMap);
		Map<String, DynamicObject> orgEntryMap = new HashMap<>(erpPosCount);
		matchEntryEntityMap.put("orgEntryMap", orgEntryMap);
		// Each existing entry is indexed for reuse, whether or not it is removed from the list, so
		// a later match can give a rebuilt position the same row.
		while (erpJobIt.hasNext()) {
			DynamicObject erpDpt = erpJobIt.next();
			DynamicObject org = erpDpt.getDynamicObject("dpt");
			String orgId = "";
			if (org != null) {
				orgId = org.getString("id");
			}
			String position = erpDpt.getString("position");
			DynamicObject superior = erpDpt.getDynamicObject("superior");
			if (superior != null) {
				String superiorOpenId = superior.getString("useropenid");
				// A superior is carried over only when the cloud positions still name it, keyed by
				// organisation id plus position and by organisation id alone.
				if (StringUtils.isNotBlank(superiorOpenId) && yzjSuperiorOpenIds.contains(superiorOpenId)) {
					orgPosSuperiorMap.put(orgId + position, superiorOpenId);
					orgSuperiorMap.put(orgId, superiorOpenId);
					sameSuperiorOpenIds.add(superiorOpenId);
				}
			}
			// Entries of an ignored kind stay in dpEntity; all others are removed and rebuilt from
			// the staged positions.
			boolean isPartJob = erpDpt.getBoolean("ispartjob");
			if (isPartJob) {
				if (!ignorePartJob) {
					erpJobIt.remove();
				}
			} else if (!ignoreMainJob){
				erpJobIt.remove();
			}
			
			
			//记录原有任职分录，供后续匹配复用
			orgPosPartEntryMap.put(getOrgPosEntryMapKey(orgId, position, isPartJob), erpDpt);
			orgPosEntryMap.put(getOrgPosEntryMapKey(orgId, position, null), erpDpt);
			orgPartEntryMap.put(getOrgPosEntryMapKey(orgId, null, isPartJob), erpDpt);
			orgEntryMap.put(orgId, erpDpt);
		}
		// Holds the primary keys of the entries that stayed; a match returning one of these gets a
		// new entry instead, so a kept row is not added a second time.
		Set<Object> erpJobPkValues = new HashSet<>(dpEntity.size());
		for (DynamicObject erpJobObj : dpEntity) {
			Object pkValue = erpJobObj.getPkValue();
			if (pkValue != null) {
				erpJobPkValues.add(pkValue);
			}
		}
		// Superiors already tied to an existing entry are removed, leaving only unassigned ones
		// for the fallback below.
		yzjSuperiorOpenIds.removeAll(sameSuperiorOpenIds);
		int seq = 1;
		DynamicObjectType entityType = dpEntity.getDynamicObjectType();
		// Staged positions of an ignored kind are skipped, since the existing entries of that kind
		// were kept.
		for (DynamicObject yzjPost : yzjPostCol) {
			boolean isPartJob = yzjPost.getBoolean("ispartjob");
			if (isPartJob) {
				if (ignorePartJob) {
					continue;
				}
			} else if (ignoreMainJob){
				continue;
			}
			
			// Positions without a cloud organisation id are skipped without an error.
			DynamicObject yzjOrg = yzjPost.getDynamicObject("dpt");
			if (yzjOrg == null || StringUtils.isBlank(yzjOrg.getString("fyzjorgid"))) {
				continue;
			}
			
			String yzjOrgId = yzjOrg.getString("fyzjorgid");
			Long orgId = orgIdMap.get(yzjOrgId);
			// One unknown organisation fails the whole user and ends the rebuild.
			if (orgId == null) {
				Map<String, String> errorInfo = new HashMap<>();
				errorInfo.put("property", "position");
				errorInfo.put("orgName", yzjOrg.getString("name"));
				errorInfo.put("error", UserMessage.getMessage("M00048"));
				errorOpenIdMsgMap.put(yzjUser.getString("useropenid"), errorInfo);
				return false;
			}
			// The staged organisation's id is replaced by the local id so that getPositionEntry
			// builds keys the same way as the existing entries, which use the local org id.
			yzjOrg.set("id", orgId);
			
			// Returns an existing entry or a new one; see getPositionEntry for the match order.
			DynamicObject userEntity = getPositionEntry(yzjPost, matchEntryEntityMap, entityType);
			Object pkValue = userEntity.getPkValue();
			// A reused key is recorded, so if another map later returns the same row, a new entry
			// is used instead.
			if (pkValue != null) {
				if (erpJobPkValues.contains(pkValue)) {
					userEntity = new DynamicObject(entityType);
				} else {
					erpJobPkValues.add(pkValue);
				}
			}
			// seq is renumbered from 1 for rebuilt entries only; kept entries keep their own seq.
			userEntity.set("seq", seq++);
			userEntity.set("dpt", orgId);
			userEntity.set("orgstructure", structureIdMap.get(yzjOrgId));
			String position = yzjPost.getString("position");
			userEntity.set("position", position);
			userEntity.set("isincharge", yzjPost.get("isincharge"));
			userEntity.set("ispartjob", yzjPost.get("ispartjob"));
			
			// The superior comes from an existing entry with the same organisation and position,
			// else the same organisation, else the next unused cloud superior. For example, with
			// no existing entry for org 200, that position takes the first remaining cloud
			// superior.
			String superiorOpenId = orgPosSuperiorMap.get(orgId + position);
			if (superiorOpenId == null) {
				superiorOpenId = orgSuperiorMap.get(Long.toString(orgId));
				if (superiorOpenId == null && !yzjSuperiorOpenIds.isEmpty()) {
					superiorOpenId = yzjSuperiorOpenIds.remove(0);
				}
			}
			// superiorIdMap only covers enabled local users, so a superior without one is stored
			// as null.
			userEntity.set("superior", superiorIdMap.get(superiorOpenId));
			
			dpEntity.add(userEntity);
		}
		return true;
	}

	/**
	 * Tries four keys from most to least specific: organisation plus position plus part-job flag,
	 * organisation plus position, organisation plus flag, then organisation only. Each hit is
	 * removed from its own map but may still be found through the others, which is why the caller
	 * checks primary keys.
	 */
	private DynamicObject getPositionEntry(DynamicObject yzjPost, Map<String, Object> matchEntryEntityMap, DynamicObjectType entityType) {
		DynamicObject yzjOrg = yzjPost.getDynamicObject("dpt");
		String orgId = yzjOrg.getString("id");
		String position = yzjPost.getString("position");
		Boolean isPartJob = yzjPost.getBoolean("ispartjob");
		
		@SuppressWarnings("unchecked")
		Map<String, DynamicObject> orgPosPartEntryMap = (Map<String, DynamicObject>) matchEntryEntityMap.get("orgPosPartEntryMap");
		// Example: a staged part-time "Manager" post at org 100 first looks for an existing
		// part-time Manager at 100, then any Manager at 100, then any part-time post at 100.
		DynamicObject positionEntry = orgPosPartEntryMap == null ? null : orgPosPartEntryMap.remove(getOrgPosEntryMapKey(orgId, position, isPartJob));
		if (positionEntry != null) {
			return positionEntry;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, DynamicObject> orgPosEntryMap = (Map<String, DynamicObject>) matchEntryEntityMap.get("orgPosEntryMap");
		positionEntry = orgPosEntryMap == null ? null : orgPosEntryMap.remove(getOrgPosEntryMapKey(orgId, position, null));
		if (positionEntry != null) {
			return positionEntry;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, DynamicObject> orgPartEntryMap = (Map<String, DynamicObject>) matchEntryEntityMap.get("orgPartEntryMap");
		positionEntry = orgPartEntryMap == null ? null : orgPartEntryMap.remove(getOrgPosEntryMapKey(orgId, null, isPartJob));
		if (positionEntry != null) {
			return positionEntry;
		}
		
		@SuppressWarnings("unchecked")
		Map<String, DynamicObject> orgEntryMap = (Map<String, DynamicObject>) matchEntryEntityMap.get("orgEntryMap");
		positionEntry = orgEntryMap == null ? null : orgEntryMap.remove(orgId);
		if (positionEntry != null) {
			return positionEntry;
		}
		
		// With no match, a new entry of the position entity type is returned.
		return new DynamicObject(entityType);
	}
	
	/**
	 * Builds the lookup key from the organisation id followed by each non-null part; with
	 * separator sep, org 100, "Manager" and true this gives "100" + sep + "?Manager" + sep +
	 * "?true".
	 */
	private String getOrgPosEntryMapKey(Object orgId, String position, Boolean isPartJob) {
		StringBuilder key = new StringBuilder();
		key.append(orgId);
		// With both parts null, the key is the bare organisation id, the same form orgEntryMap
		// uses as its key.
		String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
		if (position != null) {
			key.append(fullNameSep);
			key.append("?");
			key.append(position);
		}
		if (isPartJob != null) {
			key.append(fullNameSep);
			key.append("?");
			key.append(isPartJob);
		}
		return key.toString();
	}
	
	/**
	 * 根据云之家人员的useropenid列表查出对应苍穹系统的用户ID信息.
	 * 
	 * @param openIds 云之家用户的openid列表
	 * @return 以云之家用户的useropenid作为key的map，值为对应苍穹用户的ID
	 */
	private Map<String, Long> getUserOpenIdMap(List<String> openIds) {
		// Only enabled local users are mapped; an empty input returns an empty map without
		// querying.
		if (openIds.isEmpty()) {
			return new HashMap<>(0);
		}
		Map<String, Long> userOpenIdMap = new HashMap<>(openIds.size());
		
		String selectFields = "id,useropenid";
		QFilter openFilter = new QFilter("useropenid", "in", openIds);
		QFilter enableFilter = new QFilter("enable", "=", Boolean.TRUE);
		QFilter[] filters = new QFilter[] { openFilter, enableFilter };
		Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFields, filters);
		if (CollectionUtils.isEmpty(userObjMap)) {
			return userOpenIdMap;
		}
		
		// If several enabled users share an open id, the last one read wins.
		for (DynamicObject user : userObjMap.values()) {
			userOpenIdMap.put(user.getString("useropenid"), user.getLong("id"));
		}
		return userOpenIdMap;
	}
	
	/**
	 * 根据云之家人员的openid信息查询本系统人员，
	 * 然后以新增类型保存用户变更记录及人员历史.
	 * 
	 * @param openIds 用户云之家的openid信息
	 */
	private void saveNewUserChangeAndHistory(List<String> openIds) {
		// No enable filter here, so every local user carrying one of the open ids gets a change
		// record of type "1" and a history entry.
		String selectFields = "id,number,name,phone";
		QFilter openFilter = new QFilter("useropenid", "in", openIds);
		QFilter[] filters = new QFilter[] { openFilter };
		Map<Object, DynamicObject> userObjMap = BusinessDataServiceHelper.loadFromCache("bos_user", selectFields, filters);
		if (CollectionUtils.isEmpty(userObjMap)) {
			return;
		}
		
		int count = userObjMap.size();
		List<Map<String, Object>> userChangeList = new ArrayList<>(count);
		List<Long> userIds = new ArrayList<>(count);
		for (DynamicObject user : userObjMap.values()) {
			userChangeList.add(genUserChange(user, "1"));
			userIds.add(user.getLong("id"));
		}
		saveUserChange(userChangeList);
		UserHistoryUtils.saveUserHistory(userIds);
	}
	
	/**
	 * 将变更记录写入到用户变更表.
	 * 
	 * @param userChangeList 用户变更数据列表
	 */
	private void saveUserChange(List<Map<String, Object>> userChangeList) {
		// An empty list skips the call to the user service.
		if (Utils.isListEmpty(userChangeList)) {
			return;
		}
		
		UserServiceHelper userServiceHelper = new UserServiceHelper();
		userServiceHelper.updateUserChange(userChangeList);
	}
	
	/**
	 * <p>根据同步数据以及变更类型，生成对应的用户变更数据，用于写入用户变更表.
	 * <p><b>注意：</b>userChangeType参数取值：1新增、2更新、4禁用、5启用
	 * 
	 * @param user 同步数据对象
	 * @param userChangeType 用户变更类型
	 * @return 包含所有必须的用户变更信息的map对象，可以直接作为参数调用{@link UserServiceHelper#updateUserChange(List)}
	 */
	private Map<String, Object> genUserChange(DynamicObject user, String userChangeType) {
		// changeTime is taken per call, so it can differ slightly from exeTime and between users.
		Map<String, Object> userChangeMap = new HashMap<>();
		userChangeMap.put("userID", user.get("id"));
		userChangeMap.put("number", user.get("number"));
		userChangeMap.put("name", user.get("name"));
		userChangeMap.put("phone", user.get("phone"));
		// The type codes follow the values listed in this method's doc.
		userChangeMap.put("changeTime", new Date());
		userChangeMap.put("changeType", userChangeType);
		return userChangeMap;
	}
	
	/**
	 * 根据云之家openid列表分页查询本系统人员，并将人员头像保存到文件服务器中.
	 * 
	 * @param updateOpenIds 需要获取头像的用户云之家的openid列表
	 */
	private void saveUserIcon(List<String> updateOpenIds) {
		// When picturefield is ignored, avatars are not uploaded even if updateIconList was
		// filled.
		if (yzjConfig.getUserIgnoreProperties().contains("picturefield")) {
			return;
		}
		
		if (Utils.isListEmpty(updateOpenIds)) {
			return;
		}
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("同步人员头像到文件服务器中，请稍候。", "UserSyncOperation_5", "bos-org-formplugin", new Object[0]));
		
		QFilter idFilter = new QFilter("useropenid", "in", updateOpenIds);
		QFilter[] filters = new QFilter[] {idFilter};
		// Counts the matching users first to know how many pages of 1000 to load.
		DynamicObjectCollection userCount = QueryServiceHelper.query("bos_user",
		        "count(1) user", filters);
		if (Utils.isListEmpty(userCount)) {
			return;
		}
		int total = userCount.get(0)
		        .getInt("user");
		// For example, 2500 users give 2500 / 1000 = 2 plus one for the remainder, so pages 0, 1
		// and 2 are processed.
		int limit = 1000;
		int totalTimes = total / limit;
		if (total % limit != 0) {
			totalTimes++;
		}
		int pageIndex = 0;
		String path = UserUtils.getUserImageAbstractFolder();
		String spec_param = "&spec=";
		
		while (totalTimes > 0) {
			saveUserIcon(filters, limit, pageIndex++, path, spec_param);
			totalTimes--;
		}
	}
	
	/**
	 * Handles one page: for each user it replaces the stored avatar file with the image at the
	 * picturefield URL, then saves the whole page.
	 */
	private void saveUserIcon(QFilter[] filters, int limit, int pageIndex, String path, String spec_param) {
		String selectFields = "id,headsculpture,picturefield,modifier,modifytime";
		DynamicObject[] userArr = BusinessDataServiceHelper.load("bos_user", selectFields, filters, null, pageIndex, limit);
		if (userArr == null || userArr.length == 0) {
			return;
		}
		
		for (DynamicObject user : userArr) {
			try {
				String filename = user.getLong("id") + ".jpg";
				String filePath = path + filename; 
				// The old file is deleted before picturefield is checked, so a user with a blank
				// picturefield loses the old file and keeps its headsculpture value.
				deleteUserIcon(filePath);
				
				String yzjPath = user.getString("picturefield");
				if (StringUtils.isBlank(yzjPath)) {
					continue;
				}
				
				// Drops the "&spec=" suffix and everything after it from the URL; a match at
				// position 0 is left as is.
				if (yzjPath.indexOf(spec_param) > 0) {
					yzjPath = StringUtils.substringBefore(yzjPath, spec_param);
				}
				FileService fileService = FileServiceFactory.getAttachmentFileService();
				String result = fileService.upload(new PictureFileItem(filename, filePath, yzjPath));
				
				// The upload result becomes the new headsculpture; a failed upload is only logged
				// and the loop moves on to the next user.
				user.set("headsculpture", result);
				user.set("modifier", userId);
				user.set("modifytime", exeTime);
			} catch (Exception e) {
				log.info("上传人员头像失败：" + e.getMessage());
			}
		}
		
		// Saves the whole page, including users whose upload failed or whose picturefield was
		// blank.
		SaveServiceHelper.save(userArr);
	}
	
	/**
	 * Removes the file at the given path through the attachment file service.
	 */
	private void deleteUserIcon(String filePath) {
		FileService fileService = FileServiceFactory.getAttachmentFileService();
		fileService.delete(filePath);
	}
	
}
