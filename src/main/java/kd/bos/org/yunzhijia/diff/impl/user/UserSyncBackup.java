/*
 * Writes snapshot rows into bos_yzj_user for one sync task, from two sources: user maps from the
 * cloud hub side (the saveYzjData overloads) and existing bos_user records (saveErpDataById and
 * saveErpDataByFilter). The cloud hub path gives each distinct openId an id before building any
 * row, so superior links between users in the same list resolve without a lookup. It then adds
 * position and superior entries to each user and saves in batches of LIMIT_COUNT. The ERP path
 * copies loaded users into backup rows with pre-generated ids, pointing department and superior
 * references at backup rows of the same task and backup type.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.metadata.dynamicobject.DynamicObjectType;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.lang.HZPinyin;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncImplUtils;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserDeptPos;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.yzj.model.YzjConfig;

/**
 * 人员同步数据备份，保存到bos_yzj_user实体中
 */
public class UserSyncBackup {

	private static final Log log = LogFactory.getLog(UserSyncBackup.class);

	/**
	 * Batch size for saves in the cloud hub path, and the chunk size for user ids in
	 * saveErpDataByFilter.
	 */
	private static final int LIMIT_COUNT = 1000;

	/**
	 * 保存云之家人员
	 *
	 * @param taskId    任务id
	 * @param yzjData   云之家人员及上级数据
	 * @param yzjConfig 云之家配置
	 * @return 保存结果
	 */
	public static boolean saveYzjData(long taskId, Map<String, Object> yzjData, YzjConfig yzjConfig) {
		// A null map saves nothing and still reports success.
		if (yzjData == null) {
			return true;
		}

		// A missing key yields null; the overload below returns true for an empty user list and
		// turns a null superior list into an empty one.
		List<Map<String, Object>> yzjUserList = (List<Map<String, Object>>) yzjData.get("yzj_user");
		List<Map<String, Object>> superiorList = (List<Map<String, Object>>) yzjData.get("yzj_superior");
		return saveYzjData(taskId, yzjUserList, yzjConfig, superiorList);
	}

	/**
	 * 保存云之家人员
	 *
	 * @param taskId      任务id
	 * @param yzjUserList 云之家人员
	 * @param yzjConfig   云之家配置
	 * @return 保存结果
	 */
	public static boolean saveYzjData(long taskId, List<Map<String, Object>> yzjUserList, YzjConfig yzjConfig) {
		// With no superior data, users get only position entries.
		return saveYzjData(taskId, yzjUserList, yzjConfig, new ArrayList<>());
	}

