/*
 * Builds a read-only comparison view of one sync-report record, filling four entry grids
 * ("cloud-hub", "before", "after", "current") with one property per row so that values can be read
 * across. afterCreateNewData loads the report and sends organization reports to showOrg and user
 * reports to showUser. Each of those builds an ordered rule list, queries backup rows for the
 * report's task and then the live row. It writes the grids in a fixed order: cloud-hub first, then
 * before, after and current. addMarkItemIndex records each cloud-hub value by row index in a
 * shared map and flags any later grid row whose value differs, and the flagged indexes are painted
 * in all four grids at the end.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EventObject;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.OrgViewUtils;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncUtils;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.OrgCompareRuleSingleton;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.orm.query.QCP;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.QueryServiceHelper;

/**
 * <p>
 * Title			       YzjSyncDataComparePlugin<br>
 * Description		   同步数据比较插件<br>
 */
public class YzjSyncDataComparePlugin extends AbstractFormPlugin {
	
	/**
	 * 分割行背景色
	 */
	public static final String SPLIT_COLOR = "#E2E7EF";
	/**
	 * 标红背景色
	 */
    public static final String BACK_COLOR = "#FFB5B5";
	
	/**
	 * Resource project key passed with every ResManager.loadKDString lookup in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-org-formplugin";

	/**
	 * The four grids have their height limit lifted before any rows are written. The report is
	 * then read through its entry rows, so the query returns one row per changed property, all
	 * sharing the header fields.
	 */
	@Override
	public void afterCreateNewData(EventObject e) {

		// 设置高度不限制
		Map<String, Object> map = new HashMap<>(1);
		map.put("heightLimit", false);
		this.getView().updateControlMetadata("cloud-hub", map);
		this.getView().updateControlMetadata("before", map);
		this.getView().updateControlMetadata("after", map);
		this.getView().updateControlMetadata("current", map);

		// 接收到的报告Id
		long reportId = (Long) this.getView().getFormShowParameter().getCustomParam("id");
		// Entry fields are aliased (operation, property, yzjvalue) so each result row can be read
		// with flat names.
		String selectFields = "id,task,datatype,yzjdataid,erpdataid,entryentity.operation operation,entryentity.property property,entryentity.yzjvalue yzjvalue,status";
		QFilter idFilter = new QFilter("id", QCP.equals, reportId);
		QFilter[] filters = new QFilter[] { idFilter };
		DynamicObjectCollection reportCol = QueryServiceHelper.query("bos_yzj_syncreport", selectFields, filters);

		// An empty result means no report matched the id passed by the caller; the grids are then
		// left empty.
		if (Utils.isListEmpty(reportCol)) {
			return;
		}
		
		List<String> propertyList = new ArrayList<>(reportCol.size());
		
		DynamicObject reportObj = null;
		boolean isSynced = false;
		// Each row adds its property name to propertyList. The status flag and the row handed on
		// are those of the last row, which is enough because header fields repeat on every row.
		for (DynamicObject entityObj : reportCol) {
			isSynced = entityObj.getBoolean("status");
			reportObj = entityObj;
			propertyList.add(entityObj.getString("property"));
		}
		
		if (reportObj != null) {
			// Any data type other than "org" or "user" shows nothing.
			String dataType = reportObj.getString("datatype");
			if ("org".equals(dataType)) {
				showOrg(reportObj, propertyList, isSynced);
			} else if ("user".equals(dataType)) {
				showUser(reportObj, propertyList, isSynced);
			}
		}
	}
	
