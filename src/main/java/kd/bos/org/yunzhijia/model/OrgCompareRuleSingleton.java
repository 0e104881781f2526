/*
 * Holds the org comparison rules in one instance built when the class loads. The constructor fills
 * the rules, and refreshRules can rebuild them later so the labels follow the current language.
 * Each refresh builds a new list, wraps it unmodifiable and writes it to a volatile field, so
 * getRules always returns a complete list and never one still being filled.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import kd.bos.dataentity.resource.ResManager;

/**
 * 组织对比规则
 */
public class OrgCompareRuleSingleton {

	private static final String SYSTEM_TYPE = "bos-org-formplugin";

	private static final OrgCompareRuleSingleton INSTANCE = new OrgCompareRuleSingleton();

	/**
	 * 关联云之家组织的规则
	 */
	private volatile CompareRule idRule;

	private volatile List<CompareRule> rules;

	private OrgCompareRuleSingleton() {
		refreshRules();
	}

	public static OrgCompareRuleSingleton getInstance() {
		return INSTANCE;
	}

	public List<CompareRule> getRules() {
		return rules;
	}

	public CompareRule getIdRule() {
		return idRule;
	}

	/**
	 * 重新生成对比规则（属性名称按当前语言）
	 *
	 * @return 对比规则
	 */
	public List<CompareRule> refreshRules() {
		// The destination fields must be selectable on both bos_org_structure and
		// bos_yzj_orgstructure; "name" is read there as org.name.
		CompareRule newIdRule = new CompareRule("id", "yzjorgid",
				ResManager.loadKDString("云之家组织标识", "OrgCompareRuleSingleton_0", SYSTEM_TYPE));
		// The capacity of 4 matches the four rules added below, and the id rule goes first, so the
		// list order is id, parent id, name, full name.
		List<CompareRule> newRules = new ArrayList<>(4);
		newRules.add(newIdRule);
		newRules.add(new CompareRule("parentId", "yzjparentorgid",
				ResManager.loadKDString("云之家上级组织标识", "OrgCompareRuleSingleton_1", SYSTEM_TYPE)));
		newRules.add(new CompareRule("name", "name",
				ResManager.loadKDString("组织名称", "OrgCompareRuleSingleton_2", SYSTEM_TYPE)));
		newRules.add(new CompareRule("fullname", "fullname",
				ResManager.loadKDString("组织全称", "OrgCompareRuleSingleton_3", SYSTEM_TYPE)));
		// The wrapper stops callers of getRules from adding or removing rules, and CompareRule has
		// no setters, so the returned rules cannot be changed through it.
		List<CompareRule> unmodifiableRules = Collections.unmodifiableList(newRules);
		// idRule is the same object as the first entry of the new list, so getIdRule and
		// getRules().get(0) agree after a refresh.
		idRule = newIdRule;
		rules = unmodifiableRules;
		return unmodifiableRules;
	}
}