	/**
	 * 保存云之家人员
	 *
	 * @param taskId       任务id
	 * @param yzjUserList  云之家人员
	 * @param yzjConfig    云之家配置
	 * @param superiorList 云之家人员上级
	 * @return 保存结果
	 */
	public static boolean saveYzjData(long taskId, List<Map<String, Object>> yzjUserList, YzjConfig yzjConfig,
			List<Map<String, Object>> superiorList) {

		// Nothing is saved, and the result is still true.
		if (CollectionUtils.isEmpty(yzjUserList) || yzjConfig == null) {
			return true;
		}

		if (superiorList == null) {
			superiorList = new ArrayList<>(0);
		}

		// Each rule copies one source key of the user map into one field of bos_yzj_user, for
		// every user at the rule loop below.
		List<CompareRule> proList = UserCompareRuleSingleton.getInstance().getRules();
		try {
			// Maps cloud hub org ids to backup org ids of this task, used to fill the department
			// of each position entry.
			Map<String, Long> orgIdMap = YzjSyncImplUtils.getBackupOrgIdMap(taskId, "cloud-hub");

			String eid = yzjConfig.getEid();

			List<DynamicObject> saveEntryList = new ArrayList<>(LIMIT_COUNT);

			// Every row written by this call shares the same creator and create time.
			long userId = RequestContext.get().getCurrUserId();
			Date time = new Date();

			int count = yzjUserList.size();

			Map<String, Long> userIdMap = new HashMap<>(count);
			ORM orm = ORM.create();
			// Ids are drawn for the list size before duplicates are dropped, so there are always
			// enough. For openIds a, b, a: three ids are made, a gets ids[0], b gets ids[1], and
			// the third map is removed from the caller's list.
			long[] dbUserIdArr = orm.genLongIds("bos_user", count);
			int idIndex = 0;
			Iterator<Map<String, Object>> yzjDataIt = yzjUserList.iterator();
			while (yzjDataIt.hasNext()) {
				Map<String, Object> dtYzj = yzjDataIt.next();
				// String.valueOf turns a missing openId into "null", so all users without an
				// openId share one key and only the first is kept.
				String openId = String.valueOf(dtYzj.get("openId"));
				if (userIdMap.containsKey(openId)) {
					yzjDataIt.remove();
					continue;
				}
				userIdMap.put(openId, dbUserIdArr[idIndex++]);
			}

			// 构建上级数据
			Map<String, List<String>> superiorMap = new HashMap<>(count);
			// Groups leader openIds by user openId; leaders absent from userIdMap are skipped
			// later in addUserSuperior.
			for (Map<String, Object> yzjDataMap : superiorList) {
				String openId = String.valueOf(yzjDataMap.get("openId"));
				List<String> leaderOpenIds = superiorMap.get(openId);
				if (leaderOpenIds == null) {
					leaderOpenIds = new ArrayList<>();
					superiorMap.put(openId, leaderOpenIds);
				}

				leaderOpenIds.add(String.valueOf(yzjDataMap.get("leaderOpenId")));
			}

			int currentCount = 0;

			for (Map<String, Object> dtYzj : yzjUserList) {
				DynamicObject user = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");

				String openId = String.valueOf(dtYzj.get("openId"));
				user.set("useropenid", openId);

				// Unboxing cannot fail here, because every openId left in the list got an id in
				// the loop above.
				long id = userIdMap.get(openId);
				user.set("id", id);

				currentCount++;

				// Normalises birthday in the input map before the rules copy it: a Date is kept,
				// and any other non-blank value is parsed as yyyy-MM-dd.
				Object birthday = dtYzj.get("birthday");
				if (StringUtils.isNotBlank(birthday)) {
					if (birthday instanceof Date) {
						dtYzj.put("birthday", birthday);
					} else {
						dtYzj.put("birthday", Utils.strToDate(birthday.toString(), "yyyy-MM-dd"));
					}
				}

				Object headSculpture = dtYzj.get("photoUrl");
				// The endsWith check keeps the suffix from being added twice when the same map is
				// processed again, e.g. "u?x=1" becomes "u?x=1&spec=80" once.
				if (StringUtils.isNotBlank(headSculpture) && !headSculpture.toString().endsWith("&spec=80")) {
					headSculpture = headSculpture + "&spec=80";
					dtYzj.put("photoUrl", headSculpture);
				}

				for (CompareRule rule : proList) {
					user.set(rule.getDestFld(), dtYzj.get(rule.getSrcFld()));
				}

				// Runs after the rule loop, so it replaces any value a rule wrote to fuid.
				if (StringUtils.isBlank(dtYzj.get("uid"))) {
					user.set("fuid", 0L);
				}

				user.set("status", "C");

				user.set("task", taskId);
				user.set("backuptype", "cloud-hub");
				user.set("usertype", 1);

				// Only a status of "1" enables the row; any other value, or a missing one, gives
				// 0.
				if ("1".equals(String.valueOf(dtYzj.get("status")))) {
					user.set("enable", 1);
				} else {
					user.set("enable", 0);
				}

				user.set("eid", eid);
				user.set("tid", eid);
				user.set("creator", userId);
				user.set("createtime", time);

				// A name is required here; a missing name throws before the row is added.
				String name = dtYzj.get("name").toString();
				// getFullSpell can throw UnsupportedEncodingException, handled at the catch below.
				// Spellings over the field limits (100 full, 50 initials) are stored as empty text
				// instead.
				String fullpinyin = HZPinyin.getFullSpell(name, "");
				if (StringUtils.isNotBlank(fullpinyin) && fullpinyin.length() > 100) {
					fullpinyin = "";
				}
				user.set("fullpinyin", fullpinyin);

				String simplepinyin = HZPinyin.getFirstSpell(name);
				if (StringUtils.isNotBlank(simplepinyin) && simplepinyin.length() > 50) {
					simplepinyin = "";
				}
				user.set("simplepinyin", simplepinyin);

				// 用户职务
				addUserPosition(dtYzj, user, orgIdMap);

				// 用户上级
				addUserSuperior(user, userIdMap, superiorMap);

				// Positions are added before superiors because addUserSuperior fills the entries
				// that addUserPosition created.
				saveEntryList.add(user);
				// 分批保存用户
				if (currentCount >= LIMIT_COUNT) {
					// Saves each full batch of 1000 and starts a new one, so memory stays bounded
					// for large lists.
					SaveServiceHelper.save(saveEntryList.toArray(new DynamicObject[saveEntryList.size()]));
					currentCount = 0;
					saveEntryList.clear();
				}
			}
			// Saves the remainder; this array is empty when the count is an exact multiple of
			// 1000.
			SaveServiceHelper.save(saveEntryList.toArray(new DynamicObject[saveEntryList.size()]));
		} catch (UnsupportedEncodingException e) {
			// Rows already saved in earlier batches stay; the batch in progress is not saved, and
			// the method still returns true.
			log.info("获取人员的全拼或简拼失败：" + e.getMessage());
		}
		return true;
	}