	/**
	 * An empty erpdataid leaves orgId at 0, which the filters below treat as "no live
	 * organization".
	 */
	private void showOrg(DynamicObject reportObj, List<String> propertyList, boolean isSynced) {
		
		String yzjOrgId = reportObj.getString("yzjdataid");
		Long orgId = 0L;
		String erpDataId = reportObj.getString("erpdataid");
		if (StringUtils.isNotBlank(erpDataId)) {
			orgId = Long.valueOf(erpDataId);
		}
		
		// Row order in every grid follows this list: id, erporgid, the configured organization
		// rules, then usage status. The before, after and current grids are compared with
		// cloud-hub purely by row index, so all four grids must be built from this same list.
		List<CompareRule> proList = new ArrayList<>();
		CompareRule id = new CompareRule("id", "id", ResManager.loadKDString("数据内码", "YzjSyncDataComparePlugin_0", SYSTEM_TYPE, new Object[0]));
		proList.add(id);
		
		CompareRule erporgid = new CompareRule("erporgid", "erporgid", ResManager.loadKDString("组织内码", "YzjSyncDataComparePlugin_1", SYSTEM_TYPE, new Object[0]));
		proList.add(erporgid);
		
		proList.addAll(OrgCompareRuleSingleton.getInstance().refreshRules());
		
		//单据规则增加使用状态属性
		CompareRule enable = new CompareRule("status","enable",ResManager.loadKDString("使用状态", "YzjSyncDataComparePlugin_2", SYSTEM_TYPE, new Object[0]));
		proList.add(enable);
		
		String selectFields = getOrgFields(proList);
		QFilter idFilter = null;
		QFilter curIdFilter = null;
		String operation = reportObj.getString("operation");
		// Without a cloud-hub id, backup and live rows are matched on the organization reference.
		// Freeze operations match backup rows one level deeper, on org.org.id. A zero id becomes
		// an in-filter on an empty list so that a filter object always exists.
		if (StringUtils.isBlank(yzjOrgId)) {
			if("freeze".equals(operation)) {
				if (orgId == 0L) {
					idFilter = new QFilter("org.org.id", QCP.in, Collections.emptyList());
				} else {
					idFilter = new QFilter("org.org.id", QCP.equals, orgId);
				}
			} else {
				if (orgId == 0L) {
					idFilter = new QFilter("org", QCP.in, Collections.emptyList());
				} else {
					idFilter = new QFilter("org", QCP.equals, orgId);
				}
			}
			
			if (orgId == 0L) {
				curIdFilter = new QFilter("org", QCP.in, Collections.emptyList());
			} else {
				curIdFilter = new QFilter("org", QCP.equals, orgId);
			}
			
		} else {
			// With a cloud-hub id, both backup and live rows are matched on yzjorgid.
			idFilter = new QFilter("yzjorgid", QCP.equals, yzjOrgId);
			curIdFilter = new QFilter("yzjorgid", QCP.equals, yzjOrgId);
		}
		
		String backupFullname = "";
		long taskId = reportObj.getLong("task");
		// For unfreeze, rows whose full name equals the reported cloud-hub value are also matched.
		// For an edit that changed yzjorgid, the full name is taken from the task's cloud-hub
		// backup and ORed in the same way, so that rows still carrying the old id can be found.
		if ("unfreeze".equals(operation)) {
			String fullname = reportObj.getString("yzjvalue");
			idFilter = idFilter.or(new QFilter("fullname", QCP.equals, fullname));
			curIdFilter = curIdFilter.or(new QFilter("fullname", QCP.equals, fullname));
		} else if ("edit".equals(operation)) {
			if (propertyList.contains("yzjorgid")) {
				backupFullname = getOrgFullname(taskId, yzjOrgId);
				idFilter = idFilter.or(new QFilter("fullname", QCP.equals, backupFullname));
				curIdFilter = curIdFilter.or(new QFilter("fullname", QCP.equals, backupFullname));
			}
		} else if ("move".equals(operation)) {
			//移动操作时将全称一起作为变更属性
		    propertyList.add("fullname");
		}

		// yzjDataMap holds cloud-hub values by row index and markList the indexes that differ. The
		// backup must be shown before the live data because cloud-hub values are collected first.
		Map<Integer, String> yzjDataMap = new HashMap<>();
		List<Integer> markList = new ArrayList<>();
		// 显示云之家备份数据
		showBackupOrg(taskId, selectFields, idFilter, proList, markList, isSynced, yzjDataMap);
		// 显示星空云现有数据
		showCurrentOrg(selectFields, curIdFilter, proList, markList, yzjDataMap);

		// The same markList colors all four grids, so a difference found in any one grid
		// highlights that row index everywhere, including cloud-hub.
		updateEntryGridBackColor("cloud-hub", markList, BACK_COLOR);
		updateEntryGridBackColor("before", markList, BACK_COLOR);
		updateEntryGridBackColor("after", markList, BACK_COLOR);
		updateEntryGridBackColor("current", markList, BACK_COLOR);
	}
	
