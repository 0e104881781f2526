/*
 * Holds the user comparison rules and the code-to-label maps for gender, usage status and the
 * in-charge flag in one instance built when the class loads. refreshRules rebuilds all four
 * collections with labels in the current language. It finishes each collection and wraps it
 * unmodifiable before writing it to its volatile field, so the getters always return complete
 * collections. refreshPositionList works separately: it builds a new modifiable list of position
 * display rules on every call and does not store it.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;

/**
 * 人员对比规则
 */
public class UserCompareRuleSingleton {

	/**
	 * This is the resource scope passed to every ResManager.loadKDString call in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-org-formplugin";

	private static final UserCompareRuleSingleton INSTANCE = new UserCompareRuleSingleton();

	/**
	 * getRules reads this without locking; volatile makes a list written by refreshRules visible
	 * to other threads.
	 */
	private volatile List<CompareRule> rules;

	private volatile Map<String, String> genderMap;

	private volatile Map<String, String> statusMap;

	private volatile Map<String, String> chargeMap;

	private UserCompareRuleSingleton() {
		refreshRules();
	}

	public static UserCompareRuleSingleton getInstance() {
		return INSTANCE;
	}

	public List<CompareRule> getRules() {
		return rules;
	}

	/**
	 * 性别编码与名称
	 */
	public Map<String, String> getGenderMap() {
		return genderMap;
	}

	/**
	 * 使用状态编码与名称
	 */
	public Map<String, String> getStatusMap() {
		return statusMap;
	}

	/**
	 * 是否负责人编码与名称
	 */
	public Map<String, String> getChargeMap() {
		return chargeMap;
	}

	/**
	 * 重新生成对比规则及编码名称（按当前语言）
	 *
	 * @return 对比规则
	 */
	public List<CompareRule> refreshRules() {
		// Every destination field must exist on both bos_user and bos_yzj_user; useropenid is
		// required by the comparison view.
		List<CompareRule> newRules = new ArrayList<>(11);
		// Rules are added in a fixed order with openId first, and the list keeps that order for
		// anyone who iterates it.
		newRules.add(new CompareRule("openId", "useropenid",
				ResManager.loadKDString("云之家openId", "UserCompareRuleSingleton_0", SYSTEM_TYPE)));
		newRules.add(new CompareRule("uid", "fuid",
				ResManager.loadKDString("云之家用户标识", "UserCompareRuleSingleton_1", SYSTEM_TYPE)));
		newRules.add(new CompareRule("eid", "eid",
				ResManager.loadKDString("云之家企业标识", "UserCompareRuleSingleton_2", SYSTEM_TYPE)));
		newRules.add(new CompareRule("tid", "tid",
				ResManager.loadKDString("云之家租户标识", "UserCompareRuleSingleton_3", SYSTEM_TYPE)));
		// Here the source and destination names differ: the Yunzhijia jobNo is compared with the
		// system number field.
		newRules.add(new CompareRule("jobNo", "number",
				ResManager.loadKDString("工号", "UserCompareRuleSingleton_4", SYSTEM_TYPE)));
		newRules.add(new CompareRule("name", "name",
				ResManager.loadKDString("姓名", "UserCompareRuleSingleton_5", SYSTEM_TYPE)));
		newRules.add(new CompareRule("phone", "phone",
				ResManager.loadKDString("手机号码", "UserCompareRuleSingleton_6", SYSTEM_TYPE)));
		newRules.add(new CompareRule("email", "email",
				ResManager.loadKDString("电子邮箱", "UserCompareRuleSingleton_7", SYSTEM_TYPE)));
		newRules.add(new CompareRule("gender", "gender",
				ResManager.loadKDString("性别", "UserCompareRuleSingleton_8", SYSTEM_TYPE)));
		newRules.add(new CompareRule("birthday", "birthday",
				ResManager.loadKDString("出生日期", "UserCompareRuleSingleton_9", SYSTEM_TYPE)));
		// photoUrl on the Yunzhijia side is paired with picturefield on the system side.
		newRules.add(new CompareRule("photoUrl", "picturefield",
				ResManager.loadKDString("头像", "UserCompareRuleSingleton_10", SYSTEM_TYPE)));

		// The gender codes are the strings "0", "1" and "2", so looking up a number, or any other
		// code, returns null.
		Map<String, String> newGenderMap = new HashMap<>(4);
		newGenderMap.put("0", ResManager.loadKDString("未知", "UserCompareRuleSingleton_11", SYSTEM_TYPE));
		newGenderMap.put("1", ResManager.loadKDString("男", "UserCompareRuleSingleton_12", SYSTEM_TYPE));
		newGenderMap.put("2", ResManager.loadKDString("女", "UserCompareRuleSingleton_13", SYSTEM_TYPE));

		// Each label is loaded once and shared by two keys, so numeric and boolean-style codes
		// give the same text; for example, both "1" and "true" map to the enabled label.
		String enableText = ResManager.loadKDString("可用", "UserCompareRuleSingleton_14", SYSTEM_TYPE);
		String disableText = ResManager.loadKDString("禁用", "UserCompareRuleSingleton_15", SYSTEM_TYPE);
		Map<String, String> newStatusMap = new HashMap<>(4);
		newStatusMap.put("1", enableText);
		newStatusMap.put("0", disableText);
		newStatusMap.put("true", enableText);
		newStatusMap.put("false", disableText);

		// The yes and no labels are shared in the same way: "0" and "false" both give no. String
		// keys are case-sensitive, so "TRUE" finds nothing.
		String yesText = ResManager.loadKDString("是", "UserCompareRuleSingleton_16", SYSTEM_TYPE);
		String noText = ResManager.loadKDString("否", "UserCompareRuleSingleton_17", SYSTEM_TYPE);
		Map<String, String> newChargeMap = new HashMap<>(4);
		newChargeMap.put("1", yesText);
		newChargeMap.put("0", noText);
		newChargeMap.put("true", yesText);
		newChargeMap.put("false", noText);

		// Each collection is complete and wrapped before its volatile field is written, so a
		// getter never sees a half-filled map or list.
		List<CompareRule> unmodifiableRules = Collections.unmodifiableList(newRules);
		genderMap = Collections.unmodifiableMap(newGenderMap);
		statusMap = Collections.unmodifiableMap(newStatusMap);
		chargeMap = Collections.unmodifiableMap(newChargeMap);
		rules = unmodifiableRules;
		return unmodifiableRules;
	}

	/**
	 * 任职信息的展示规则（主职和兼职共用）
	 *
	 * @return 任职展示规则
	 */
	public List<CompareRule> refreshPositionList() {
		// Nothing is cached here, so the labels follow the language at call time, and a caller can
		// change the returned list without affecting anyone else.
		List<CompareRule> positionList = new ArrayList<>(3);
		positionList.add(new CompareRule("department", "dpt",
				ResManager.loadKDString("任职部门", "UserCompareRuleSingleton_18", SYSTEM_TYPE)));
		positionList.add(new CompareRule("jobTitle", "position",
				ResManager.loadKDString("职位", "UserCompareRuleSingleton_19", SYSTEM_TYPE)));
		positionList.add(new CompareRule("orgUserType", "isincharge",
				ResManager.loadKDString("负责人", "UserCompareRuleSingleton_20", SYSTEM_TYPE)));
		return positionList;
	}
}