	/**
	 * Puts superior ids on the user's entries, taking the existing entries from last to first, one
	 * for each leader found in userIdMap. When there are more leaders than entries, extra entries
	 * are appended with seq 100000 and ispartjob true. Example: two position entries and three
	 * known leaders give leader 1 on entry 1, leader 2 on entry 0, and leader 3 on a new entry.
	 * Unknown leaders use up no entry.
	 */
	private static void addUserSuperior(DynamicObject user, Map<String, Long> userIdMap,
			Map<String, List<String>> superiorMap) {
		DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
		if (dpEntity == null) {
			return;
		}

		String openId = user.getString("useropenid");
		List<String> leaderOpenIds = superiorMap.get(openId);
		if (CollectionUtils.isEmpty(leaderOpenIds)) {
			return;
		}

		int posIndex = dpEntity.size() - 1;
		DynamicObjectType entityType = dpEntity.getDynamicObjectType();

		for (String leaderOpenId : leaderOpenIds) {

			Long leaderUserId = userIdMap.get(leaderOpenId);
			if (leaderUserId == null) {
				continue;
			}
			DynamicObject posEntity = null;
			if (posIndex >= 0) {
				posEntity = dpEntity.get(posIndex);
				posIndex--;
			} else {
				posEntity = new DynamicObject(entityType);

				posEntity.set("seq", 100000);
				posEntity.set("ispartjob", Boolean.TRUE);
				dpEntity.add(posEntity);
			}

			posEntity.set("superior", leaderUserId);
		}
	}

	/**
	 * Main jobs take seq 1 to n, and part-time jobs continue from n+1; with two main jobs and one
	 * part-time job the seqs are 1, 2, 3. A missing list adds nothing.
	 */
	private static void addUserPosition(Map<String, Object> dtYzj, DynamicObject user, Map<String, Long> orgIdMap) {
		DynamicObjectCollection dpEntity = user.getDynamicObjectCollection("entryentity");
		if (dpEntity == null) {
			return;
		}

		DynamicObjectType entityType = dpEntity.getDynamicObjectType();
		int seq = 1;

		List<UserDeptPos> mainJobList = (List<UserDeptPos>) dtYzj.get(UserJobPropertyEnum.MAIN_JOB.getKey());
		seq = genYzjUserPositionList(orgIdMap, mainJobList, dpEntity, entityType, seq);

		List<UserDeptPos> partJobList = (List<UserDeptPos>) dtYzj.get(UserJobPropertyEnum.PART_JOB.getKey());
		genYzjUserPositionList(orgIdMap, partJobList, dpEntity, entityType, seq);

	}

	/**
	 * Returns the next unused seq so that a second call continues the numbering.
	 */
	private static int genYzjUserPositionList(Map<String, Long> orgIdMap, List<UserDeptPos> jobList,
			DynamicObjectCollection dpEntity, DynamicObjectType entityType, int seq) {
		if (Utils.isListNotEmpty(jobList)) {
			for (UserDeptPos job : jobList) {
				// Without a matching backup org, the entry is still added, keeping whatever ERP
				// org id the job already held.
				Long orgId = orgIdMap.get(job.getYzjOrgId());
				// 这里有可能出现没有erp组织情况，如组织停用，无效，无权限等
				if (orgId != null) {
					job.setErpOrgId(orgId);
				}

				dpEntity.add(genYzjUserPosition(entityType, seq++, job));
			}
		}
		return seq;
	}