	/**
	 * Returns the full name of the first cloud-hub backup row for this task and cloud-hub id, or
	 * "" when there is none.
	 */
	private String getOrgFullname(long taskId, String yzjOrgId) {
		QFilter taskFilter = new QFilter("org.task", QCP.equals, taskId);
		QFilter backuptypeFilter = new QFilter("org.backuptype", QCP.equals, "cloud-hub");
		QFilter idFilter = new QFilter("yzjorgid", QCP.equals, yzjOrgId);
		QFilter[] filters = new QFilter[] { taskFilter, idFilter, backuptypeFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_yzj_orgstructure", "fullname", filters);
		
		if (Utils.isListEmpty(orgCol)) {
			return "";
		}
		
		return orgCol.get(0).getString("fullname");
	}
	
	/**
	 * Extra aliases supply orgId for the "id" row and erporgid for the organization internal-code
	 * row read in updateOrgClientData.
	 */
	private void showBackupOrg(long taskId, String selectFields, QFilter idFilter, List<CompareRule> proList, List<Integer> markList,
			boolean isSynced, Map<Integer, String> yzjDataMap) {
		// orgId feeds the "id" row and erporgid the org internal-code row in updateOrgClientData.
		selectFields += ",org,org.backuptype backuptype,org.id orgId,org.org.id erporgid";
		QFilter taskFilter = new QFilter("org.task", QCP.equals, taskId);
		QFilter[] filters = new QFilter[] { idFilter, taskFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_yzj_orgstructure", selectFields, filters);
		// Rows are keyed by backup type. If several rows share a type, the last one returned
		// replaces the earlier ones.
		Map<String, DynamicObject> typeMap = new HashMap<>(3);
		if (Utils.isListNotEmpty(orgCol)) {
			for (DynamicObject org : orgCol) {
				String dataType = org.getString("backuptype");
				typeMap.put(dataType, org);
			}
		}
		updateOrgClientData(typeMap, proList, markList, isSynced, yzjDataMap);
	}
	
	
	
	/**
	 * Both aliases point at org.id, so the live grid's id and internal-code rows show the same
	 * value. If no row passes the organization view filter, the method returns without writing
	 * anything to the current grid.
	 */
	private void showCurrentOrg(String selectFields, QFilter idFilter, List<CompareRule> proList, List<Integer> markList,
			Map<Integer, String> yzjDataMap) {
		selectFields += ",org.id orgId,org.id erporgid";
		QFilter viewFilter = OrgViewUtils.getOrgViewFilter("01");
		QFilter[] filters = new QFilter[] { idFilter, viewFilter };
		DynamicObjectCollection orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters);
		if (Utils.isListEmpty(orgCol)) {
			return;
		}
		
		// Only the first matching live row is shown.
		DynamicObject org = orgCol.get(0);
		updateOrgClientData("current", org, proList, markList, yzjDataMap);
	}
	
	/**
	 * 获取要查询的字段列表，部分字段为单据上组合字段，需要特殊处理
	 */
	private static String getOrgFields(List<CompareRule> proList) {
		// Builds the select list from the rules' destination fields. erporgid is skipped because
		// each caller adds its own alias for it. name and enable are read from the referenced
		// organization under their plain names, so a rule for "name" contributes "org.name name,".
		// "status" is always appended last, which also means the list never ends with a comma.
		StringBuilder selectFields = new StringBuilder();
		for (CompareRule rule : proList) {
			String fieldName = rule.getDestFld();
			// 组织内码单独处理
			if ("erporgid".equals(fieldName)) {
				continue;
			}
			if ("name".equals(fieldName)) {
				fieldName = "org.name name";
			} else if("enable".equals(fieldName)){
				fieldName = "org.enable enable";
			}
			
			selectFields.append(fieldName);
			selectFields.append(",");
		}
		selectFields.append("status");
		return selectFields.toString();
	}

	/**
	 * cloud-hub is written first so its values are in yzjDataMap before before and after are
	 * compared.
	 */
	private void updateOrgClientData(Map<String, DynamicObject> typeMap, List<CompareRule> proList, List<Integer> markList,
			boolean isSynced, Map<Integer, String> yzjDataMap) {
		
		updateOrgClientData("cloud-hub", typeMap.get("cloud-hub"), proList, markList, yzjDataMap);
		
		updateOrgClientData("before", typeMap.get("before"), proList, markList, yzjDataMap);
		
		// An unsynced report has no after backup, so that grid gets a single tip row in place of
		// data.
		if (isSynced) {
			updateOrgClientData("after", typeMap.get("after"), proList, markList, yzjDataMap);
		} else {
			String proNameField = "name_after";
			String proValueField = "value_after";

			int index = 0;

			IDataModel model = this.getModel();
			model.createNewEntryRow("after");
			model.setValue(proNameField, getTipTitle(), index);
			model.setValue(proValueField, ResManager.loadKDString("未执行同步，不存在对应的数据", "YzjSyncDataComparePlugin_3", SYSTEM_TYPE, new Object[0]), index);
		}
	}

	/**
	 * A missing object produces one tip row and no marks. For cloud-hub this leaves yzjDataMap
	 * empty, which switches off highlighting in every later grid.
	 */
	private void updateOrgClientData(String dataType, DynamicObject obj, List<CompareRule> proList, List<Integer> markList, Map<Integer, String> yzjDataMap) {
		// 属性名字段
		String proNameField = "name_" + dataType;
		// 属性值字段
		String proValueField = "value_" + dataType;

		int index = 0;

		IDataModel model = this.getModel();
		if (obj == null) {
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, getTipTitle(), index);
			model.setValue(proValueField, ResManager.loadKDString("不存在对应的数据", "YzjSyncDataComparePlugin_4", SYSTEM_TYPE, new Object[0]), index);
			return;
		}

		for (CompareRule pro : proList) {
			String destFld = pro.getDestFld();
			// On a freshly created grid the row count equals index on each pass, so exactly one
			// row is added per rule.
			if (index <= model.getEntryRowCount(dataType)) {
				model.createNewEntryRow(dataType);
			}

			model.setValue(proNameField, pro.getDesc(), index);
			String value = "";
			boolean isMarkSkip = false;
			// The id row shows the orgId alias rather than the queried id field. It is never
			// marked, since backup and live records have different ids.
			if ("id".equals(destFld)) {
				value = UserSyncUtils.getDiffProShowValue(destFld, obj.get("orgId"));
				isMarkSkip = true;
			} else {
				value = UserSyncUtils.getDiffProShowValue(destFld, obj.get(destFld));
				// An internal code of "0" is shown blank because it stands for a non-existent
				// organization.
				if ("erporgid".equals(destFld)) {
					//组织内码不标记
					isMarkSkip = true;
					//组织内码等于0代表该组织不存在
					if ("0".equals(value)) {
						value = "";
					}
				}
			}
			model.setValue(proValueField, value, index);
			
			if (!isMarkSkip) {
				addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
			}
			
			index++;
		}

	}
	
