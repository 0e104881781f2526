/*
 * Builds user sync reports by comparing user records fetched from the yzj side with the erp side's
 * users, matched by openId, then phone, then email. The public entry points run one pipeline. It
 * fetches yzj data and stores its admin and part-job lists in contextParam, then loads erp users
 * and scans them for duplicates and phones unknown to yzj. Next it cleans and flags the yzj users,
 * takes backups, and finally compares the two sides. A set of bad openIds, phones and emails, kept
 * in the yzj data map under one key, is shared by every step. Each step passes its SyncReport
 * lists to YzjSyncReport.add.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.base.utils.msg.UserMessage;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.Utils;
import kd.bos.org.utils.YzjDiffUtils;
import kd.bos.org.yunzhijia.diff.IGetBizData;
import kd.bos.org.yunzhijia.diff.impl.YzjSyncReport;
import kd.bos.org.yunzhijia.diff.impl.utils.YzjSyncCache;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.DifferenceType;
import kd.bos.org.yunzhijia.model.SyncContextParam;
import kd.bos.org.yunzhijia.model.SyncReport;
import kd.bos.org.yunzhijia.model.SyncReportEntry;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserDeptPos;
import kd.bos.org.yunzhijia.model.UserJobPropertyEnum;
import kd.bos.orm.util.CollectionUtils;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.user.YzjUserModel;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * Holds no mutable state of its own beyond contextParam. Each report method stamps taskId, and the
 * shared error set travels inside the yzj data map from step to step.
 */
public class UserSyncReport {

	private static final Log log = LogFactory.getLog(UserSyncReport.class);
	/**
	 * Key of the shared error set inside yzjData. findYzjCacheUser and initYzjData each reuse the
	 * set if present or create it, so entries flagged in one pass are seen by the next.
	 */
	private static final String KEY_ERROR_OPENID_AND_PHONE_SET = "errorOpenIdAndPhoneSet";
	/**
	 * Full-width comma used to join superior names. substringBeforeLast later strips the trailing
	 * one, so "A，B，" is shown as "A，B".
	 */
	private static final String SPLIT_CHINESE_COMMA = "，";
	private final long taskId;
	private final YzjConfig yzjConfig;

	/**
	 * Besides the task id and config, this object carries the admin and part-job lists that
	 * createCommon stores and that getYzjOrgAdmin and getYzjPartJob read back.
	 */
	protected SyncContextParam contextParam;

	public UserSyncReport(SyncContextParam contextParam) {

		this.contextParam = contextParam;
		// taskId and yzjConfig are read once here. Later reports and backups use these copies,
		// while the org, admin and part-job lists are always read live from contextParam.
		this.taskId = contextParam.getTaskId();
		this.yzjConfig = contextParam.getYzjConfig();
	}

	/**
	 * 生成报告
	 * 
	 * @return
	 */
	public boolean create() {

		// Without an org list no user can be placed in a department, so the run stops early. It
		// writes one error report and does not call createCommon.
		if (Utils.isListEmpty(contextParam.getOrgList())) {
			String msg = UserMessage.getMessage("M00046");
			createGetDataErrorReport(msg);
			return false;
		}

		// true selects the full comparison: field rules, status, jobs, and add/disable/enable
		// reports.
		return createCommon(true);
	}

	/**
	 * 校验所有人是否有openId是否重复
	 */
	public boolean checkOpenId() {

		return createCommon(false);
	}

	/**
	 * Runs the pipeline in a fixed order and returns false after writing an error report on the
	 * first fetch failure. Progress messages go to YzjSyncCache between steps so the caller can
	 * show which phase is running.
	 */
	private boolean createCommon(boolean isCompareAll) {

		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在获取云之家的人员信息，请稍等。", "UserSyncReport_0", "bos-org-formplugin"));
		IGetBizData yzj = new GetYzjUserDataImpl(contextParam.getYzjConfig());
		Map<String, Object> yzjData = yzj.getBizData();
		// A null or empty result means nothing came back from the yzj side. The message code
		// differs from the one used for a missing org list.
		if (yzjData == null || yzjData.isEmpty()) {
			String msg = UserMessage.getMessage("M00047");
			createGetDataErrorReport(msg);
			return false;
		}

		// The fetch result can carry an error text instead of data. YzjDiffUtils extracts it, and
		// any non-blank text ends the run with that text as the report note.
		String msg = YzjDiffUtils.getErrorMessage(yzjData);
		if (StringUtils.isNotBlank(msg)) {
			createGetDataErrorReport(msg);
			return false;
		}
		List<Map<String, Object>> yzjUserList = (List<Map<String, Object>>) yzjData
				.get("yzj_user");
		// The map may be non-empty yet hold no users. That case is reported with the same message
		// as an empty fetch.
		if (Utils.isListEmpty(yzjUserList)) {
			msg = UserMessage.getMessage("M00047");
			createGetDataErrorReport(msg);
			return false;
		}

		List<Map<String, Object>> yzjAdminList = (List<Map<String, Object>>) yzjData
				.get("yzj_orgadmin");
		// Stored on contextParam rather than passed along, because getYzjOrgAdmin reads it from
		// there during initYzjData.
		contextParam.setAdminList(yzjAdminList);

		List<Map<String, Object>> yzjPartJobList = (List<Map<String, Object>>) yzjData
				.get("yzj_userpartjob");
		// Also read back from contextParam, by getYzjPartJob during initYzjData.
		contextParam.setPartJobList(yzjPartJobList);

		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在获取当前系统的人员信息，请稍等。", "UserSyncReport_1", "bos-org-formplugin"));
		// The erp side is loaded before the yzj users are cleaned. findYzjCacheUser below can
		// append extra users fetched from the service to yzj_user, and those users must still pass
		// through initYzjData's normalization and checks.
		Map<String, Object> erpData = getErpData();
		Set<String> erpEnableUser = new HashSet<>();
		// erpEnableUser is filled here with the phones and emails of enabled erp users. It is
		// consumed only at the end of createReport by filterEnableErpPhoneAndEmail.
		findYzjCacheUser(yzjData, erpData, erpEnableUser);

		if (!initYzjData(yzjData)) {
			return false;
		}

		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在备份云之家的人员信息，请稍等。", "UserSyncReport_2", "bos-org-formplugin"));
		// 备份云之家数据
		UserSyncBackup.saveYzjData(taskId, yzjData, yzjConfig);
		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在备份当前系统的人员信息，请稍等。", "UserSyncReport_3", "bos-org-formplugin"));
		// 备份系统数据
		UserSyncBackup.saveErpDataByFilter(taskId, "before", null);
		UserSyncBackup.saveErpDataByFilter(taskId, "after", null);

		YzjSyncCache.updateTaskProgress(ResManager.loadKDString("正在执行人员信息的差异对比，请稍等。", "UserSyncReport_4", "bos-org-formplugin"));
		// The same yzjData and erpData maps are mutated by createReport. Matched users are removed
		// from both lists, so nothing after this call should expect the full lists.
		createReport(yzjData, erpData, erpEnableUser, isCompareAll);

		return true;
	}

