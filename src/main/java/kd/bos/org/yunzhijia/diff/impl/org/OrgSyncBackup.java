/*
 * Backs up org data for a sync task into bos_yzj_org and bos_yzj_orgstructure. saveYzjData turns
 * cloud departments, grouped by level, into backup org and structure rows. It also writes
 * fullname, parent and longnumber back into the caller's maps. saveErpDataByFilter and
 * saveErpDataById copy system orgs and their view "01" structure rows through saveOrg in batches
 * of 1000. Both pass a single org-id-to-backup-id map to every batch, so structure parents resolve
 * across batches. saveErpDataById first deletes the existing backup rows of the given orgs and
 * reuses their ids.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import kd.bos.base.utils.BaseBatchHandler;
import kd.bos.context.RequestContext;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;
import kd.bos.org.utils.DynamicObjectUtils;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.orm.ORM;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.servicehelper.operation.DeleteServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织同步数据备份，保存到bos_yzj_org、bos_yzj_orgstructure实体中
 */
public class OrgSyncBackup {

	private static final Log log = LogFactory.getLog(OrgSyncBackup.class);

	/**
	 * Batch size for BaseBatchHandler; each batch of up to 1000 objects is saved in one call.
	 */
	private static final int LIMIT_COUNT = 1000;

	/**
	 * Joins a parent's long number to its child's number in the cloud backup.
	 */
	private static final String LONG_NUMBER_SEP = "!";