	/**
	 * The rule order here (id, userid, configured user rules, then usage status) sets the row
	 * layout shared by all four grids, as in showOrg.
	 */
	private void showUser(DynamicObject reportObj, List<String> propertyList, boolean isSynced) {
		
		String openId = reportObj.getString("yzjdataid");
		Long userId = 0L;
		String erpDataId = reportObj.getString("erpdataid");
		if (StringUtils.isNotBlank(erpDataId)) {
			userId = Long.valueOf(erpDataId);
		}
		
		List<CompareRule> proList = new ArrayList<>();
		CompareRule idRule = new CompareRule("id", "id", ResManager.loadKDString("数据内码", "YzjSyncDataComparePlugin_0", SYSTEM_TYPE, new Object[0]));
		proList.add(idRule);
		
		CompareRule userIdRule = new CompareRule("userid", "userid", ResManager.loadKDString("人员内码", "YzjSyncDataComparePlugin_5", SYSTEM_TYPE, new Object[0]));
		proList.add(userIdRule);
		
		proList.addAll(UserCompareRuleSingleton.getInstance().refreshRules());
		
		//单据规则增加使用状态属性
		CompareRule enable = new CompareRule("status","enable",ResManager.loadKDString("使用状态", "YzjSyncDataComparePlugin_2", SYSTEM_TYPE, new Object[0]));
		proList.add(enable);
		
		String selectFields = getUserFields(proList);
		QFilter idFilter;
		QFilter curFilter;
		// Backup rows are matched by user reference and live rows by id. When the reported
		// property is phone or email, backup rows holding the cloud-hub value of that property are
		// also matched, so the backup copy can be found by that value as well.
		if (StringUtils.isBlank(openId)) {
			if (userId == 0L) {
				idFilter = new QFilter("user", QCP.in, Collections.emptyList());
				curFilter = new QFilter("id", QCP.in, Collections.emptyList());
			} else {
				idFilter = new QFilter("user", QCP.equals, userId);
				curFilter = new QFilter("id", QCP.equals, userId);
				// 差异属性为手机或邮箱时，按云之家的值一起查询备份数据
				String propertyName = reportObj.getString("property");
				if ("phone".equals(propertyName) || "email".equals(propertyName)) {
					idFilter = idFilter.or(new QFilter(propertyName, QCP.equals, reportObj.get("yzjvalue")));
				}
			}
		} else {
			// With an open id, backup rows are matched on it, or on the user reference when an ERP
			// id exists. The live row is matched by id when known, and otherwise by open id.
			idFilter = new QFilter("useropenid", QCP.equals, openId);
			if (userId == 0L) {
				curFilter = new QFilter("useropenid", QCP.equals, openId);
			} else {
				idFilter = idFilter.or(new QFilter("user", QCP.equals, userId));
				curFilter = new QFilter("id", QCP.equals, userId);
			}
		}
		
		String operation = reportObj.getString("operation");
		boolean isIdChanged = false;
		// An edit that changed useropenid can leave backups with a different open id, so an extra
		// phone or email match from the cloud-hub backup is ORed in below.
		if ("edit".equals(operation)) {
			if (propertyList.contains("useropenid")) {
				isIdChanged = true;
			}
		} else if ("enable".equals(operation)) {
			//获取使用状态, 处理禁用/启用的
			propertyList.add("enable");
		}
		
		long taskId = reportObj.getLong("task");
		if (isIdChanged) {
			QFilter otherKeyFilter = getUserPhoneOrEmailFilter(taskId, openId);
			if (otherKeyFilter != null) {
				idFilter = idFilter.or(otherKeyFilter);
			}
		}

		Map<Integer, String> yzjDataMap = new HashMap<>();
		List<Integer> markList = new ArrayList<>();
		// 显示云之家备份数据
		showBackupUser(taskId, idFilter, selectFields, proList, markList, isSynced, yzjDataMap);
		// 显示星空云现有数据
		showCurrentUser(curFilter, selectFields, proList, markList, yzjDataMap);

		updateEntryGridBackColor("cloud-hub", markList, BACK_COLOR);
		updateEntryGridBackColor("before", markList, BACK_COLOR);
		updateEntryGridBackColor("after", markList, BACK_COLOR);
		updateEntryGridBackColor("current", markList, BACK_COLOR);
	}
	