	/**
	 * 初始化云之家数据
	 * 
	 * @param yzjData
	 * @return
	 */
	private boolean initYzjData(Map<String, Object> yzjData) {

		List<Map<String, Object>> yzjUserList = (List<Map<String, Object>>) yzjData
				.get("yzj_user");
		Map<String, String> openIdNameMap = new HashMap<>();
		// 对部门上级处理
		initYzjSuperior(yzjData, yzjUserList, openIdNameMap);

		List<Map<String, Object>> yzjOrgList = contextParam.getOrgList();
		Map<String, String> departmentMap = new HashMap<>();
		// The department id to name map doubles as the sync scope. Main jobs in departments not
		// listed get no entry, and part jobs in them are removed.
		if (Utils.isListNotEmpty(yzjOrgList)) {
			// 转map对人员主任职和兼任职做映射
			for (Map<String, Object> orgMap : yzjOrgList) {
				departmentMap.put(orgMap.get("id").toString(), orgMap.get("name").toString());
			}
		}

		// Reuses the set created by findYzjCacheUser when present, and puts it back so both passes
		// write into one object.
		Set<String> errorOpenIdAndPhoneSet = (Set<String>) yzjData.get(KEY_ERROR_OPENID_AND_PHONE_SET);
		if (errorOpenIdAndPhoneSet == null) {
			errorOpenIdAndPhoneSet = new HashSet<>(yzjOrgList.size());
		}
		yzjData.put(KEY_ERROR_OPENID_AND_PHONE_SET, errorOpenIdAndPhoneSet);
		// 查询组织下的管理员(map key:人员openId)
		Map<String, List<Map<String, Object>>> userAdminMap = getYzjOrgAdmin();
		// 查询兼任职(map key:人员openId)
		Map<String, List<UserDeptPos>> userPartJobMap = getYzjPartJob(userAdminMap);
		List<Map<String, Object>> superadminNameList = new ArrayList<>();
		List<Map<String, Object>> discardList = new ArrayList<>();
		List<Map<String, Object>> duplicatePhoneUserList = new ArrayList<>();
		Map<String, Map<String, Object>> phoneMap = new HashMap<>();
		List<Map<String, Object>> duplicateEmailUserList = new ArrayList<>();
		Map<String, Map<String, Object>> emailMap = new HashMap<>();
		// An explicit iterator is used because some users are removed mid-loop. Others are only
		// collected here and removed with removeAll after the loop.
		Iterator<Map<String, Object>> iterator = yzjUserList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> yzjUser = iterator.next();
			Object birthday = yzjUser.get("birthday");
			// Birthdays end up as Date values, parsed from "yyyy-MM-dd" strings when needed.
			// isUserDiff only treats a yzj birthday as set when it is a Date.
			if (StringUtils.isNotBlank(birthday)) {
				if (birthday instanceof Date) {
					yzjUser.put("birthday", birthday);
				} else {
					yzjUser.put("birthday", Utils.strToDate(birthday.toString(), "yyyy-MM-dd"));
				}
			}

			Object headSculpture = yzjUser.get("photoUrl");
			// The endsWith check keeps the suffix from being appended twice. For example,
			// "...?id=7" becomes "...?id=7&spec=80", and a URL already ending that way is left as
			// is.
			if (StringUtils.isNotBlank(headSculpture) && !headSculpture.toString().endsWith("&spec=80")) {
				headSculpture = headSculpture + "&spec=80";
				yzjUser.put("photoUrl", headSculpture);
			}

			String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString();
			String phone = Utils.nullToEmpty(yzjUser.get("phone")).toString();
			String email = Utils.nullToEmpty(yzjUser.get("email")).toString();
			// 必须有openId，没有openId的人员直接移除
			if (StringUtils.isBlank(openId)) {
				if (StringUtils.isNotBlank(phone)) {
					errorOpenIdAndPhoneSet.add(phone);
				} else if (StringUtils.isNotBlank(email)) {
					errorOpenIdAndPhoneSet.add(email);
				}
				iterator.remove();
				continue;
			}
			// 手机和邮箱双为空的人员，同步的时候就丢弃
			if (StringUtils.isBlank(phone) && StringUtils.isBlank(email)) {
				discardList.add(yzjUser);
				errorOpenIdAndPhoneSet.add(openId);
				continue;
			}

			// Attaches the main-job and part-job lists to the user map. This runs only for users
			// that passed the openId and contact checks above.
			initUserPosition(yzjUser, userAdminMap, userPartJobMap, departmentMap, openIdNameMap);

			// Matched by the exact name string. Both openId and phone are flagged so an erp user
			// holding either is skipped rather than disabled or updated.
			if ("administrator".equals(String.valueOf(yzjUser.get("name")))) {
				superadminNameList.add(yzjUser);
				errorOpenIdAndPhoneSet.add(openId);
				// 将超级管理员的手机号标识为错误手机，后期新用户判断是否这个手机的时候，如果是这个手机的就直接判定为错误openid或错误手机的就跳过
				errorOpenIdAndPhoneSet.add(phone);
				iterator.remove();
				continue;
			}

			// 出现了相同手机号的人员，生成异常报告
			if (StringUtils.isNotBlank(phone)) {
				Map<String, Object> phoneUser = phoneMap.get(phone);
				if (phoneUser != null) {
					// 将手机号一样的人员添加的集合中，方便后期生成异常报告
					if (duplicatePhoneUserList.isEmpty()) {
						duplicatePhoneUserList.add(phoneUser);
					}
					duplicatePhoneUserList.add(yzjUser);
					phoneMap.put(phone, yzjUser);
					// 将openId和手机号加入异常集合，后期新用户同步和离职处理的时候，只要是加入了这个集合的，都不进行处理
					errorOpenIdAndPhoneSet.add(openId);
					errorOpenIdAndPhoneSet.add(phone);
					// The continue skips the email check, so a user already flagged for a
					// duplicate phone is never also listed as a duplicate email.
					continue;
				}
				// 没有相同的号码，缓存到phone中
				phoneMap.put(phone, yzjUser);
			}

			if (StringUtils.isNotBlank(email)) {
				Map<String, Object> emailUser = emailMap.get(email);
				if (emailUser == null) {
					emailMap.put(email, yzjUser);
					// The first user seen with an email just registers it. The code below runs
					// only from the second user with that email onward, and follows the same
					// earlier-holder rule as phones.
					continue;
				}
				// 将邮箱一样的人员添加的集合中，方便后期生成异常报告
				if (duplicateEmailUserList.isEmpty()) {
					duplicateEmailUserList.add(emailUser);
				}
				duplicateEmailUserList.add(yzjUser);
				emailMap.put(email, yzjUser);
				// 将openId和邮箱加入异常集合，后期新用户同步和离职处理的时候，只要是加入了这个集合的，都不进行处理
				errorOpenIdAndPhoneSet.add(openId);
				errorOpenIdAndPhoneSet.add(email);
			}
		}

		// 将姓名丢弃的人员保存到备份表
		if (!superadminNameList.isEmpty()) {
			UserSyncBackup.saveYzjData(taskId, superadminNameList, yzjConfig);
			// 生成姓名丢弃的报告
			createSuperadminNameReport(superadminNameList);
		}

		// 将手机和邮箱双为空的人员保存到备份表
		if (!discardList.isEmpty()) {
			UserSyncBackup.saveYzjData(taskId, discardList, yzjConfig);
			// 生成手机和邮箱双为空的报告
			createDiscardReport(discardList);
			// Removal happens only after the loop because discarded users were kept in the list
			// while it was being iterated.
			yzjUserList.removeAll(discardList);
		}

		if (!duplicatePhoneUserList.isEmpty()) {
			// 将相同手机号的人员保存到备份表
			UserSyncBackup.saveYzjData(taskId, duplicatePhoneUserList, yzjConfig);

			// 生成手机号重复的异常报告
			createDuplicatePhoneReport(duplicatePhoneUserList, true);

			// 将相同手机号的人员从yzjUserList中移除，后期不继续对比和同步
			yzjUserList.removeAll(duplicatePhoneUserList);
		}

		if (!duplicateEmailUserList.isEmpty()) {
			// 将相同邮箱的人员保存到备份表
			UserSyncBackup.saveYzjData(taskId, duplicateEmailUserList, yzjConfig);

			// 生成邮箱重复的异常报告
			createDuplicateEmailReport(duplicateEmailUserList, true);

			// 将相同邮箱的人员从yzjUserList中移除，后期不继续对比和同步
			yzjUserList.removeAll(duplicateEmailUserList);
		}