	/**
	 * Builds one entry row; dpt may be null when no org id was set on the job.
	 */
	private static DynamicObject genYzjUserPosition(DynamicObjectType entityType, int seq, UserDeptPos pos) {
		DynamicObject userEntity = new DynamicObject(entityType);

		userEntity.set("seq", seq);
		userEntity.set("dpt", pos.getErpOrgId());
		userEntity.set("position", pos.getJobTitle());
		userEntity.set("isincharge", pos.isInCharge());
		userEntity.set("ispartjob", pos.isPartJob());

		return userEntity;
	}

	/**
	 * 人员备份
	 *
	 * @param taskId         任务id
	 * @param syncBackupType 备份类型
	 * @param userIds        人员id
	 * @return 保存结果
	 */
	public static boolean saveErpDataById(long taskId, String syncBackupType, List<Long> userIds) {
		// A null or empty list saves nothing and returns true.
		if (Utils.isListEmpty(userIds)) {
			return true;
		}
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
		QFilter idFilter = new QFilter("user", "in", userIds);
		QFilter[] filters = new QFilter[] { taskFilter, typeFilter, idFilter };

		// Existing backups of these users for the same task and type are removed first, so a rerun
		// replaces them instead of adding duplicates.
		DeleteServiceHelper.delete("bos_yzj_user", filters);

		int count = userIds.size();
		Map<Long, Long> backupIdMap = new HashMap<>(count);

		// One new backup id per user id, used as the row id and as the target when another user's
		// superior points at this user.
		long[] yzjUserIdArr = ORM.create().genLongIds("bos_yzj_user", count);
		int index = 0;
		for (Long userIdObj : userIds) {
			long userId = userIdObj.longValue();
			backupIdMap.put(userId, yzjUserIdArr[index++]);
		}

		// All users are saved in one call here, with no batching.
		saveUser(taskId, syncBackupType, userIds, backupIdMap);
		return true;
	}

	/**
	 * 按过滤条件将ERP人员备份到bos_yzj_user实体
	 *
	 * @param taskId         任务id
	 * @param syncBackupType 备份类型
	 * @param filter         人员过滤条件
	 * @return 无人员时返回false
	 */
	public static boolean saveErpDataByFilter(long taskId, String syncBackupType, QFilter filter) {
		// Unlike the by-id variant, no earlier backup rows are removed first.
		QFilter[] filters = null;
		if (filter != null) {
			filters = new QFilter[] { filter };
		}
		String selectFields = "id";

		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters);
		// False is returned only when the query finds no users.
		if (Utils.isListEmpty(userCol)) {
			log.debug("无人员信息");
			return false;
		}

		int count = userCol.size();
		List<Long> userIds = new ArrayList<>(count);
		Map<Long, Long> backupIdMap = new HashMap<>(count);

		// Backup ids for all users are made up front and backupIdMap is shared by every batch, so
		// a superior in another batch of the same call still maps to its backup id.
		long[] yzjUserIdArr = ORM.create().genLongIds("bos_yzj_user", count);
		int index = 0;
		for (DynamicObject userObj : userCol) {
			long userId = userObj.getLong("id");
			backupIdMap.put(userId, yzjUserIdArr[index++]);
			userIds.add(userId);
		}