	/**
	 * 保存云之家组织
	 *
	 * @param taskId      任务id
	 * @param yzjRootName 云之家根组织名称
	 * @param levelMap    按层级归类的云之家组织（层级 -> 云之家组织Id -> 组织数据）
	 * @param parentList  有下级的云之家组织Id
	 * @return 保存结果
	 */
	public static boolean saveYzjData(long taskId, String yzjRootName,
			TreeMap<Integer, Map<String, Map<String, Object>>> levelMap, List<String> parentList) {
		// No departments means there is nothing to back up, and that counts as success.
		if (levelMap == null || levelMap.isEmpty()) {
			return true;
		}

		String fullNameSep = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
		long userId = RequestContext.get().getCurrUserId();
		Date time = new Date();

		// Without a parent list, no department is known to have children, so every row is saved as
		// a leaf.
		Set<String> parentIdSet = parentList == null ? new HashSet<>(0) : new HashSet<>(parentList);
		int count = 0;
		for (Map<String, Map<String, Object>> orgMap : levelMap.values()) {
			count += orgMap.size();
		}
		// One structure id is generated for each department across all levels, so idIndex below
		// never runs past the array.
		long[] structureIdArr = ORM.create().genLongIds("bos_yzj_orgstructure", count);
		int idIndex = 0;

		// Yunzhijia id -> map already backed up; levels run ascending, so a parent is found here
		// before its children.
		Map<String, Map<String, Object>> savedMap = new HashMap<>(count);
		List<DynamicObject> orgObjList = new ArrayList<>(count);
		List<DynamicObject> structureObjList = new ArrayList<>(count);
		for (Map<String, Map<String, Object>> orgMap : levelMap.values()) {
			for (Map.Entry<String, Map<String, Object>> entry : orgMap.entrySet()) {
				String yzjOrgId = entry.getKey();
				Map<String, Object> dtYzj = entry.getValue();

				// Each department map must already carry its backup org id under "org"; text that
				// is not a number makes parseLong throw.
				long backupOrgId = Long.parseLong(String.valueOf(dtYzj.get("org")));
				// A missing number is stored as the text "null", because String.valueOf turns a
				// null object into "null".
				String number = String.valueOf(dtYzj.get("number"));
				String name = Utils.nullToEmpty(dtYzj.get("name")).toString();
				Object parentIdObj = dtYzj.get("parentId");
				String parentId = StringUtils.isBlank(parentIdObj) ? "" : parentIdObj.toString();

				// The full name is the root name followed by the department path, whose "\"
				// separators become the system's full-name separator; the comparison reads it
				// from these same maps.
				String fullname;
				// A department without a parent is the root, and its full name is just its own
				// name.
				if (StringUtils.isBlank(parentId)) {
					fullname = name;
				} else {
					String department = Utils.nullToEmpty(dtYzj.get("department")).toString();
					// With root name "R", separator "/" and department path "A\B", the full name
					// becomes "R/A/B".
					fullname = yzjRootName + fullNameSep + department.replace("\\", fullNameSep);
				}
				dtYzj.put("fullname", fullname);

				// A parent outside the backup (or the root itself) leaves the row at the top.
				long parentBackupId = 0L;
				String longNumber = number;
				// Only a parent met at an earlier level is in savedMap. A parent that is missing
				// or appears at the same or a later level leaves the row at the top, with parent 0
				// and its own number as the long number.
				Map<String, Object> parentMap = StringUtils.isBlank(parentId) ? null : savedMap.get(parentId);
				if (parentMap != null) {
					parentBackupId = Long.parseLong(String.valueOf(parentMap.get("org")));
					// A parent long number of "01" and a number of "02" give "01!02".
					longNumber = parentMap.get("longnumber") + LONG_NUMBER_SEP + number;
				}
				dtYzj.put("parent", parentBackupId);
				dtYzj.put("longnumber", longNumber);
				// The map is recorded only after its parent and long number are set, so children
				// at later levels can build on them.
				savedMap.put(yzjOrgId, dtYzj);

				DynamicObject orgObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_org");
				orgObj.set("id", backupOrgId);
				orgObj.set("task", taskId);
				orgObj.set("backuptype", "cloud-hub");
				orgObj.set("number", number);
				orgObj.set("name", name);
				orgObj.set("fyzjorgid", yzjOrgId);
				orgObj.set("enable", "1");
				orgObjList.add(orgObj);

				Object weights = dtYzj.get("weights");
				long sortNumber = 0L;
				String sortCode = "";
				// weights is kept as text in sortcode. sortnumber stays 0 when weights is blank or
				// not a number, and the second case is logged.
				if (StringUtils.isNotBlank(weights)) {
					sortCode = weights.toString().trim();
					try {
						sortNumber = Long.parseLong(sortCode);
					} catch (NumberFormatException e) {
						log.info("云之家组织排序号不是数字：" + sortCode);
					}
				}

				DynamicObject structureObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_orgstructure");
				structureObj.set("id", structureIdArr[idIndex++]);
				structureObj.set("org", backupOrgId);
				structureObj.set("parent", parentBackupId);
				structureObj.set("yzjorgid", yzjOrgId);
				structureObj.set("yzjparentorgid", parentId);
				structureObj.set("level", dtYzj.get("level"));
				structureObj.set("longnumber", longNumber);
				structureObj.set("fullname", fullname);
				// A department is a leaf only if it is absent from the list of ids that have
				// children.
				structureObj.set("isleaf", !parentIdSet.contains(yzjOrgId));
				structureObj.set("isfreeze", Boolean.FALSE);
				structureObj.set("sortcode", sortCode);
				structureObj.set("sortnumber", sortNumber);
				structureObj.set("modifier", userId);
				structureObj.set("modifytime", time);
				structureObjList.add(structureObj);
			}
		}

		// Orgs are saved before structure rows, each list in batches of LIMIT_COUNT.
		BaseBatchHandler.handle(orgObjList, LIMIT_COUNT,
				list -> SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()])));
		BaseBatchHandler.handle(structureObjList, LIMIT_COUNT,
				list -> SaveServiceHelper.save(list.toArray(new DynamicObject[list.size()])));
		return true;
	}

	/**
	 * 按过滤条件将系统组织备份到bos_yzj_org、bos_yzj_orgstructure实体
	 *
	 * @param taskId         任务id
	 * @param syncBackupType 备份类型
	 * @param filter         组织过滤条件，为空时备份所有组织
	 * @return 无组织时返回false
	 */
	public static boolean saveErpDataByFilter(long taskId, String syncBackupType, QFilter filter) {
		QFilter[] filters = null;
		// With no filter, null is passed as the filter array, so every bos_org row is selected.
		if (filter != null) {
			filters = new QFilter[] { filter };
		}

		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org", "id", filters);
		// Returns false only when no org matches, so callers can tell that nothing was backed up.
		if (Utils.isListEmpty(orgCol)) {
			log.debug("无组织信息");
			return false;
		}

		int count = orgCol.size();
		List<Long> orgIds = new ArrayList<>(count);
		Map<Long, Long> backupIdMap = new HashMap<>(count);
		// One backup id per org is generated before any batch runs, so every batch sees the full
		// map.
		long[] backupIdArr = ORM.create().genLongIds("bos_yzj_org", count);
		int index = 0;
		for (DynamicObject orgObj : orgCol) {
			long orgId = orgObj.getLong("id");
			backupIdMap.put(orgId, backupIdArr[index++]);
			orgIds.add(orgId);
		}

		// The backup id map covers every org, so a parent in a later batch still resolves.
		BaseBatchHandler.handle(orgIds, LIMIT_COUNT, list -> saveOrg(taskId, syncBackupType, list, backupIdMap));
		return true;
	}

	/**
	 * 按组织id重新备份组织
	 *
	 * @param taskId         任务id
	 * @param syncBackupType 备份类型
	 * @param orgIds         组织id
	 * @return 保存结果
	 */
	public static boolean saveErpDataById(long taskId, String syncBackupType, List<Long> orgIds) {
		if (Utils.isListEmpty(orgIds)) {
			return true;
		}

		// Orgs already backed up for this task and type keep their backup id, so the structure
		// rows of children that are not copied again still point at their parent.
		Map<Long, Long> backupIdMap = getBackupIdMap(taskId, syncBackupType);
		// Duplicate ids are dropped while keeping their order, so each org is copied once and
		// given a single backup id.
		List<Long> distinctOrgIds = new ArrayList<>(new LinkedHashSet<>(orgIds));
		List<Long> oldBackupIds = new ArrayList<>(distinctOrgIds.size());
		List<Long> newOrgIds = new ArrayList<>(distinctOrgIds.size());
		for (Long orgId : distinctOrgIds) {
			Long backupId = backupIdMap.get(orgId);
			if (backupId == null) {
				newOrgIds.add(orgId);
			} else {
				oldBackupIds.add(backupId);
			}
		}
		if (!newOrgIds.isEmpty()) {
			// New backup ids are generated only for orgs that this task and type have never backed
			// up.
			long[] backupIdArr = ORM.create().genLongIds("bos_yzj_org", newOrgIds.size());
			int index = 0;
			for (Long orgId : newOrgIds) {
				backupIdMap.put(orgId, backupIdArr[index++]);
			}
		}

		if (!oldBackupIds.isEmpty()) {
			// Structure rows that point at the old backup orgs are deleted before the orgs
			// themselves, and saveOrg then re-inserts both under the same backup ids.
			DeleteServiceHelper.delete("bos_yzj_orgstructure", new QFilter[] { new QFilter("org", "in", oldBackupIds) });
			DeleteServiceHelper.delete("bos_yzj_org", new QFilter[] { new QFilter("id", "in", oldBackupIds) });
		}

		// Every distinct org is copied again, whether it is new or replaced.
		BaseBatchHandler.handle(distinctOrgIds, LIMIT_COUNT,
				list -> saveOrg(taskId, syncBackupType, list, backupIdMap));
		return true;
	}

	/**
	 * 获取任务某备份类型下组织id与备份id的映射
	 */
	private static Map<Long, Long> getBackupIdMap(long taskId, String syncBackupType) {
		QFilter taskFilter = new QFilter("task", "=", taskId);
		QFilter typeFilter = new QFilter("backuptype", "=", syncBackupType);
		QFilter[] filters = new QFilter[] { taskFilter, typeFilter };
		DynamicObjectCollection backupCol = QueryServiceHelper.query("bos_yzj_org", "id,org", filters);
		Map<Long, Long> backupIdMap = new HashMap<>(backupCol.size());
		for (DynamicObject backupObj : backupCol) {
			// If an org was backed up more than once for the task and type, the last row read
			// wins.
			backupIdMap.put(backupObj.getLong("org"), backupObj.getLong("id"));
		}
		return backupIdMap;
	}

	/**
	 * 备份组织及其行政组织视图（01）的组织结构
	 */
	private static void saveOrg(long taskId, String syncBackupType, List<Long> orgIds, Map<Long, Long> backupIdMap) {
		if (Utils.isListEmpty(orgIds)) {
			return;
		}

		// An empty bos_org object is created only to get the entity type that load needs.
		DynamicObject orgType = BusinessDataServiceHelper.newDynamicObject("bos_org");
		DynamicObject[] orgArr = BusinessDataServiceHelper.load(orgIds.toArray(new Object[orgIds.size()]),
				orgType.getDataEntityType());
		if (orgArr == null || orgArr.length == 0) {
			return;
		}

		DynamicObject[] backupOrgArr = new DynamicObject[orgArr.length];
		int index = 0;
		for (DynamicObject org : orgArr) {
			long orgId = org.getLong("id");
			DynamicObject backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_org");
			DynamicObjectUtils.copy(org, backupObj);
			// After copying from the source org, the id is replaced with the backup id. The map
			// holds an id for every org in the list, because both callers fill it first.
			backupObj.set("id", backupIdMap.get(orgId));
			backupObj.set("task", taskId);
			backupObj.set("backuptype", syncBackupType);
			backupObj.set("org", orgId);
			backupOrgArr[index++] = backupObj;
		}
		SaveServiceHelper.save(backupOrgArr);

		// Only structure rows of the view "01" are backed up; rows in other views are ignored.
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter orgFilter = new QFilter("org", "in", orgIds);
		// Ids are queried first, then the full structure objects are loaded, so that each object
		// can be copied whole.
		DynamicObjectCollection structureIdCol = QueryServiceHelper.query("bos_org_structure", "id",
				new QFilter[] { viewFilter, orgFilter });
		if (Utils.isListEmpty(structureIdCol)) {
			return;
		}
		List<Object> structureIds = new ArrayList<>(structureIdCol.size());
		for (DynamicObject structureIdObj : structureIdCol) {
			structureIds.add(structureIdObj.getLong("id"));
		}
		DynamicObject structureType = BusinessDataServiceHelper.newDynamicObject("bos_org_structure");
		DynamicObject[] structureArr = BusinessDataServiceHelper.load(structureIds.toArray(),
				structureType.getDataEntityType());
		if (structureArr == null || structureArr.length == 0) {
			return;
		}

		// Structure backup ids are generated per batch, one for each loaded row.
		long[] backupStructureIdArr = ORM.create().genLongIds("bos_yzj_orgstructure", structureArr.length);
		DynamicObject[] backupStructureArr = new DynamicObject[structureArr.length];
		index = 0;
		for (DynamicObject structure : structureArr) {
			DynamicObject backupObj = BusinessDataServiceHelper.newDynamicObject("bos_yzj_orgstructure");
			DynamicObjectUtils.copy(structure, backupObj);
			backupObj.set("id", backupStructureIdArr[index]);

			// org and parent point at the backup orgs of this task and type; a parent without a
			// backup (or the root) is stored as 0.
			DynamicObject org = structure.getDynamicObject("org");
			// org points at the backup org rather than the source org; it is null when the
			// structure row has no org.
			backupObj.set("org", org == null ? null : backupIdMap.get(org.getLong("id")));
			DynamicObject parent = structure.getDynamicObject("parent");
			Long parentBackupId = parent == null ? null : backupIdMap.get(parent.getLong("id"));
			backupObj.set("parent", parentBackupId == null ? 0L : parentBackupId);
			backupStructureArr[index++] = backupObj;
		}
		SaveServiceHelper.save(backupStructureArr);
	}
}