	/**
	 * 获取云之家备份人员的手机或邮箱过滤条件
	 */
	private QFilter getUserPhoneOrEmailFilter(long taskId, String openId) {
		String selectFields = "phone,email";
		QFilter taskFilter = new QFilter("task", QCP.equals, taskId);
		QFilter backuptypeFilter = new QFilter("backuptype", QCP.equals, "cloud-hub");
		QFilter idFilter = new QFilter("useropenid", QCP.equals, openId);
		QFilter[] filters = new QFilter[] { taskFilter, idFilter, backuptypeFilter };
		DynamicObject userObj = BusinessDataServiceHelper.loadSingleFromCache("bos_yzj_user", selectFields, filters);
		
		if (userObj != null) {
			String phone = userObj.getString("phone");
			if (StringUtils.isNotBlank(phone)) {
				return new QFilter("phone", QCP.equals, phone);
			}
			
			String email = userObj.getString("email");
			if (StringUtils.isNotBlank(email)) {
				return new QFilter("email", QCP.equals, email);
			}
		}
		return null;
	}

	private void showBackupUser(long taskId, QFilter idFilter, String selectFields, List<CompareRule> proList,
			List<Integer> markList, boolean isSynced, Map<Integer, String> yzjDataMap) {
		
		// The fourth query argument is the sort order, which puts main jobs before part-time ones
		// and groups them by department organization.
		selectFields += ",user,backuptype, user.id userid";
		QFilter taskFilter = new QFilter("task", QCP.equals, taskId);
		QFilter[] filters = new QFilter[] { idFilter, taskFilter };
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_yzj_user", selectFields, filters,
				"entryentity.ispartjob,entryentity.dpt.org");
		// Each job entry comes back as a separate row, so rows are collected into lists per backup
		// type rather than one object per type.
		Map<String, List<DynamicObject>> typeMap = new HashMap<>(3);
		if (Utils.isListNotEmpty(userCol)) {
			for (DynamicObject user : userCol) {
				String dataType = user.getString("backuptype");
				List<DynamicObject> userList = typeMap.get(dataType);
				if (userList == null) {
					userList = new ArrayList<>();
				}
				userList.add(user);
				typeMap.put(dataType, userList);
			}
		}
		updateUserClientData(typeMap, proList, markList, isSynced, yzjDataMap);
	}

	private void showCurrentUser(QFilter idFilter, String selectFields, List<CompareRule> proList,
			List<Integer> markList, Map<Integer, String> yzjDataMap) {
		// The administrator account is excluded from the live data.
		selectFields += ",id userid";
		QFilter numberFilter = new QFilter("number", QCP.not_equals, "administrator");
		QFilter[] filters = new QFilter[] { idFilter, numberFilter };
		DynamicObjectCollection userCol = QueryServiceHelper.query("bos_user", selectFields, filters,
				"entryentity.ispartjob,entryentity.dpt");
		updateUserClientData("current", userCol, proList, markList, yzjDataMap);
	}
	
	/**
	 * 获取要查询的字段列表，部分字段为单据上组合字段，需要特殊处理
	 */
	private static String getUserFields(List<CompareRule> proList) {
		// userid is skipped here because the backup and live queries each add their own alias for
		// it. The job-entry fields are appended with aliases, so each job entry becomes its own
		// result row.
		StringBuilder selectFields = new StringBuilder();
		for (CompareRule rule : proList) {
			String fieldName = rule.getDestFld();
			// 专门处理一下用户内码
			if ("userid".equals(fieldName)) {
				continue;
			}
			
			selectFields.append(fieldName);
			selectFields.append(",");
		}
		
		selectFields.append("entryentity.id entryid,entryentity.dpt.name dpt");
		selectFields.append(",entryentity.seq,entryentity.position position");
		selectFields.append(",entryentity.isincharge isincharge,entryentity.ispartjob ispartjob");
		selectFields.append(",entryentity.superior.name superior");
		
		return selectFields.toString();
	}

	private void updateUserClientData(Map<String, List<DynamicObject>> typeMap, List<CompareRule> proList,
			List<Integer> markList, boolean isSynced, Map<Integer, String> yzjDataMap) {
		
		updateUserClientData("cloud-hub", typeMap.get("cloud-hub"), proList, markList, yzjDataMap);
		
		updateUserClientData("before", typeMap.get("before"), proList, markList, yzjDataMap);

		if (isSynced) {
			updateUserClientData("after", typeMap.get("after"), proList, markList, yzjDataMap);
		} else {
			String proNameField = "name_after";
			String proValueField = "value_after";

			int index = 0;

			IDataModel model = this.getModel();
			model.createNewEntryRow("after");
			model.setValue(proNameField, getTipTitle(), index);
			model.setValue(proValueField, ResManager.loadKDString("未执行同步，不存在对应的数据", "YzjSyncDataComparePlugin_3", SYSTEM_TYPE, new Object[0]), index);
		}
	}

	/**
	 * The grid is laid out as one row per rule, then a block per job, then a closing superior
	 * block. Row positions are what addMarkItemIndex compares across grids.
	 */
	private void updateUserClientData(String dataType, List<DynamicObject> objList, List<CompareRule> userProList, List<Integer> markList, Map<Integer, String> yzjDataMap) {
		// 属性名字段
		String proNameField = "name_" + dataType;
		// 属性值字段
		String proValueField = "value_" + dataType;

		int index = 0;

		IDataModel model = this.getModel();
		if (Utils.isListEmpty(objList)) {
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, getTipTitle(), index);
			model.setValue(proValueField, ResManager.loadKDString("不存在对应的数据。", "YzjSyncDataComparePlugin_6", SYSTEM_TYPE, new Object[0]), index);
			return;
		}

		// 分隔行
		List<Integer> splitList = new ArrayList<>(userProList.size());
		// Result rows are deduplicated by open id. A user with three job entries therefore yields
		// one row per rule, not three.
		for (CompareRule pro : userProList) {
			String destFld = pro.getDestFld();
			List<String> openIds = new ArrayList<>(objList.size());
			for (DynamicObject obj : objList) {
				String openId = obj.getString("useropenid");
				if (openIds.contains(openId)) {
					continue;
				}

				if (index <= model.getEntryRowCount(dataType)) {
					model.createNewEntryRow(dataType);
				}
				openIds.add(openId);

				model.setValue(proNameField, pro.getDesc(), index);
				String value = UserSyncUtils.getDiffProShowValue(destFld, obj.get(destFld));
				
				boolean isMarkSkip = false;
				// Data and internal ids are not compared between grids, and an internal code of
				// "0" is shown blank.
				if ("id".equals(destFld)) {
					isMarkSkip = true;
				} else if("userid".equals(destFld)) {
					//人员内码不标记
					isMarkSkip = true;
					if ("0".equals(value)) {
						value = "";
					}
				}

				model.setValue(proValueField, value, index);

				if (!isMarkSkip) {
					addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
				}
				index++;
			}
		}
		
		// Superiors are gathered from every job entry, including cloud-hub ones whose block is
		// skipped below, for the closing name row.
		StringBuilder superiorSb = new StringBuilder();
		
		boolean isCloudHub = "cloud-hub".equals(dataType);
		for (DynamicObject obj : objList) {
			// A zero entry id means the user has no job entry, so no job block is written.
			if (obj.getLong("entryid") == 0L) {
				continue;
			}
			
			String superior = obj.getString("superior");
			if (StringUtils.isNotBlank(superior)) {
				superiorSb.append(superior);
				superiorSb.append(",");
			}
			// 云之家人员的部门为空且职位为空时，不显示部门、职位、负责人、直接上级（这些数据的获取字段是在分录中)
			if (isCloudHub && obj.get("dpt") == null && StringUtils.isBlank(obj.getString("position"))) {
				continue;
			}

			model.createNewEntryRow(dataType);

			// The header row of each job block shows main or part-time in the value column and is
			// colored as a split row.
			boolean isPartJob = obj.getBoolean("ispartjob");
			String value = "";
			if (isPartJob) {
				value = ResManager.loadKDString("兼职", "YzjSyncDataComparePlugin_7", SYSTEM_TYPE, new Object[0]);
			} else {
				value = ResManager.loadKDString("主职", "YzjSyncDataComparePlugin_8", SYSTEM_TYPE, new Object[0]);
			}

			model.setValue(proValueField, value, index);
			splitList.add(index);
			index++;

			// 部门
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, ResManager.loadKDString("部门", "YzjSyncDataComparePlugin_9", SYSTEM_TYPE, new Object[0]), index);
			value = obj.getString("dpt");
			model.setValue(proValueField, value, index);
			
			addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
			index++;

			// 职位
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, ResManager.loadKDString("职位", "YzjSyncDataComparePlugin_10", SYSTEM_TYPE, new Object[0]), index);
			value = obj.getString("position");
			model.setValue(proValueField, value, index);
			
			addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
			index++;

			// 负责人
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, ResManager.loadKDString("负责人", "YzjSyncDataComparePlugin_11", SYSTEM_TYPE, new Object[0]), index);
			value = obj.getBoolean("isincharge") ? ResManager.loadKDString("是", "YzjSyncDataComparePlugin_12", SYSTEM_TYPE, new Object[0])
					: ResManager.loadKDString("否", "YzjSyncDataComparePlugin_13", SYSTEM_TYPE, new Object[0]);
			model.setValue(proValueField, value, index);
			
			addMarkItemIndex(dataType, index, value, yzjDataMap, markList);
			index++;
			
			// 直接上级
			model.createNewEntryRow(dataType);
			model.setValue(proNameField, ResManager.loadKDString("直接上级", "YzjSyncDataComparePlugin_14", SYSTEM_TYPE, new Object[0]), index);
			if (isCloudHub) {
				model.setValue(proValueField, "", index);
			} else {
				model.setValue(proValueField, superior, index);
			}
			index++;
			
		}

		// 直接上级
		model.createNewEntryRow(dataType);
		model.setValue(proValueField, ResManager.loadKDString("直接上级", "YzjSyncDataComparePlugin_14", SYSTEM_TYPE, new Object[0]), index);
		splitList.add(index);
		index++;

		model.createNewEntryRow(dataType);
		model.setValue(proNameField, ResManager.loadKDString("姓名", "YzjSyncDataComparePlugin_15", SYSTEM_TYPE, new Object[0]), index);
		String superior = "";
		// The trailing comma is removed, so superiors "A" and "B" collected as "A,B," are shown as
		// "A,B".
		if (StringUtils.isNotBlank(superiorSb)) {
			superior = StringUtils.substringBeforeLast(superiorSb.toString(), ",");
		}
		model.setValue(proValueField, superior, index);
		
		addMarkItemIndex(dataType, index, superior, yzjDataMap, markList);
		index++;

		updateEntryGridBackColor(dataType, splitList, SPLIT_COLOR);
	}

	/**
	 * Cloud-hub values are stored by row index, and other grids are compared with them. For
	 * example, if cloud-hub row 5 holds "Sales" and before row 5 holds "HR", index 5 is added. A
	 * null value counts as "". An index already marked returns true at once, and nothing is marked
	 * while yzjDataMap is empty.
	 */
	private boolean addMarkItemIndex(String dataType, int index, String value, Map<Integer, String> yzjDataMap, List<Integer> markList) {
		boolean isMark = false;
		
		if (markList.contains(index)) {
			isMark = true;
			return isMark;
		}
		
		if (value == null) {
			value = "";
		}
		if ("cloud-hub".equals(dataType)) {
			yzjDataMap.put(index, value);
		} else {
			if (!yzjDataMap.isEmpty() && !value.equals(yzjDataMap.get(index))) {
				markList.add(index);
				isMark = true;
			}
		}
		
		return isMark;
	}

	/**
	 * Copies the indexes into an int array for EntryGrid.setRowBackcolor. An empty list leaves the
	 * grid unchanged.
	 */
	private void updateEntryGridBackColor(String dataType, List<Integer> rowList, String color) {
		
		if (Utils.isListEmpty(rowList)) {
			return;
		}
		
		int index = 0;
		int[] indexArr = new int[rowList.size()];
		for (int rowIndex : rowList) {
			indexArr[index++] = rowIndex;
		}
		EntryGrid grid = this.getControl(dataType);
		grid.setRowBackcolor(color, indexArr);
	}

	/**
	 * Localized caption used in the name column of placeholder rows.
	 */
	private String getTipTitle() {
		return ResManager.loadKDString("提示", "YzjSyncDataComparePlugin_16", SYSTEM_TYPE, new Object[0]);
	}

}