		BaseBatchHandler.handle(userIds, LIMIT_COUNT, list -> saveUser(taskId, syncBackupType, list, backupIdMap));
		return true;
	}

	/**
	 * Copies loaded bos_user records into new bos_yzj_user rows with ids from backupIdMap. Each
	 * entry row is rebuilt so that department and superior point at backup records.
	 */
	private static void saveUser(long taskId, String syncBackupType, List<Long> userIds, Map<Long, Long> backupIdMap) {
		if (CollectionUtils.isEmpty(userIds)) {
			return;
		}

		DynamicObject userType = BusinessDataServiceHelper.newDynamicObject("bos_user");
		DynamicObject[] userArr = BusinessDataServiceHelper.load(userIds.toArray(new Object[userIds.size()]),
				userType.getDataEntityType());
		if (userArr == null || userArr.length == 0) {
			return;
		}

		// 上级不在当前批次内的人员
		List<String> superiorOpenIds = new ArrayList<>(userArr.length);
		for (DynamicObject user : userArr) {
			DynamicObjectCollection baseEntryCol = user.getDynamicObjectCollection("entryentity");
			if (Utils.isListNotEmpty(baseEntryCol)) {
				for (DynamicObject baseEntry : baseEntryCol) {
					DynamicObject superiorObj = baseEntry.getDynamicObject("superior");
					if (superiorObj != null && !backupIdMap.containsKey(superiorObj.getLong("id"))) {
						superiorOpenIds.add(superiorObj.getString("useropenid"));
					}
				}
			}
		}

		// 获取上级人员
		Map<String, Long> superiorOpenIdMap = getBackupSuperiorId(taskId, syncBackupType, superiorOpenIds);

		int index = 0;
		DynamicObject[] backupObjArr = new DynamicObject[userArr.length];
		// Maps org numbers to backup org ids of the same task and type.
		Map<String, Long> orgNumberIdMap = YzjSyncImplUtils.getBackupOrgNumberIdMap(taskId, syncBackupType);
		for (DynamicObject user : userArr) {
			long userId = user.getLong("id");
			DynamicObject backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_user");
			// The copy brings the source id with it, so the id is set afterwards to the backup id;
			// the user field keeps the link to the source record.
			DynamicObjectUtils.copy(user, backupObj);
			backupObj.set("id", backupIdMap.get(userId));

			backupObj.set("task", taskId);
			backupObj.set("backuptype", syncBackupType);
			backupObj.set("user", user.getLong("id"));

			DynamicObjectCollection baseEntryCol = user.getDynamicObjectCollection("entryentity");
			if (Utils.isListNotEmpty(baseEntryCol)) {
				DynamicObjectCollection entryEntityCol = backupObj.getDynamicObjectCollection("entryentity");
				// Copied entries are cleared and rebuilt so that department and superior refer to
				// backup records instead of source records.
				entryEntityCol.clear();

				DynamicObjectType entityType = entryEntityCol.getDynamicObjectType();
				for (DynamicObject baseEntry : baseEntryCol) {
					DynamicObject dptEntity = new DynamicObject(entityType);
					dptEntity.set("seq", baseEntry.get("seq"));
					dptEntity.set("position", baseEntry.get("position"));
					dptEntity.set("isincharge", baseEntry.get("isincharge"));
					// 兼职情况
					dptEntity.set("ispartjob", baseEntry.get("ispartjob"));

					// 获取上级(上级可能不在当前批次内)
					DynamicObject superiorObj = baseEntry.getDynamicObject("superior");
					if (superiorObj != null) {
						// 优先按openId取备份数据表中的上级, 否则用当前批次的备份标识
						Long superiorId = superiorOpenIdMap.get(superiorObj.getString("useropenid"));
						if (superiorId == null) {
							dptEntity.set("superior", backupIdMap.get(superiorObj.getLong("id")));
						} else {
							dptEntity.set("superior", superiorId);
						}
					}

					DynamicObject org = baseEntry.getDynamicObject("dpt");
					if (org != null) {
						// An org number with no backup org gives a null department.
						dptEntity.set("dpt", orgNumberIdMap.get(org.getString("number")));
					}

					entryEntityCol.add(dptEntity);
				}

			}

			backupObjArr[index++] = backupObj;
		}

		// Each call to this method saves all its rows in a single save.
		SaveServiceHelper.save(backupObjArr);
	}

	/**
	 * 获取不在当前批次人员内的上级
	 *
	 * @param taskId          任务id
	 * @param syncBackupType  备份类型
	 * @param superiorOpenIds 上级openId
	 * @return openId与备份id的映射
	 */
	private static Map<String, Long> getBackupSuperiorId(long taskId, String syncBackupType,
			List<String> superiorOpenIds) {
		// An empty list returns an empty map without querying.
		Map<String, Long> superiorOpenIdMap = new HashMap<>(superiorOpenIds.size());
		if (superiorOpenIds.isEmpty()) {
			return superiorOpenIdMap;
		}

		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter backupTypeFilter = new QFilter("backuptype", "=", syncBackupType);
		QFilter openIdFilter = new QFilter("useropenid", "in", superiorOpenIds);
		QFilter[] filters = new QFilter[] { taskFilter, backupTypeFilter, openIdFilter };

		// Only backup rows of the same task and backup type are looked up.
		DynamicObjectCollection userObjCol = QueryServiceHelper.query("bos_yzj_user", "id,useropenid", filters);
		if (userObjCol == null || userObjCol.isEmpty()) {
			return superiorOpenIdMap;
		}

		for (DynamicObject userObj : userObjCol) {
			// If several rows share an openId, the last one read wins.
			superiorOpenIdMap.put(userObj.getString("useropenid"), userObj.getLong("id"));
		}

		return superiorOpenIdMap;
	}
}
