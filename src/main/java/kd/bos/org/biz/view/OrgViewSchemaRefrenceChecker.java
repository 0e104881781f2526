package kd.bos.org.biz.view;

import java.util.List;

/**
 * 视图方案（及业务协作类型）引用检查
 */
public class OrgViewSchemaRefrenceChecker {

	/**
	 * 视图方案是否被引用
	 *
	 * @param ids 视图方案id
	 * @param ignoreOrgStructure true：不计组织架构（删除操作自行删除）
	 * @return 引用提示；未被引用时为空
	 */
	public static String isRefrenced(List<Long> ids, Boolean ignoreOrgStructure) {
		return isRefrenced(ids, ignoreOrgStructure, "bos_org_viewschema");
	}

	/**
	 * 数据是否被引用
	 *
	 * @param ids 数据id
	 * @param ignoreOrgStructure true：不计组织架构；null 同 false
	 * @param entityNumber 实体编码
	 * @return 引用提示；未被引用时为空
	 */
	public static String isRefrenced(List<Long> ids, Boolean ignoreOrgStructure, String entityNumber) {
		throw new UnsupportedOperationException("issue 6: reference check of " + entityNumber);
	}
}
