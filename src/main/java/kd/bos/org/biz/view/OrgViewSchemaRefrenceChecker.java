/*
 * Decides whether view schemes or business collaboration types can be deleted by looking for data
 * that refers to them. It returns a localized message naming the first referrer found, or an empty
 * string. View schemes are checked against a fixed list of entity fields. Collaboration types are
 * checked by scanning each entity's runtime metadata for org fields whose relations use one of the
 * types. Any other entity number is never reported as referenced.
 */
package kd.bos.org.biz.view;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.entity.property.org.OrgRelationItem;
import kd.bos.metadata.dao.MetaCategory;
import kd.bos.metadata.dao.MetadataDao;
import kd.bos.metadata.entity.EntityItem;
import kd.bos.metadata.entity.EntityMetadata;
import kd.bos.metadata.entity.businessfield.OrgField;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * 视图方案（及业务协作类型）引用检查
 */
public class OrgViewSchemaRefrenceChecker {

	/**
	 * 引用视图方案的数据（实体编码, 字段）；第一项为组织架构
	 */
	private static final String[][] VIEW_SCHEMA_REFERENCES = { { "bos_org_structure", "view" },
			{ "bos_org_changerecord", "entryentity.view" } };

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
		// Null or empty ids leave nothing to check, so deletion is not blocked.
		if (ids == null || ids.isEmpty()) {
			return "";
		}

		// 业务协作类型：被业务对象组织字段的协作关系引用（其协作关系与条件随类型一并删除）
		if ("bos_org_typerelation".equals(entityNumber)) {
			return isRelationTypeRefrenced(ids);
		}

		if (!"bos_org_viewschema".equals(entityNumber)) {
			return "";
		}

		// Starting at index 1 leaves out the org structure table, and null counts as false.
		// Example: with true, only bos_org_changerecord is queried.
		int start = Boolean.TRUE.equals(ignoreOrgStructure) ? 1 : 0;
		for (int i = start; i < VIEW_SCHEMA_REFERENCES.length; i++) {
			QFilter filter = new QFilter(VIEW_SCHEMA_REFERENCES[i][1], QCP.in, ids);
			// The loop stops at the first table with a match, so the message names one referrer
			// even if several exist.
			if (QueryServiceHelper.exists(VIEW_SCHEMA_REFERENCES[i][0], new QFilter[] { filter })) {
				return getRefrencedMessage(VIEW_SCHEMA_REFERENCES[i][0]);
			}
		}

		return "";
	}

	/**
	 * 业务协作类型是否被业务对象组织字段的协作关系引用
	 *
	 * @param ids 业务协作类型id
	 * @return 引用提示；未被引用时为空
	 */
	private static String isRelationTypeRefrenced(List<Long> ids) {
		// Relations refer to types by number, so the ids are first turned into numbers. Ids
		// matching no row add nothing, and an empty set never matches below.
		Set<String> typeNumbers = new HashSet<>(ids.size());
		QFilter idFilter = new QFilter("id", QCP.in, ids);
		for (DynamicObject typeObj : QueryServiceHelper.query("bos_org_typerelation", "number",
				new QFilter[] { idFilter })) {
			typeNumbers.add(typeObj.getString("number"));
		}

		// Runtime metadata is read for every entity, so cost grows with the entity count. Entities
		// without runtime metadata are skipped.
		for (DynamicObject entityObj : QueryServiceHelper.query("bos_entityobject", "id", null)) {
			String entityId = entityObj.getString("id");
			EntityMetadata entityMeta = (EntityMetadata) MetadataDao.readRuntimeMeta(entityId, MetaCategory.Entity);
			if (entityMeta == null) {
				continue;
			}

			for (EntityItem<?> item : entityMeta.getItems()) {
				if (!(item instanceof OrgField)) {
					continue;
				}

				for (OrgRelationItem relationItem : ((OrgField) item).getOrgRelation()) {
					if (relationItem.getType() != null && typeNumbers.contains(relationItem.getType().getNumber())) {
						// The referrer is named as the entity id and the field key joined with a
						// dot.
						return getRefrencedMessage(entityId + "." + item.getKey());
					}
				}
			}
		}

		return "";
	}

	private static String getRefrencedMessage(String refrencedBy) {
		return ResManager.loadKDString("数据已被%s引用，不能删除。", "OrgViewSchemaRefrenceChecker_0",
				"bos-org-formplugin", new Object[] { refrencedBy });
	}
}