		return true;
	}

	/**
	 * 云之家人员部门上级处理
	 * 
	 * @param yzjData
	 * @param yzjUserList
	 * @param openIdNameMap
	 */
	private void initYzjSuperior(Map<String, Object> yzjData, List<Map<String, Object>> yzjUserList,
			Map<String, String> openIdNameMap) {

		List<Map<String, Object>> superiorList = (List<Map<String, Object>>) yzjData
				.get("yzj_superior");
		Map<String, List<String>> superiorMap = new HashMap<>(superiorList.size());
		for (Map<String, Object> yzjDataMap : superiorList) {
			// String.valueOf turns a missing value into the text "null", so rows without an openId
			// collect under that key.
			String openId = String.valueOf(yzjDataMap.get("openId"));
			String leaderOpenId = String.valueOf(yzjDataMap.get("leaderOpenId"));
			// A list is created only the first time an openId appears. Later rows for the same
			// openId append to the stored list.
			List<String> leaderOpenIds = superiorMap.get(openId);
			if (!superiorMap.containsKey(openId)) {
				leaderOpenIds = new ArrayList<>();
			}

			leaderOpenIds.add(leaderOpenId);
			superiorMap.put(openId, leaderOpenIds);
		}

		for (Map<String, Object> userDataMap : yzjUserList) {
			String openId = String.valueOf(userDataMap.get("openId"));
			openIdNameMap.put(openId, String.valueOf(userDataMap.get("name")));
			List<String> leaderOpenIds = superiorMap.get(openId);
			if (leaderOpenIds == null) {
				leaderOpenIds = new ArrayList<>(0);
			}

			userDataMap.put("leaderOpenId", leaderOpenIds);
		}
	}

	/**
	 * 创建获取数据错误的报告
	 * 
	 * @param msg
	 */
	private void createGetDataErrorReport(String msg) {

		List<SyncReport> reportList = new ArrayList<>(1);

		String userId = RequestContext.get().getUserId();
		String curTime = Long.toString(Calendar.getInstance().getTimeInMillis());

		SyncReport report = new SyncReport();
		report.setTaskId(this.taskId);
		report.setStatus(3);
		report.setDataType(DifferenceType.USER.getKey());
		report.setModifier(userId);
		report.setModifyTime(curTime);

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setOperation("manual");
		reportEntry.setNote(msg);
		entryList.add(reportEntry);

		reportList.add(report);

		YzjSyncReport.add(reportList);
	}

	/**
	 * 对人员的主兼任职岗位和负责人属性设置
	 *
	 */
	private void initUserPosition(Map<String, Object> yzjUser, Map<String, List<Map<String, Object>>> userAdminMap,
			Map<String, List<UserDeptPos>> userPartJobMap, Map<String, String> departmentMap,
			Map<String, String> openIdNameMap) {

		String openId = yzjUser.get("openId").toString();
		List<UserDeptPos> mainJobList = new ArrayList<>(1);
		String yzjOrgId = Utils.nullToEmpty(yzjUser.get("orgId")).toString().trim();
		if (StringUtils.isNotBlank(yzjOrgId)) {
			String yzjOrgName = departmentMap.get(yzjOrgId);
			if (StringUtils.isNotBlank(yzjOrgName)) {
				String orgUserType = Utils.nullToEmpty(yzjUser.get("orgUserType")).toString().trim();
				boolean isInCharge = "1".equals(orgUserType);
				UserDeptPos mainJob = new UserDeptPos(Utils.nullToEmpty(yzjUser.get("name")).toString(), openId, yzjOrgId, isInCharge,
						false, String.valueOf(yzjUser.get("jobTitle")));
				mainJob.setOrgName(departmentMap.get(yzjOrgId));
				List<String> superiorIds = (List<String>) yzjUser.get("leaderOpenId");
				if (Utils.isListNotEmpty(superiorIds)) {
					List<Map<String, String>> superiorList = new ArrayList<>(superiorIds.size());
					for (String superiorId : superiorIds) {
						Map<String, String> superiorMap = new HashMap<>();
						// An unknown superior gets an empty name, which genSuperiorCompareInfo
						// later skips. Superiors outside the fetched user list therefore never
						// take part in the superior comparison.
						superiorMap.put(superiorId, Utils.nullToEmpty(openIdNameMap.get(superiorId)).toString());
						superiorList.add(superiorMap);
					}

					mainJob.setSuperiorList(superiorList);
				}
				mainJobList.add(mainJob);

			}
		}
		yzjUser.put(UserJobPropertyEnum.MAIN_JOB.getKey(), mainJobList);

		List<Map<String, Object>> adminList = userAdminMap.get(openId);
		if (adminList == null) {
			adminList = new ArrayList<>(0);
		}
		List<UserDeptPos> partJobList = userPartJobMap.get(openId);
		if (partJobList != null) {
			// 判断兼任职部门是否在当前同步范围内，不在就删除这个兼任
			Iterator<UserDeptPos> iterator = partJobList.iterator();
			while (iterator.hasNext()) {
				UserDeptPos partJob = iterator.next();
				String partJobOrg = partJob.getYzjOrgId();
				if (StringUtils.isBlank(partJobOrg)) {
					iterator.remove();
					continue;
				}
				String orgName = departmentMap.get(partJobOrg);
				if (StringUtils.isBlank(orgName)) {
					iterator.remove();
					continue;
				}
				partJob.setOrgName(orgName);
				// Marks the part job in charge if any admin row of this user has the same
				// departmentId. This can only turn the flag on, never off.
				for (Map<String, Object> adminMap : adminList) {
					if (partJobOrg.equals(String.valueOf(adminMap.get("departmentId")))) {
						partJob.setInCharge(true);
						break;
					}
				}
			}
			yzjUser.put(UserJobPropertyEnum.PART_JOB.getKey(), partJobList);
		}
	}

	/**
	 * 查询组织管理员
	 * 
	 * @return
	 */
	private Map<String, List<Map<String, Object>>> getYzjOrgAdmin() {

		List<Map<String, Object>> yzjAdminList = contextParam.getAdminList();

		Map<String, List<Map<String, Object>>> userAdminMap = new HashMap<>();
		if (Utils.isListNotEmpty(yzjAdminList)) {
			for (Map<String, Object> yzjAdmin : yzjAdminList) {
				Object openIdObj = yzjAdmin.get("openId");
				if (StringUtils.isBlank(openIdObj)) {
					continue;
				}

				String openId = openIdObj.toString();
				List<Map<String, Object>> adminList = userAdminMap.get(openId);
				if (adminList == null) {
					adminList = new ArrayList<>(1);
				}
				adminList.add(yzjAdmin);
				userAdminMap.put(openId, adminList);
			}
		}
		return userAdminMap;
	}

	/**
	 * 查询兼任职
	 * 
	 * @return
	 */
	private Map<String, List<UserDeptPos>> getYzjPartJob(Map<String, List<Map<String, Object>>> userAdminMap) {

		List<Map<String, Object>> yzjPartJobList = contextParam.getPartJobList();

		Map<String, List<UserDeptPos>> userPartJobMap = new HashMap<>();
		if (Utils.isListNotEmpty(yzjPartJobList)) {
			for (Map<String, Object> partJob : yzjPartJobList) {
				Object openIdObj = partJob.get("openId");
				if (StringUtils.isBlank(openIdObj) || StringUtils.isBlank(partJob.get("orgId"))) {
					continue;
				}
				String openId = openIdObj.toString();
				List<UserDeptPos> partJobList = userPartJobMap.get(openId);
				if (partJobList == null) {
					partJobList = new ArrayList<>(1);
				}

				UserDeptPos pos = new UserDeptPos();
				pos.setPartJob(true);
				String yzjOrgId = String.valueOf(partJob.get("orgId"));
				pos.setYzjOrgId(yzjOrgId);
				pos.setJobTitle(String.valueOf(partJob.get("jobTitle")));
				pos.setOpenId(openId);

				boolean isInCharge = false;
				if (StringUtils.isNotBlank(yzjOrgId)) {
					List<Map<String, Object>> adminList = userAdminMap.get(openId);
					if (adminList != null) {
						for (Map<String, Object> adminMap : adminList) {
							if (yzjOrgId.equals(Utils.nullToEmpty(adminMap.get("departmentId").toString()))) {
								isInCharge = true;
								break;
							}
						}
					}
				}
				pos.setInCharge(isInCharge);
				partJobList.add(pos);
				userPartJobMap.put(openId, partJobList);
			}
		}

		return userPartJobMap;
	}

	/**
	 * 查询系统的人员数据
	 * 
	 * @return
	 */
	private Map<String, Object> getErpData() {

		IGetBizData erp = new GetErpUserDataImpl();
		Map<String, Object> erpData = erp.getBizData();
		List<Map<String, Object>> erpUserList = (List<Map<String, Object>>) erpData
				.get("erp_user");
		if (Utils.isListNotEmpty(erpUserList)) {
			Map<String, Map<String, List<UserDeptPos>>> erpUserDeptMap = (Map<String, Map<String, List<UserDeptPos>>>) erpData
					.get("erp_user_org");
			Map<String, List<UserDeptPos>> mainJobMap = erpUserDeptMap
					.get(UserJobPropertyEnum.MAIN_JOB.getKey());
			Map<String, List<UserDeptPos>> partJobMap = erpUserDeptMap
					.get(UserJobPropertyEnum.PART_JOB.getKey());
			for (Map<String, Object> userMap : erpUserList) {
				String openId = String.valueOf(userMap.get("openId"));
				userMap.put(UserJobPropertyEnum.MAIN_JOB.getKey(), mainJobMap.get(openId));
				userMap.put(UserJobPropertyEnum.PART_JOB.getKey(), partJobMap.get(openId));
			}
		}

		return erpData;
	}

	/**
	 * 生成同步报告
	 * 
	 * @param yzjData
	 * @param erpData
	 */
	private void createReport(final Map<String, Object> yzjData, final Map<String, Object> erpData,
			Set<String> erpEnableUser, boolean isCompareAll) {

		log.debug("开始生成金蝶云和云之家的信息差异报告");

		List<Map<String, Object>> yzjList = (List<Map<String, Object>>) yzjData
				.get("yzj_user");
		if (Utils.isListEmpty(yzjList)) {
			String msg = UserMessage.getMessage("M00047");
			createGetDataErrorReport(msg);
			return;
		}

		List<Map<String, Object>> erpList = (List<Map<String, Object>>) erpData
				.get("erp_user");

		// 找出需要更新的信息
		List<CompareRule> userRules = UserCompareRuleSingleton.getInstance().getRules();

		// 云之家与金蝶云有差异的人员集合
		Map<String, SyncReport> proReportMap = new HashMap<>();

		// This set now holds entries from both findYzjCacheUser and initYzjData.
		Set<String> errorOpenIdAndPhoneSet = (Set<String>) yzjData.get(KEY_ERROR_OPENID_AND_PHONE_SET);
		// 用户缺少姓名
		List<Map<String, Object>> errorNameList = new ArrayList<>();
		// 禁用的人员，包括金蝶云比云之家多出来的人员或者需要禁用的用户
		List<Map<String, Object>> disableList = new ArrayList<>();
		// 金蝶云禁用但云之家启用，需要启用
		List<Map<String, Object>> enableList = new ArrayList<>();

		// 工号更新为0
		List<String> updateNumberList = new ArrayList<>();

		// 遍历金蝶云的信息
		// openId
		Map<String, Map<String, Object>> openIdErpMap = new HashMap<>(erpList.size());
		// phone
		Map<String, Map<String, Object>> phoneErpMap = new HashMap<>(erpList.size());
		// email
		Map<String, Map<String, Object>> emailErpMap = new HashMap<>(erpList.size());
		// Superadmins and flagged users are removed from erpList so they can never end up in the
		// disable report. Disabled users stay in erpList but are not indexed. They therefore
		// cannot be matched, reach disableList through addAll, and are then skipped by
		// saveDisableReport because their enable value is "0".
		for (Iterator<Map<String, Object>> erpIter = erpList.iterator(); erpIter.hasNext();) {
			Map<String, Object> erpUser = erpIter.next();

			// 排除管理员
			if (isSuperAdmin(erpUser)) {
				erpIter.remove();
				continue;
			}

			if (isErrorUser(erpUser, errorOpenIdAndPhoneSet)) {
				erpIter.remove();
				continue;
			}

			// 禁用的人员不需要同步
			if (!isEnable(erpUser)) {
				continue;
			}
			Object erpOpenId = erpUser.get("useropenid");
			Object erpPhone = erpUser.get("phone");
			Object erpEmail = erpUser.get("email");

			// When two erp users share a key, the later one wins in the map.
			if (null != erpOpenId && !StringUtils.isBlank(String.valueOf(erpOpenId))) {
				// 如果已经有了相同的openId，也不影响，除非金蝶云里面的openId真的是相同的。
				openIdErpMap.put(String.valueOf(erpOpenId), erpUser);
			}

			if (null != erpPhone && !StringUtils.isBlank(String.valueOf(erpPhone))) {
				phoneErpMap.put(String.valueOf(erpPhone), erpUser);
			}

			if (null != erpEmail && !StringUtils.isBlank(String.valueOf(erpEmail))) {
				emailErpMap.put(String.valueOf(erpEmail), erpUser);
			}
		}

		// 匹配金蝶云和云之家相同openId、手机号或邮箱的人员，找出差异。
		final String eid = yzjConfig.getEid();
		for (Iterator<Map<String, Object>> yzjIter = yzjList.iterator(); yzjIter.hasNext();) {
			Map<String, Object> yzjUser = yzjIter.next();
			// 空姓名跳过
			Object name = yzjUser.get("name");
			if (StringUtils.isBlank(name)) {
				errorNameList.add(yzjUser);
				yzjIter.remove();
				continue;
			}
			// Catches names that are the literal word null, in any case and with quotes stripped.
			// For example, "\"NULL\"" becomes "null" and is rejected.
			if ("null".equals(name.toString().toLowerCase().replaceAll("\"", ""))) {
				errorNameList.add(yzjUser);
				yzjIter.remove();
				continue;
			}
			// eid and tid are both set to the configured eid, so the eid and tid rules compare the
			// erp values against the config rather than against yzj data.
			yzjUser.put("eid", eid);
			yzjUser.put("tid", eid);

			String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString();

			if (isErrorUser(yzjUser, errorOpenIdAndPhoneSet)) {
				yzjIter.remove();
				continue;
			}

			// An empty map means no match. The yzj user then stays in yzjList and later gets an
			// add report.
			Map<String, Object> erpUser = matchErpUser(yzjUser, openIdErpMap, phoneErpMap, emailErpMap);
			if (!CollectionUtils.isEmpty(erpUser)) {

				// In full mode a rule produces an entry only when its check reports a difference.
				// The eid and tid rules are skipped when the config eid is null or equals the
				// trimmed erp value. The number rule goes through isJobNoDiff, and all other rules
				// go through isUserDiff.
				if (isCompareAll) {
					// 对比启用状态
					isStatusDiff(yzjUser, erpUser, disableList, enableList);
					for (CompareRule cr : userRules) {
						if ("eid".equals(cr.getDestFld())) {
							if (eid == null || eid.equals(String.valueOf(erpUser.get("eid")).trim())) {
								continue;
							}
						} else if ("tid".equals(cr.getDestFld())) {
							if (eid == null || eid.equals(String.valueOf(erpUser.get("tid")).trim())) {
								continue;
							}
						} else if ("number".equals(cr.getDestFld())) {
							// 对比工号
							if (!isJobNoDiff(yzjUser, erpUser, updateNumberList)) {
								continue;
							}
						} else {
							if (!isUserDiff(yzjUser, erpUser, cr)) {
								continue;
							}
						}

						// The first difference creates the user's report, and later rules and job
						// comparisons add entries to that same object through proReportMap.
						SyncReport report = proReportMap.get(openId);
						if (report == null) {
							report = genDiffProReport(yzjUser, erpUser);
						}

						// 生成差异报告
						addDiffProSyncReportEntry(report, yzjUser, erpUser, cr);
						proReportMap.put(openId, report);
					}

					// 判断主兼任职的差异
					createUserPositionReport(yzjUser, erpUser, proReportMap);
				} else {
					// In openId-check mode only the eid, useropenid and fuid rules are compared.
					// All other rules are skipped without a check.
					for (CompareRule cr : userRules) {
						String erpField = cr.getDestFld();
						if ("eid".equals(erpField) || "useropenid".equals(erpField) || "fuid".equals(erpField)) {
							if (!isUserDiff(yzjUser, erpUser, cr)) {
								continue;
							}
						} else {
							continue;
						}

						SyncReport report = proReportMap.get(openId);
						if (report == null) {
							report = genDiffProReport(yzjUser, erpUser);
						}

						// 生成差异报告
						addDiffProSyncReportEntry(report, yzjUser, erpUser, cr);
						proReportMap.put(openId, report);
					}
				}

				// Removing the pair from both lists keeps the user out of the add report and the
				// erp user out of the disable report.
				yzjIter.remove();
				erpList.remove(erpUser);
			}
		}

		// Order matters here. disableList is extended with the unmatched erp users before
		// filtering, and filterEnableErpPhoneAndEmail must run before both save calls.
		if (isCompareAll) {
			// 生成缺少姓名的报告
			createInvalidNameReport(errorNameList);

			// 云之家有，金蝶云没有的，生成新增报告
			saveAddNewReport(yzjList, errorOpenIdAndPhoneSet);

			// 生成禁用的报告
			disableList.addAll(erpList);
			filterEnableErpPhoneAndEmail(disableList, enableList, erpEnableUser);

			saveDisableReport(disableList, errorOpenIdAndPhoneSet);

			// 生成启用的报告
			saveEnableReport(enableList, errorOpenIdAndPhoneSet);
		}

		// 保存有差异的人员
		saveDiffProReport(proReportMap);
	}

	/**
	 * 依次通过openId、手机号、邮箱匹配金蝶云的人员，匹配不到返回空map
	 */
	private Map<String, Object> matchErpUser(Map<String, Object> dtYzj,
			Map<String, Map<String, Object>> openIdErpMap, Map<String, Map<String, Object>> phoneErpMap,
			Map<String, Map<String, Object>> emailErpMap) {
		String yzjOpenId = String.valueOf(dtYzj.get("openId"));
		Map<String, Object> dtErp = openIdErpMap.get(yzjOpenId);
		if (!CollectionUtils.isEmpty(dtErp)) {
			return dtErp;
		}
		Object yzjPhone = dtYzj.get("phone");
		if (null != yzjPhone && StringUtils.isNotBlank(String.valueOf(yzjPhone))) {
			// 再找手机号
			dtErp = phoneErpMap.get(String.valueOf(yzjPhone));
			if (!CollectionUtils.isEmpty(dtErp)) {
				return dtErp;
			}
		}
		Object yzjEmail = dtYzj.get("email");
		if (null != yzjEmail && StringUtils.isNotBlank(String.valueOf(yzjEmail))) {
			// 再找邮箱
			dtErp = emailErpMap.get(String.valueOf(yzjEmail));
			if (!CollectionUtils.isEmpty(dtErp)) {
				return dtErp;
			}
		}
		return new HashMap<>(0);
	}

	/**
	 * <p>
	 * 如果云之家跟金蝶云相同的手机或邮箱已在苍穹系统中启用，则不需要进行启用或禁用操作
	 * </p>
	 */
	private void filterEnableErpPhoneAndEmail(List<Map<String, Object>> disableList,
			List<Map<String, Object>> enableList, Set<String> erpEnableUserIncludePhoneAndEmail) {
		// 存储所有启用用户的手机号，删除对应的禁用记录
		if (CollectionUtils.isEmpty(erpEnableUserIncludePhoneAndEmail)) {
			return;
		}
		Map<String, Object> disableObj;
		// Disable candidates are never removed here; this loop only shrinks the set.
		// String.valueOf makes a missing phone or email the text "null", which counts as
		// non-blank.
		for (Iterator<Map<String, Object>> iterator = disableList.iterator(); iterator.hasNext();) {
			disableObj = iterator.next();
			String phone = String.valueOf(disableObj.get("phone"));
			String email = String.valueOf(disableObj.get("email"));

			if (StringUtils.isNotBlank(phone)) {
				erpEnableUserIncludePhoneAndEmail.remove(phone);
			}

			if (StringUtils.isNotBlank(email)) {
				erpEnableUserIncludePhoneAndEmail.remove(email);
			}
		}
		for (Iterator<Map<String, Object>> iterator = enableList.iterator(); iterator.hasNext();) {
			Map<String, Object> enableObj = iterator.next();
			String phone = String.valueOf(enableObj.get("phone"));
			String email = String.valueOf(enableObj.get("email"));

			if (StringUtils.isNotBlank(phone) && erpEnableUserIncludePhoneAndEmail.contains(phone)) {
				iterator.remove();
			} else if (StringUtils.isNotBlank(email) && erpEnableUserIncludePhoneAndEmail.contains(email)) {
				iterator.remove();
			}
		}
	}

	/**
	 * 查找云之家管理后台上不存在的人员
	 * 
	 * @param yzjData
	 * @param erpData
	 */
	private void findYzjCacheUser(Map<String, Object> yzjData, Map<String, Object> erpData,
			Set<String> erpEnableUser) {

		List<Map<String, Object>> yzjList = (List<Map<String, Object>>) yzjData
				.get("yzj_user");
		List<Map<String, Object>> erpList = (List<Map<String, Object>>) erpData
				.get("erp_user");

		// With no erp users nothing can be checked, and the error set is not created here either;
		// initYzjData creates it later.
		if (Utils.isListEmpty(erpList)) {
			return;
		}

		int erpUserCount = erpList.size();
		Set<String> errorOpenIdAndPhoneSet = (Set<String>) yzjData.get(KEY_ERROR_OPENID_AND_PHONE_SET);
		if (errorOpenIdAndPhoneSet == null) {
			errorOpenIdAndPhoneSet = new HashSet<>(erpUserCount);
		}
		yzjData.put(KEY_ERROR_OPENID_AND_PHONE_SET, errorOpenIdAndPhoneSet);
		// 云之家没有，苍穹有的手机号
		List<YzjUserModel> notInYzjList = new ArrayList<>(erpUserCount);

		List<Map<String, Object>> duplicatePhoneUserList = new ArrayList<>(erpUserCount);
		Map<String, Map<String, Object>> phoneMap = new HashMap<>(erpUserCount);
		List<Map<String, Object>> duplicateEmailUserList = new ArrayList<>(erpUserCount);
		Map<String, Map<String, Object>> emailMap = new HashMap<>(erpUserCount);

		// Mixes yzj phones and openIds in one set, so an erp value is checked against both kinds
		// at once.
		Set<String> existsUserSet = new HashSet<>(yzjList.size() * 2);
		Set<String> erpEnableUserSet = new HashSet<>(erpUserCount * 2);
		// 存储所有云之家人员的手机号和openId
		for (Map<String, Object> yzjUser : yzjList) {
			String phone = String.valueOf(yzjUser.get("phone"));

			if (StringUtils.isNotBlank(phone)) {
				existsUserSet.add(phone);
			}
			String openId = String.valueOf(yzjUser.get("openId"));
			if (StringUtils.isNotBlank(openId)) {
				existsUserSet.add(openId);
			}
		}
		// 如果云之家没有这个手机号就向云之家查询
		for (Map<String, Object> erpUser : erpList) {
			// 手机号和openId都不在云之家的集合中，向云之家查询
			String openId = String.valueOf(erpUser.get("useropenid"));
			String phone = "";
			Object phoneObj = erpUser.get("phone");
			// 手机号可能为空
			if (StringUtils.isNotBlank(phoneObj)) {
				phone = phoneObj.toString();
			}
			Object emailObj = erpUser.get("email");

			boolean enableUser = isEnable(erpUser);
			// 启用的人员只记录手机号和邮箱，重复检查只针对禁用的人员
			if (enableUser) {
				if (StringUtils.isNotBlank(phone)) {
					erpEnableUserSet.add(phone);
				}

				if (StringUtils.isNotBlank(emailObj)) {
					erpEnableUserSet.add(emailObj.toString());
				}
				continue;
			}

			if (StringUtils.isNotBlank(emailObj)) {
				String email = emailObj.toString();
				Map<String, Object> emailUser = emailMap.get(email);
				if (emailUser != null) {
					if (duplicateEmailUserList.isEmpty()) {
						duplicateEmailUserList.add(emailUser);
					}
					duplicateEmailUserList.add(erpUser);

					errorOpenIdAndPhoneSet.add(email);
					emailMap.put(email, erpUser);

					// The openId is flagged only when no yzj user has it, so an openId still
					// present on the yzj side is not blocked by this rule.
					if (StringUtils.isNotBlank(openId)) {
						if (!existsUserSet.contains(openId)) {
							errorOpenIdAndPhoneSet.add(openId);
						}
					}
					continue;
				}

				emailMap.put(email, erpUser);
			}

			// Users without a phone cannot be looked up by phone, so they only took part in the
			// email check above.
			if (StringUtils.isBlank(phone)) {
				// 如果手机号是空的有可能就是邮箱也只是有错误openid的才会执行到这里
				continue;
			}
			Map<String, Object> phoneUser = phoneMap.get(phone);
			if (phoneUser == null) {
				phoneMap.put(phone, erpUser);

				// A disabled erp user is queued for lookup only when neither its phone nor its
				// useropenid is known among the yzj users.
				if (!existsUserSet.contains(phone) && !existsUserSet.contains(openId)) {
					YzjUserModel userModel = new YzjUserModel();
					userModel.setPhone(phone);
					notInYzjList.add(userModel);
					// Flushes when the queue exceeds 1000, that is on the 1001st queued phone. It
					// then clears the queue so the next batch starts empty.
					if (notInYzjList.size() > 1000) {
						IYzjUserService userService = YzjServiceFactory.getUserService();
						List<Map<String, Object>> yzjNewUserList = userService.getUsers(0, notInYzjList);
						yzjNewUserList = filterYzjNewUser(yzjNewUserList, phoneMap);
						if (Utils.isListNotEmpty(yzjNewUserList)) {
							yzjList.addAll(yzjNewUserList);
						}
						notInYzjList.clear();
					}
				}
				continue;
			}

			// 将手机号一样的人员添加的集合中，方便后期生成异常报告
			if (duplicatePhoneUserList.isEmpty()) {
				duplicatePhoneUserList.add(phoneUser);
			}
			duplicatePhoneUserList.add(erpUser);

			phoneMap.put(phone, erpUser);

			errorOpenIdAndPhoneSet.add(phone);
			if (StringUtils.isNotBlank(openId)) {
				if (!existsUserSet.contains(openId)) {
					errorOpenIdAndPhoneSet.add(openId);
				}
			}
		}

		if (!notInYzjList.isEmpty()) {
			IYzjUserService userService = YzjServiceFactory.getUserService();
			List<Map<String, Object>> yzjNewUserList = userService.getUsers(0, notInYzjList);
			yzjNewUserList = filterYzjNewUser(yzjNewUserList, phoneMap);
			if (Utils.isListNotEmpty(yzjNewUserList)) {
				// Only the final batch is also filtered against existsUserSet before being
				// appended.
				yzjNewUserList.removeIf(yzjUser -> existsUserSet.contains(String.valueOf(yzjUser.get("phone")))
						|| existsUserSet.contains(String.valueOf(yzjUser.get("openId"))));
				yzjList.addAll(yzjNewUserList);
			}
		}

		// A key shared with an enabled erp user is removed from the error set. For example, if
		// disabled users A and B share phone p and enabled user C also has p, then p is unflagged,
		// although the duplicate report below is still written.
		for (Iterator<String> errOpenIdAndPhone = errorOpenIdAndPhoneSet.iterator(); errOpenIdAndPhone.hasNext();) {
			String err = errOpenIdAndPhone.next();
			if (erpEnableUserSet.contains(err)) {
				errOpenIdAndPhone.remove();
			}
		}

		yzjData.put(KEY_ERROR_OPENID_AND_PHONE_SET, errorOpenIdAndPhoneSet);

		if (!duplicatePhoneUserList.isEmpty()) {
			// 生成手机号重复的异常报告
			createDuplicatePhoneReport(duplicatePhoneUserList, false);
		}

		if (!duplicateEmailUserList.isEmpty()) {
			// 生成邮箱重复的异常报告
			createDuplicateEmailReport(duplicateEmailUserList, false);
		}

		// Copied into the caller's set, which createReport later passes to
		// filterEnableErpPhoneAndEmail.
		erpEnableUser.addAll(erpEnableUserSet);
	}

	/**
	 * 过滤云之家新创建的人员，只创建启用的，如果苍穹那边禁用了，云之家也刚好是新创建的，那么就忽略这些数据
	 * 
	 * @param yzjNewUserList
	 * @return
	 */
	private List<Map<String, Object>> filterYzjNewUser(List<Map<String, Object>> yzjNewUserList,
			Map<String, Map<String, Object>> phoneMap) {
		if (Utils.isListEmpty(yzjNewUserList)) {
			return yzjNewUserList;
		}

		List<Map<String, Object>> removeList = new ArrayList<>(yzjNewUserList.size());
		for (Map<String, Object> userMap : yzjNewUserList) {
			if (userMap.get("status") != null && userMap.get("phone") != null) {
				String userStatus = (String) userMap.get("status");
				String userPhone = (String) userMap.get("phone");
				if (!userStatus.equals("1") && !isEnable(phoneMap.get(userPhone))) {
					removeList.add(userMap);
				}
			}
		}
		if (Utils.isListNotEmpty(removeList)) {
			yzjNewUserList.removeAll(removeList);
		}

		return yzjNewUserList;
	}

	/**
	 * 生成云之家姓名无效的报告
	 * 
	 * @param yzjDataList
	 */
	private void createInvalidNameReport(List<Map<String, Object>> yzjDataList) {

		if (Utils.isListEmpty(yzjDataList)) {
			return;
		}

		List<SyncReport> reportList = new ArrayList<>(yzjDataList.size());

		String userId = RequestContext.get().getUserId();
		String curTime = Long.toString(Calendar.getInstance().getTimeInMillis());

		for (Map<String, Object> yzjMap : yzjDataList) {
			SyncReport report = new SyncReport();
			String userName = String.valueOf(yzjMap.get("name"));
			report.setTaskId(this.taskId);
			// 生成的差异报告为错误状态，同步任务的时候跳过该人员
			report.setStatus(3);
			report.setDataType(DifferenceType.USER.getKey());
			report.setSyncObject(userName);
			report.setYzjDataId(String.valueOf(yzjMap.get("openId")));
			report.setModifier(userId);
			report.setModifyTime(curTime);

			List<SyncReportEntry> entryList = report.getEntryList();
			SyncReportEntry reportEntry = new SyncReportEntry();
			reportEntry.setOperation("manual");
			reportEntry.setProperty("name");
			reportEntry.setYzjValue(userName);
			reportEntry.setNote(BaseMessage.getMessage("M00004"));
			entryList.add(reportEntry);

			reportList.add(report);
		}
		YzjSyncReport.add(reportList);
	}

	/**
	 * 是否超级管理员
	 * 
	 * @param erpUser
	 * @return
	 */
	private boolean isSuperAdmin(Map<String, Object> erpUser) {

		Object id = erpUser.get("id");
		Object name = erpUser.get("name");

		if (StringUtils.isBlank(id) || StringUtils.isBlank(name)) {
			return false;
		}

		long userId = Long.parseLong(id.toString());
		return 1L == userId && "administrator".equals(name.toString());
	}

	/**
	 * 启用状态
	 * 
	 * @param dataMap
	 * @return
	 */
	private boolean isEnable(final Map<String, Object> dataMap) {
		if (dataMap == null) {
			return false;
		}
		Object enableState = dataMap.get("enable");
		return StringUtils.isNotBlank(enableState) && ("1".equals(enableState.toString())
				|| Boolean.toString(true).equalsIgnoreCase(enableState.toString()));
	}

	/**
	 * 根据云之家的工号是否和系统的匹配，不相等就生成一个修改工号为系统编号的操作
	 * 
	 * @param yzjUser
	 * @param erpUser
	 */
	private boolean isJobNoDiff(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<String> updateNumberList) {

		boolean isDiff = false;
		Object yzjObj = yzjUser.get("jobNo");
		Object erpObj = erpUser.get("number");
		if (StringUtils.isBlank(yzjObj)) {
			// 如果云之家工号和系统编号都为空，就都设置为0
			if (StringUtils.isBlank(erpObj)) {
				yzjUser.put("jobNo", 0);
				erpUser.put("number", 0);
				updateNumberList.add(String.valueOf(yzjUser.get("openId")));
			}

		} else if (!yzjObj.toString().trim().equals(Utils.nullToEmpty(erpObj).toString().trim())) {
			isDiff = true;
		}

		return isDiff;
	}

	/**
	 * 人员信息差异比较
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param cr
	 * @return
	 */
	private boolean isUserDiff(Map<String, Object> yzjUser, Map<String, Object> erpUser, CompareRule cr) {

		boolean isDiff = false;
		Object yzjObj = yzjUser.get(cr.getSrcFld());
		if (yzjObj == null) {
			return isDiff;
		}

		// 对员工生日进行转换
		String field = cr.getSrcFld();
		Object erpObj = erpUser.get(cr.getDestFld());
		if ("birthday".equalsIgnoreCase(field)) {
			Date yzjBirthday = null;
			if (StringUtils.isNotBlank(yzjObj) && yzjObj instanceof Date) {
				yzjBirthday = (Date) yzjObj;
			}

			Date erpBirthday = null;
			if (StringUtils.isNotBlank(erpObj)) {
				if (erpObj instanceof Date) {
					erpBirthday = (Date) erpObj;
				} else {
					erpBirthday = Utils.strToDate(erpObj.toString(), "yyyy-MM-dd");
				}
			}

			if (yzjBirthday == null && erpBirthday == null) {
				return isDiff;
			}

			if (yzjBirthday != null && erpBirthday == null) {
				isDiff = true;
			} else if (yzjBirthday == null && erpBirthday != null) {
				isDiff = true;
			} else if (yzjBirthday.compareTo(erpBirthday) != 0) {
				isDiff = true;
			}
		} else if ("email".equals(field)) {
			if (StringUtils.isNotBlank(yzjObj)) {
				if (!yzjObj.toString().trim().equals(Utils.nullToEmpty(erpObj).toString().trim())) {
					isDiff = true;
				}
			}
		} else if ("gender".equals(field)) {
			String yzjGender = yzjObj.toString().trim();
			String erpGender = Utils.nullToEmpty(erpObj).toString().trim();
			if (!yzjGender.equals(erpGender)) {
				// 云之家性别为0时视同空
				if ("0".equals(yzjGender) && StringUtils.isBlank(erpGender)) {
					return isDiff;
				}
				isDiff = true;
			}
		} else if (!yzjObj.toString().trim().equals(Utils.nullToEmpty(erpObj).toString().trim())) {
			isDiff = true;
		}

		return isDiff;
	}

	/**
	 * 人员启用状态是否发生改变
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param disableList
	 * @param enableList
	 * @return
	 */
	private boolean isStatusDiff(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<Map<String, Object>> disableList, List<Map<String, Object>> enableList) {

		boolean isDiff = false;
		Object yzjObj = yzjUser.get("status");
		if (StringUtils.isBlank(yzjObj)) {
			return isDiff;
		}

		Object erpObj = erpUser.get("enable");

		if ("1".equals(yzjObj)) {
			if (!yzjObj.equals(erpObj)) {
				Map<String, Object> curDataMap = new HashMap<>(erpUser);
				curDataMap.put("openId", yzjUser.get("openId"));
				enableList.add(curDataMap);
				isDiff = true;
			}
		} else {
			if (!"0".equals(erpObj)) {
				Map<String, Object> curDataMap = new HashMap<>(erpUser);
				disableList.add(curDataMap);
				isDiff = true;
			}
		}

		return isDiff;
	}

	/**
	 * 生成主兼任职信息变更的报告
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param proReportMap
	 */
	private void createUserPositionReport(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			Map<String, SyncReport> proReportMap) {

		List<UserDeptPos> yzjJobList = new ArrayList<>();
		List<UserDeptPos> erpJobList = new ArrayList<>();

		List<UserDeptPos> yzjMainJobList = (List<UserDeptPos>) yzjUser
				.get(UserJobPropertyEnum.MAIN_JOB.getKey());
		if (!CollectionUtils.isEmpty(yzjMainJobList)) {
			yzjJobList.addAll(yzjMainJobList);
		}

		List<UserDeptPos> erpMainJobList = (List<UserDeptPos>) erpUser
				.get(UserJobPropertyEnum.MAIN_JOB.getKey());
		if (!CollectionUtils.isEmpty(erpMainJobList)) {
			erpJobList.addAll(erpMainJobList);
		}

		List<UserDeptPos> yzjPartJobList = (List<UserDeptPos>) yzjUser
				.get(UserJobPropertyEnum.PART_JOB.getKey());
		if (!CollectionUtils.isEmpty(yzjPartJobList)) {
			yzjJobList.addAll(yzjPartJobList);
		}

		List<UserDeptPos> erpPartJobList = (List<UserDeptPos>) erpUser
				.get(UserJobPropertyEnum.PART_JOB.getKey());
		if (!CollectionUtils.isEmpty(erpPartJobList)) {
			erpJobList.addAll(erpPartJobList);
		}

		// 先找出相同的任职，再看看其它
		compareSameJob(yzjUser, erpUser, yzjJobList, erpJobList, proReportMap);

		compareSameJobOrg(yzjUser, erpUser, yzjJobList, erpJobList, proReportMap);

		compareSameJobTitle(yzjUser, erpUser, yzjJobList, erpJobList, proReportMap);

		// 剩下的就是新增或删除的任职了
		compareNotExistsJob(yzjUser, erpUser, yzjJobList, erpJobList, proReportMap);
	}

	/**
	 * 完全相同的主兼任的差异对比，包括负责人
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjJobList
	 * @param erpJobList
	 * @param proReportMap
	 */
	private void compareSameJob(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<UserDeptPos> yzjJobList, List<UserDeptPos> erpJobList, Map<String, SyncReport> proReportMap) {

		for (Iterator<UserDeptPos> yzjIter = yzjJobList.iterator(); yzjIter.hasNext();) {
			UserDeptPos yzjUdp = yzjIter.next();

			// 对比主任职的上级
			if (!yzjUdp.isPartJob()) {
				compareSuperior(yzjUser, erpUser, erpJobList, yzjUdp.getSuperiorList(), proReportMap);
			}

			String yzjOrgId = Utils.nullToEmpty(yzjUdp.getYzjOrgId()).toString().trim();
			String yzjPosition = Utils.nullToEmpty(yzjUdp.getJobTitle()).toString().trim();

			boolean isSame = false;
			for (Iterator<UserDeptPos> erpIter = erpJobList.iterator(); erpIter.hasNext();) {
				UserDeptPos erpUdp = erpIter.next();
				if (yzjOrgId.equals(Utils.nullToEmpty(erpUdp.getYzjOrgId()).toString().trim())
						&& yzjPosition.equals(Utils.nullToEmpty(erpUdp.getJobTitle()).toString().trim())) {
					isSame = true;
					erpIter.remove();
					addPartJobReport(yzjUser, erpUser, yzjUdp, erpUdp, proReportMap);

					addChargeReport(yzjUser, erpUser, yzjUdp, erpUdp, proReportMap);
					break;
				}
			}

			if (isSame) {
				yzjIter.remove();
			}
		}
	}

	/**
	 * 对比主任职的上级
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param erpJobList
	 * @param yzjSuperiorList
	 * @param proReportMap
	 */
	private void compareSuperior(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<UserDeptPos> erpJobList, List<Map<String, String>> yzjSuperiorList,
			Map<String, SyncReport> proReportMap) {

		// With no erp jobs left the comparison is skipped, even if yzj lists superiors.
		if (erpJobList.isEmpty()) {
			return;
		}

		int jobCount = erpJobList.size();
		List<String> erpSuperiorOpenIds = new ArrayList<>(jobCount);
		StringBuilder erpSuperiorNames = new StringBuilder();
		for (UserDeptPos dpt : erpJobList) {
			genSuperiorCompareInfo(dpt.getSuperiorList(), erpSuperiorOpenIds, erpSuperiorNames);
		}

		List<String> yzjSuperiorOpenIds = new ArrayList<>(jobCount);
		StringBuilder yzjSuperiorNames = new StringBuilder();
		genSuperiorCompareInfo(yzjSuperiorList, yzjSuperiorOpenIds, yzjSuperiorNames);

		// Both counts are taken before removeAll shrinks the erp list, so the count test below
		// still uses the full erp count.
		int erpSuperiorCount = erpSuperiorOpenIds.size();
		int yzjSuperiorCount = yzjSuperiorOpenIds.size();

		boolean isSuperiorDifference = false;
		if (erpSuperiorCount == 0) {
			if (yzjSuperiorCount > 0) {
				isSuperiorDifference = true;
			}
		} else {
			erpSuperiorOpenIds.removeAll(yzjSuperiorOpenIds);
			int erpSuperiorDiffCount = erpSuperiorOpenIds.size();
			// 如果金蝶云的上级有剩余，则肯定不一样
			if (erpSuperiorDiffCount > 0
					|| (yzjSuperiorCount > erpSuperiorCount && jobCount > erpSuperiorCount)) {
				isSuperiorDifference = true;
			}
		}

		if (isSuperiorDifference) {
			String yzjValue = StringUtils.substringBeforeLast(yzjSuperiorNames.toString(), SPLIT_CHINESE_COMMA);
			String erpValue = StringUtils.substringBeforeLast(erpSuperiorNames.toString(), SPLIT_CHINESE_COMMA);
			addSuperiorReport(yzjUser, erpUser, yzjValue, erpValue, proReportMap);
		}
	}

	/**
	 * Appends each superior whose openId and name are both non-blank, adding its openId to the
	 * list and its name plus the separator to the builder. Callers strip the trailing separator
	 * before display.
	 */
	private void genSuperiorCompareInfo(final List<Map<String, String>> superiorList,
			List<String> superiorOpenIds, StringBuilder superiorNames) {
		if (CollectionUtils.isEmpty(superiorList)) {
			return;
		}

		for (Map<String, String> superiorMap : superiorList) {
			for (Map.Entry<String, String> yzjEntry : superiorMap.entrySet()) {
				String openId = yzjEntry.getKey();
				String name = yzjEntry.getValue();
				if (StringUtils.isNotBlank(openId) && StringUtils.isNotBlank(name)) {
					superiorOpenIds.add(openId);
					superiorNames.append(name);
					superiorNames.append(SPLIT_CHINESE_COMMA);
				}
			}
		}
	}

	/**
	 * 部门相同，职位不相同的对比
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjJobList
	 * @param erpJobList
	 * @param proReportMap
	 */
	private void compareSameJobOrg(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<UserDeptPos> yzjJobList, List<UserDeptPos> erpJobList, Map<String, SyncReport> proReportMap) {

		for (Iterator<UserDeptPos> yzjIter = yzjJobList.iterator(); yzjIter.hasNext();) {
			UserDeptPos yzjUdp = yzjIter.next();

			String yzjOrgId = Utils.nullToEmpty(yzjUdp.getYzjOrgId()).toString().trim();
			String yzjPosition = Utils.nullToEmpty(yzjUdp.getJobTitle()).toString().trim();

			for (Iterator<UserDeptPos> erpIter = erpJobList.iterator(); erpIter.hasNext();) {
				UserDeptPos erpUdp = erpIter.next();
				if (yzjOrgId.equals(Utils.nullToEmpty(erpUdp.getYzjOrgId()).toString().trim())) {
					// 判断职位
					if (!yzjPosition.equals(Utils.nullToEmpty(erpUdp.getJobTitle()).toString().trim())) {
						yzjUdp.setOperation("edit");
						yzjUdp.setNote(ResManager.loadKDString("变更职位。", "UserSyncReport_5", "bos-org-formplugin"));
						if (yzjUdp.isPartJob()) {
							yzjUdp.setProperty(UserJobPropertyEnum.PART_POSITION.getKey());
						} else {
							yzjUdp.setProperty(UserJobPropertyEnum.MAIN_POSITION.getKey());
						}

						addJobChangeReportEntry(yzjUser, erpUser, proReportMap, yzjUdp, erpUdp);
					}

					// 生成负责人属性变更
					addChargeReport(yzjUser, erpUser, yzjUdp, erpUdp, proReportMap);
					yzjIter.remove();
					erpIter.remove();
					break;
				}
			}
		}
	}

	/**
	 * 职位相同，部门不相同的对比
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjJobList
	 * @param erpJobList
	 * @param proReportMap
	 */
	private void compareSameJobTitle(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<UserDeptPos> yzjJobList, List<UserDeptPos> erpJobList, Map<String, SyncReport> proReportMap) {

		for (Iterator<UserDeptPos> yzjIter = yzjJobList.iterator(); yzjIter.hasNext();) {
			UserDeptPos yzjUdp = yzjIter.next();

			String yzjOrgId = Utils.nullToEmpty(yzjUdp.getYzjOrgId()).toString().trim();
			String yzjPosition = Utils.nullToEmpty(yzjUdp.getJobTitle()).toString().trim();

			for (Iterator<UserDeptPos> erpIter = erpJobList.iterator(); erpIter.hasNext();) {
				boolean isSame = true;
				UserDeptPos erpUdp = erpIter.next();

				// 判断职位
				if (StringUtils.isNotBlank(yzjPosition)
						&& !yzjPosition.equals(Utils.nullToEmpty(erpUdp.getJobTitle()).toString().trim())) {
					isSame = false;
				}

				if (isSame) {
					// 判断部门
					if (!yzjOrgId.equals(Utils.nullToEmpty(erpUdp.getYzjOrgId()).toString().trim())) {
						yzjUdp.setOperation("edit");
						yzjUdp.setNote(ResManager.loadKDString("变更任职部门。", "UserSyncReport_6", "bos-org-formplugin"));
						if (yzjUdp.isPartJob()) {
							yzjUdp.setProperty(UserJobPropertyEnum.PART_ORG.getKey());
						} else {
							yzjUdp.setProperty(UserJobPropertyEnum.MAIN_ORG.getKey());
						}

						addJobChangeReportEntry(yzjUser, erpUser, proReportMap, yzjUdp, erpUdp);
					}

					// 生成负责人属性变更
					addChargeReport(yzjUser, erpUser, yzjUdp, erpUdp, proReportMap);
					yzjIter.remove();
					erpIter.remove();
					break;
				}
			}
		}
	}

	/**
	 * 两边都不相同的任职：云之家剩余的生成新增，金蝶云剩余的生成删除
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param yzjJobList
	 * @param erpJobList
	 * @param proReportMap
	 */
	private void compareNotExistsJob(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			List<UserDeptPos> yzjJobList, List<UserDeptPos> erpJobList, Map<String, SyncReport> proReportMap) {

		for (UserDeptPos pos : yzjJobList) {
			if (StringUtils.isBlank(pos.getYzjOrgId())) {
				continue;
			}
			// 如果部门不存在
			if (StringUtils.isBlank(pos.getOrgName())) {
				addJobOrgNotExistsReportEntry(yzjUser, erpUser, proReportMap, pos);
				continue;
			}

			// 设置主兼任职属性
			if (pos.isPartJob()) {
				pos.setProperty(UserJobPropertyEnum.PART_JOB.getKey());
			} else {
				pos.setProperty(UserJobPropertyEnum.MAIN_JOB.getKey());
			}

			addJobNotExistsReportEntry(yzjUser, erpUser, proReportMap, pos, true);
		}

		for (UserDeptPos pos : erpJobList) {
			// 金蝶云存在，云之家不存在的任职
			if (pos.isPartJob()) {
				pos.setProperty(UserJobPropertyEnum.PART_JOB.getKey());
			} else {
				pos.setProperty(UserJobPropertyEnum.MAIN_JOB.getKey());
			}

			addJobNotExistsReportEntry(yzjUser, erpUser, proReportMap, pos, false);
		}
	}

	/**
	 * Marks the whole user report as status 3, the error state, and adds a "manual" entry with the
	 * job text. The report is created and cached first if this user has none yet.
	 */
	private void addJobOrgNotExistsReportEntry(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			Map<String, SyncReport> proReportMap, UserDeptPos pos) {

		String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString().trim();
		SyncReport report = proReportMap.get(openId);
		if (report == null) {
			report = genDiffProReport(yzjUser, erpUser);
			proReportMap.put(openId, report);
		}

		// 部门不存在，报错
		report.setStatus(3);

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setOperation("manual");

		if (pos.isPartJob()) {
			reportEntry.setProperty(UserJobPropertyEnum.PART_JOB.getKey());
		} else {
			reportEntry.setProperty(UserJobPropertyEnum.MAIN_JOB.getKey());
		}

		reportEntry.setYzjValue(this.genJobInfo(pos));
		reportEntry.setNote(UserMessage.getMessage("M00048"));
		entryList.add(reportEntry);
	}

	/**
	 * Formats a job as department, title and in-charge text joined by backslashes. A blank title
	 * is shown as "null", for example "Sales\null\" followed by the text for not in charge.
	 */
	private String genJobInfo(UserDeptPos pos) {

		String inChargeText = pos.isInCharge() ? ResManager.loadKDString("负责人", "UserSyncReport_7", "bos-org-formplugin")
				: ResManager.loadKDString("非负责人", "UserSyncReport_8", "bos-org-formplugin");
		String jobTitle = pos.getJobTitle();
		if (StringUtils.isBlank(jobTitle)) {
			jobTitle = null;
		}
		return pos.getOrgName() + "\\" + jobTitle + "\\" + inChargeText;
	}

	/**
	 * Adds an edit entry on the main-superior property with both sides' joined superior names,
	 * creating the user's report if needed.
	 */
	private void addSuperiorReport(Map<String, Object> yzjUser, Map<String, Object> erpUser, String yzjValue,
			String erpValue, Map<String, SyncReport> proReportMap) {
		String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString().trim();
		SyncReport report = proReportMap.get(openId);
		if (report == null) {
			report = genDiffProReport(yzjUser, erpUser);
			proReportMap.put(openId, report);
		}
		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setOperation("edit");
		reportEntry.setProperty(UserJobPropertyEnum.MAIN_SUPERIOR.getKey());
		reportEntry.setNote("");
		reportEntry.setYzjValue(yzjValue);
		reportEntry.setErpValue(erpValue);
		entryList.add(reportEntry);
	}

	/**
	 * Fires when a matched department and title is a main job on one side and a part job on the
	 * other. The property names the yzj side's kind.
	 */
	private void addPartJobReport(Map<String, Object> yzjUser, Map<String, Object> erpUser, UserDeptPos yzjUdp,
			UserDeptPos erpUdp, Map<String, SyncReport> proReportMap) {

		if (yzjUdp.isPartJob() != erpUdp.isPartJob()) {
			yzjUdp.setOperation("edit");
			yzjUdp.setNote(ResManager.loadKDString("变更任职部门。", "UserSyncReport_6", "bos-org-formplugin"));
			if (yzjUdp.isPartJob()) {
				yzjUdp.setProperty(UserJobPropertyEnum.PART_JOB.getKey());
			} else {
				yzjUdp.setProperty(UserJobPropertyEnum.MAIN_JOB.getKey());
			}

			// 主兼任互换了
			addJobChangeReportEntry(yzjUser, erpUser, proReportMap, yzjUdp, erpUdp);
		}
	}

	/**
	 * Fires when the in-charge flags differ. The note says whether yzj sets or clears it, and the
	 * property follows the yzj job's main or part kind.
	 */
	private void addChargeReport(Map<String, Object> yzjUser, Map<String, Object> erpUser, UserDeptPos yzjUdp,
			UserDeptPos erpUdp, Map<String, SyncReport> proReportMap) {

		if (yzjUdp.isInCharge() != erpUdp.isInCharge()) {
			yzjUdp.setOperation("edit");
			yzjUdp.setNote(yzjUdp.isInCharge() ? ResManager.loadKDString("设置负责人", "UserSyncReport_9", "bos-org-formplugin")
					: ResManager.loadKDString("取消负责人", "UserSyncReport_10", "bos-org-formplugin"));
			if (yzjUdp.isPartJob()) {
				yzjUdp.setProperty(UserJobPropertyEnum.PART_ADMIN.getKey());
			} else {
				yzjUdp.setProperty(UserJobPropertyEnum.MAIN_ADMIN.getKey());
			}
			addJobChangeReportEntry(yzjUser, erpUser, proReportMap, yzjUdp, erpUdp);
		}
	}

	/**
	 * 金蝶云和云之家任职信息不匹配
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param proReportMap
	 * @param yzjPos
	 * @param erpPos
	 */
	private void addJobChangeReportEntry(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			Map<String, SyncReport> proReportMap, UserDeptPos yzjPos, UserDeptPos erpPos) {

		String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString().trim();
		SyncReport report = proReportMap.get(openId);
		if (report == null) {
			report = genDiffProReport(yzjUser, erpUser);
			proReportMap.put(openId, report);
		}

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setOperation(yzjPos.getOperation());
		reportEntry.setProperty(yzjPos.getProperty());
		reportEntry.setNote(yzjPos.getNote());
		reportEntry.setYzjValue(this.genJobInfo(yzjPos));
		reportEntry.setErpValue(this.genJobInfo(erpPos));
		entryList.add(reportEntry);
	}

	/**
	 * 一方存在、另一方不存在的任职，生成新增或删除的报告
	 * 
	 * @param yzjUser
	 * @param erpUser
	 * @param proReportMap
	 * @param pos
	 * @param isAddNew - 云之家新增的任职为true，金蝶云多出的任职为false（操作为delete）
	 */
	private void addJobNotExistsReportEntry(Map<String, Object> yzjUser, Map<String, Object> erpUser,
			Map<String, SyncReport> proReportMap, UserDeptPos pos, boolean isAddNew) {

		String openId = Utils.nullToEmpty(yzjUser.get("openId")).toString().trim();
		SyncReport report = proReportMap.get(openId);
		if (report == null) {
			report = genDiffProReport(yzjUser, erpUser);

			proReportMap.put(openId, report);
		}

		report.setStatus(0);

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setProperty(pos.getProperty());
		String jobInfo = this.genJobInfo(pos);
		if (isAddNew) {
			reportEntry.setOperation("add");
			reportEntry.setYzjValue(jobInfo);
		} else {
			reportEntry.setOperation("delete");
			reportEntry.setErpValue(jobInfo);
		}

		reportEntry.setNote(pos.getNote());
		entryList.add(reportEntry);
	}

	/**
	 * Makes one report per yzj user left unmatched, with an "add" entry holding the phone. Phone,
	 * email and openId are checked in that order, and the first flagged one sets status 3 and
	 * picks the note. Otherwise the status is 0.
	 */
	private void saveAddNewReport(List<Map<String, Object>> notInErpList, Set<String> errorOpenIdAndPhoneSet) {
		List<SyncReport> reportList = new ArrayList<>(notInErpList.size());
		for (Map<String, Object> yzjMap : notInErpList) {
			String phone = String.valueOf(yzjMap.get("phone"));
			String email = String.valueOf(yzjMap.get("email"));
			String openId = yzjMap.get("openId").toString();
			SyncReport report = new SyncReport();
			String userName = yzjMap.get("name").toString();
			report.setTaskId(this.taskId);
			report.setDataType(DifferenceType.USER.getKey());
			report.setSyncObject(userName);
			report.setYzjDataId(openId);

			List<SyncReportEntry> entryList = report.getEntryList();
			SyncReportEntry reportEntry = new SyncReportEntry();
			entryList.add(reportEntry);
			reportEntry.setOperation("add");
			reportEntry.setYzjValue(phone);

			if (errorOpenIdAndPhoneSet.contains(phone)) {
				report.setStatus(3);
				reportEntry.setNote(String.format(ResManager.loadKDString("%1$s：该手机号的人员存在异常信息，不允许同步更新。", "UserSyncReport_11", "bos-org-formplugin"),
						phone));
			} else if (errorOpenIdAndPhoneSet.contains(email)) {
				report.setStatus(3);
				reportEntry.setNote(String.format(ResManager.loadKDString("%1$s：该邮箱的人员存在异常信息，不允许同步更新。", "UserSyncReport_12", "bos-org-formplugin"),
						email));
			} else if (errorOpenIdAndPhoneSet.contains(openId)) {
				report.setStatus(3);
				reportEntry.setNote(String.format(ResManager.loadKDString("%1$s：该openId的人员存在异常信息，不允许同步更新。", "UserSyncReport_13", "bos-org-formplugin"),
						openId));
			} else {
				report.setStatus(0);
			}
			reportList.add(report);
		}

		YzjSyncReport.add(reportList);
	}

	/**
	 * 保存禁用报告
	 * 
	 * @param erpList
	 * @param errorOpenIdAndPhoneSet
	 */
	private void saveDisableReport(List<Map<String, Object>> erpList, Set<String> errorOpenIdAndPhoneSet) {

		if (Utils.isListEmpty(erpList)) {
			return;
		}

		int count = erpList.size();
		List<SyncReport> reportList = new ArrayList<>(count);

		int newDisableCount = 0;
		Calendar cal = Calendar.getInstance();
		cal.set(Calendar.HOUR_OF_DAY, cal.get(Calendar.HOUR_OF_DAY) - 1);
		Date currentDate = cal.getTime();

		for (Map<String, Object> erpMap : erpList) {
			Object enable = erpMap.get("enable");
			if ((enable != null && "0".equals(enable.toString()))) {
				continue;
			}

			// 包含在异常集合中的人员跳过
			if (isErrorUser(erpMap, errorOpenIdAndPhoneSet)) {
				continue;
			}

			Object phone = erpMap.get("phone");
			Object createTime = erpMap.get("createtime");
			// 没有手机号且一小时内刚创建的人员不禁用
			if (StringUtils.isBlank(phone) && createTime != null) {
				// createtime must hold a Date, since it is cast directly.
				if (currentDate.before((Date) createTime)) {
					continue;
				}
			}

			newDisableCount += 1;
			SyncReport report = genEnableReport(erpMap, "disable");
			reportList.add(report);
		}

		// 如果最终需要禁用的人员超出限定值，就把自动同步关闭
		if (newDisableCount >= yzjConfig.getUserDisableLimit()) {
			yzjConfig.setAutoSync(false);

		}
		YzjSyncReport.add(reportList);
	}

	/**
	 * 保存启用报告
	 * 
	 * @param erpList
	 * @param errorOpenIdAndPhoneSet
	 */
	private void saveEnableReport(List<Map<String, Object>> erpList, Set<String> errorOpenIdAndPhoneSet) {

		if (Utils.isListEmpty(erpList)) {
			return;
		}

		List<SyncReport> reportList = new ArrayList<>(erpList.size());
		for (Map<String, Object> erpMap : erpList) {
			Object enable = erpMap.get("enable");
			if ((enable != null && "1".equals(enable.toString()))) {
				continue;
			}

			// 包含在异常集合中的人员跳过
			if (isErrorUser(erpMap, errorOpenIdAndPhoneSet)) {
				continue;
			}

			SyncReport report = genEnableReport(erpMap, "enable");
			reportList.add(report);
		}

		YzjSyncReport.add(reportList);
	}

	/**
	 * A user is in error if its openId, phone or email is in the set. Missing values become the
	 * text "null" through String.valueOf.
	 */
	private boolean isErrorUser(Map<String, Object> dataMap, Set<String> errorKeySet) {

		String openId = String.valueOf(dataMap.get("openId"));
		String phone = String.valueOf(dataMap.get("phone"));
		String email = String.valueOf(dataMap.get("email"));

		return errorKeySet.contains(openId) || errorKeySet.contains(phone) || errorKeySet.contains(email);
	}

	/**
	 * A disable without an openId cannot be applied on the yzj side, so it gets status 3 and a
	 * note. Otherwise the status is 0 and the yzj id is set. The phone is shown as the yzj value
	 * for enable and as the erp value for disable.
	 */
	private SyncReport genEnableReport(Map<String, Object> erpMap, String operation) {

		SyncReport report = new SyncReport();
		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		report.setDataType(DifferenceType.USER.getKey());
		report.setSyncObject(String.valueOf(erpMap.get("name")));
		if ("disable".equals(operation) && StringUtils.isBlank(erpMap.get("openId"))) {
			report.setStatus(3);
			reportEntry.setNote(UserMessage.getMessage("M00049"));
		} else {
			report.setStatus(0);
			report.setYzjDataId(String.valueOf(erpMap.get("openId")));
		}
		report.setErpDataId(String.valueOf(erpMap.get("id")));
		report.setTaskId(this.taskId);

		reportEntry.setOperation(operation);
		if ("enable".equals(operation)) {
			reportEntry.setYzjValue(String.valueOf(erpMap.get("phone")));
		} else {
			reportEntry.setErpValue(String.valueOf(erpMap.get("phone")));
		}
		entryList.add(reportEntry);
		return report;
	}

	/**
	 * 初始化云之家与金蝶云之间有差异的人员对比报告
	 */
	private SyncReport genDiffProReport(Map<String, Object> dtYzj, Map<String, Object> dtErp) {

		SyncReport report = new SyncReport();
		report.setDataType(DifferenceType.USER.getKey());// 人员
		report.setSyncObject(String.valueOf(dtYzj.get("name")));
		report.setYzjDataId(String.valueOf(dtYzj.get("openId")));

		String userId = String.valueOf(dtErp.get("id"));
		report.setErpDataId(userId);
		report.setTaskId(this.taskId);
		report.setStatus(0);

		return report;
	}

	/**
	 * 保存有差异的人员
	 * 
	 * @param proReportMap
	 */
	private void saveDiffProReport(Map<String, SyncReport> proReportMap) {
		List<SyncReport> reportList = new ArrayList<>(proReportMap.size());
		for (Map.Entry<String, SyncReport> reportSet : proReportMap.entrySet()) {
			reportList.add(reportSet.getValue());
		}

		YzjSyncReport.add(reportList);
	}

	/**
	 * 组装云之家和金蝶云的差异信息到报告中
	 * 
	 * @param report
	 * @param dtYzj
	 * @param dtErp
	 * @param cr
	 */
	private void addDiffProSyncReportEntry(SyncReport report, Map<String, Object> dtYzj,
			Map<String, Object> dtErp, CompareRule cr) {

		// 源字段
		String srcField = cr.getSrcFld();

		// 目标字段
		String destField = cr.getDestFld();

		// 云之家字段的值
		Object yzjValue = dtYzj.get(srcField);

		List<SyncReportEntry> entryList = report.getEntryList();
		SyncReportEntry reportEntry = new SyncReportEntry();
		reportEntry.setOperation("edit");// 差异只有修改
		reportEntry.setProperty(destField);
		String yzjShowValue = UserSyncUtils.getDiffProShowValue(srcField, yzjValue);
		reportEntry.setYzjValue(yzjShowValue);

		Object erpValue = dtErp.get(destField);
		if (StringUtils.isNotBlank(erpValue)) {
			reportEntry.setErpValue(UserSyncUtils.getDiffProShowValue(srcField, erpValue));
		}
		entryList.add(reportEntry);
	}

	/**
	 * Reports users named "administrator" with the offending value taken from the name property.
	 */
	private void createSuperadminNameReport(List<Map<String, Object>> userList) {

		createErrorUserReport(userList, "name",
				UserMessage.getMessage("M00050",
						ResManager.loadKDString("姓名", "UserSyncReport_14", "bos-org-formplugin")));
	}

	/**
	 * The property is phone, so the entry shows the user's phone value, which for these users is
	 * blank or the text "null".
	 */
	private void createDiscardReport(List<Map<String, Object>> discardList) {

		createErrorUserReport(discardList, "phone", UserMessage.getMessage("M00051"));
	}

	/**
	 * isYzj picks the message: true for duplicates among yzj users, false for duplicates among
	 * disabled erp users.
	 */
	private void createDuplicatePhoneReport(List<Map<String, Object>> duplicatePhoneList, boolean isYzj) {

		String errorMsg = "";
		if (isYzj) {
			errorMsg = UserMessage.getMessage("M00053");
		} else {
			errorMsg = UserMessage.getMessage("M00052");
		}

		createErrorUserReport(duplicatePhoneList, "phone", errorMsg);
	}

	/**
	 * The same split as the phone report, with email as the reported property.
	 */
	private void createDuplicateEmailReport(List<Map<String, Object>> duplicateEmailList, boolean isYzj) {

		String errorMsg = "";
		if (isYzj) {
			errorMsg = UserMessage.getMessage("M00055");
		} else {
			errorMsg = UserMessage.getMessage("M00054");
		}

		createErrorUserReport(duplicateEmailList, "email", errorMsg);
	}

	/**
	 * Writes one status-3 "manual" report per user with the given property's value and message.
	 * The erp id is set only when the map has a non-blank "id", which lets the method serve both
	 * yzj and erp user maps.
	 */
	private void createErrorUserReport(final List<Map<String, Object>> userList, String yzjPropertyName,
			String errorMsg) {

		if (userList.isEmpty()) {
			return;
		}

		List<SyncReport> reportList = new ArrayList<>(userList.size());

		String userId = RequestContext.get().getUserId();
		String curTime = Long.toString(Calendar.getInstance().getTimeInMillis());

		for (Map<String, Object> yzjMap : userList) {
			String propertyValue = String.valueOf(yzjMap.get(yzjPropertyName));
			SyncReport report = new SyncReport();
			String userName = String.valueOf(yzjMap.get("name"));
			report.setTaskId(this.taskId);
			report.setStatus(3);
			report.setDataType(DifferenceType.USER.getKey());
			report.setSyncObject(userName);
			report.setYzjDataId(String.valueOf(yzjMap.get("openId")));
			Object erpId = yzjMap.get("id");
			if (StringUtils.isNotBlank(erpId)) {
				report.setErpDataId(erpId.toString());
			}
			report.setModifier(userId);
			report.setModifyTime(curTime);

			List<SyncReportEntry> entryList = report.getEntryList();
			SyncReportEntry reportEntry = new SyncReportEntry();
			reportEntry.setOperation("manual");
			reportEntry.setProperty(yzjPropertyName);
			reportEntry.setYzjValue(propertyValue);
			reportEntry.setNote(errorMsg);

			entryList.add(reportEntry);

			reportList.add(report);
		}

		YzjSyncReport.add(reportList);
	}
}
