/*
 * Fills a modal form's key/value entry grid with the Yzj record that matches a local org or user,
 * using the custom params "id" and "datatype" given to the form. afterCreateNewData reads both
 * params, then sends datatype "1" to showOrg and any other datatype to showUser. showOrg asks the
 * Yzj org service for one org and writes each field of the first result as a row. showUser fetches
 * the Yzj user by phone, narrows the full part-job and charge lists to that user's openId, and
 * adds department names and a charge flag to each part job. updateUserClientData then writes rule
 * rows, a main-post block and one block per part job, and updateEntryGridBackColor shades each
 * block's header row.
 */
package kd.bos.org.yunzhijia.diff.plugin;

import java.util.ArrayList;
import java.util.EventObject;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import kd.bos.base.utils.msg.BaseMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.datamodel.IDataModel;
import kd.bos.form.FormShowParameter;
import kd.bos.form.control.EntryGrid;
import kd.bos.form.plugin.AbstractFormPlugin;
import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.user.UserSyncUtils;
import kd.bos.org.yunzhijia.model.CompareRule;
import kd.bos.org.yunzhijia.model.UserCompareRuleSingleton;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.QueryServiceHelper;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.org.YzjOrgParam;
import kd.bos.yzj.service.YzjServiceFactory;

public class YzjDataPlugin extends AbstractFormPlugin {

	/**
	 * Resource project key passed to every ResManager.loadKDString call in this class.
	 */
	private static final String SYSTEM_TYPE = "bos-org-formplugin";

	@Override
	public void afterCreateNewData(EventObject e) {
		FormShowParameter formShowParameter = getView().getFormShowParameter();
		Map<String, Object> params = formShowParameter.getCustomParams();
		Object idObj = params.get("id");
		// A blank id shows an error and stops, so Long.parseLong below only sees non-blank text.
		if (StringUtils.isBlank(idObj)) {
			getView().showErrorNotification(BaseMessage.getMessage("M00014"));
			return;
		}
		long id = Long.parseLong(idObj.toString());
		// String.valueOf turns a missing datatype into "null", so a missing or unknown datatype
		// takes the user path.
		if ("1".equals(String.valueOf(params.get("datatype")))) {
			showOrg(id);
		} else {
			showUser(id);
		}
	}

	private void showOrg(long id) {
		String selectFields = "id,yzjorgid,yzjparentorgid,fullname";
		DynamicObjectCollection orgCol;
		QFilter idFilter = new QFilter("id", "=", id);
		QFilter[] filters = { idFilter };
		orgCol = QueryServiceHelper.query("bos_org_structure", selectFields, filters, "longnumber");
		if (Utils.isListEmpty(orgCol)) {
			return;
		}

		DynamicObject orgObj = orgCol.get(0);
		IYzjOrgService yzj = YzjServiceFactory.getOrgService();
		List<YzjOrgParam> orgModelList = new ArrayList<>(1);
		YzjOrgParam orgModel = new YzjOrgParam();
		int type = 0;
		// With no Yzj parent id the org is looked up by yzjorgid with type 0; otherwise it is
		// looked up by fullname with type 1.
		if (StringUtils.isBlank(orgObj.get("yzjparentorgid"))) {
			orgModel.setYzjOrgId(orgObj.getString("yzjorgid"));
		} else {
			orgModel.setFullname(orgObj.getString("fullname"));
			type = 1;
		}
		orgModelList.add(orgModel);

		List<Map<String, Object>> orgList = yzj.getByFullname(type, orgModelList);
		if (Utils.isListEmpty(orgList)) {
			return;
		}

		// setValue writes to the index held in row, so row must go up by one after every
		// createNewEntryRow call and start at 0 on an empty grid.
		int row = 0;
		IDataModel model = getModel();
		Map<String, Object> org = orgList.get(0);
		for (Map.Entry<String, Object> entry : org.entrySet()) {
			model.createNewEntryRow("entryentity");
			model.setValue("key", entry.getKey(), row);
			model.setValue("value", entry.getValue(), row);
			row++;
		}
	}

	private void showUser(long id) {
		String selectFields = "id,phone";
		DynamicObjectCollection userCol;
		QFilter idFilter = new QFilter("id", "=", id);
		QFilter[] filters = { idFilter };
		userCol = QueryServiceHelper.query("bos_user", selectFields, filters);
		if (Utils.isListEmpty(userCol)) {
			return;
		}

		String phone = userCol.get(0).getString("phone");

		// 根据用户的手机号，去云之家查询该用户信息
		IYzjUserService yzjUser = YzjServiceFactory.getUserService();
		// A null or empty result leaves the grid empty and skips the org, part-job and charge
		// queries.
		Map<String, Object> userMap = yzjUser.getUser(0, phone);
		if (userMap == null || userMap.isEmpty()) {
			return;
		}

		// key:orgid, value:fullname
		IYzjOrgService yzjOrg = YzjServiceFactory.getOrgService();
		YzjData yzjData = yzjOrg.getAll();
		List<Map<String, Object>> orgList = yzjData.getDataList();
		// Maps Yzj org id to department name. Entries with a blank id or name are skipped, so
		// looking up those ids later returns null.
		Map<String, String> orgIdMap = new HashMap<>();
		if (Utils.isListNotEmpty(orgList)) {
			for (Map<String, Object> orgMap : orgList) {
				Object orgId = orgMap.get("id");
				Object fullname = orgMap.get("department");
				if (StringUtils.isBlank(orgId) || StringUtils.isBlank(fullname)) {
					continue;
				}
				orgIdMap.put(orgId.toString(), fullname.toString());
			}
		}

		// 一次性将所有兼职信息查询出来
		yzjData = yzjUser.getAllPartJob();
		List<Map<String, Object>> partJobList = yzjData.getDataList();
		String openId = userMap.get("openId").toString();
		// Removes, in place, every part job of another openId or with a blank orgId. This lets the
		// annotation loop call toString on orgId.
		Iterator<Map<String, Object>> iterator = partJobList.iterator();
		while (iterator.hasNext()) {
			Map<String, Object> partJob = iterator.next();
			if (!openId.equals(String.valueOf(partJob.get("openId")))) {
				iterator.remove();
				continue;
			}
			if (StringUtils.isBlank(partJob.get("orgId"))) {
				iterator.remove();
			}
		}

		// 一次性将所有主管信息查询出来，取用户是否有主管信息
		yzjData = yzjUser.getAllCharge();
		List<Map<String, Object>> chargeList = yzjData.getDataList();
		// Keeps only the charge entries of this user's openId.
		Iterator<Map<String, Object>> chargeIterator = chargeList.iterator();
		while (chargeIterator.hasNext()) {
			Map<String, Object> map = chargeIterator.next();
			if (!openId.equals(String.valueOf(map.get("openId")))) {
				chargeIterator.remove();
			}
		}

		for (Map<String, Object> partJob : partJobList) {
			
			String orgId = partJob.get("orgId").toString();
			
			// 检查用户是否主管该兼职部门
			int isCharge = 0;
			for (Map<String, Object> charge : chargeList) {
				if (orgId.equals(String.valueOf(charge.get("departmentId")))) {
					isCharge = 1;
					break;
				}
			}
			partJob.put("orgUserType", isCharge);
			// Replaces department with the name from orgIdMap, or with null when the org id was
			// not collected.
			partJob.put("department", orgIdMap.get(orgId));
		}

		updateUserClientData(userMap, orgIdMap, partJobList);
	}

	private void updateUserClientData(Map<String, Object> userMap, Map<String, String> orgIdMap, List<Map<String, Object>> partJobList) {
		int row = 0;
		// Builds a new list, so appending the status rule changes only this local list.
		List<CompareRule> proList = new ArrayList<>(UserCompareRuleSingleton.getInstance().refreshRules());
		CompareRule enable = new CompareRule("status", "enable", ResManager.loadKDString("状态", "YzjDataPlugin_0", SYSTEM_TYPE));
		proList.add(enable);

		IDataModel model = getModel();
		for (CompareRule pro : proList) {
			// 给模型加一行
			model.createNewEntryRow("entryentity");
			model.setValue("key", pro.getDesc(), row);
			String srcField = pro.getSrcFld();
			// birthday is shown as the raw value. Every other field goes through
			// getDiffProShowValue, which is keyed by the rule's destination field.
			if ("birthday".equals(srcField)) { 
				// 出生年月不需要转化
				model.setValue("value", userMap.get(srcField), row);
			} else {
				model.setValue("value", UserSyncUtils.getDiffProShowValue(pro.getDestFld(), userMap.get(srcField)), row);
			}
			row++;
		}

		// 主职
		List<CompareRule> postList = UserCompareRuleSingleton.getInstance().refreshPositionList();
		// Collects the indexes of header rows so they can be shaded at the end.
		List<Integer> rowList = new ArrayList<>(16);
		// A header row sets only "value" and leaves "key" empty.
		model.createNewEntryRow("entryentity");
		model.setValue("value", ResManager.loadKDString("主职", "YzjDataPlugin_1", SYSTEM_TYPE), row);
		rowList.add(row);
		row++;
		for (CompareRule post : postList) {
			String postField = post.getDestFld();
			model.createNewEntryRow("entryentity");
			model.setValue("key", post.getDesc(), row);
			// isincharge shows the yes text only when the source value is exactly "1" as a string,
			// and the no text otherwise.
			if ("isincharge".equals(postField)) {
				model.setValue("value", "1".equals(String.valueOf(userMap.get(post.getSrcFld()))) ? ResManager.loadKDString("是", "YzjDataPlugin_2", SYSTEM_TYPE) : ResManager.loadKDString("否", "YzjDataPlugin_3", SYSTEM_TYPE), row);
			} else {
				model.setValue("value", userMap.get(post.getSrcFld()), row);
			}
			row++;
		}

		// Each part job adds one header row plus one row per post rule; for example, 2 part jobs
		// with 3 post rules add 8 rows.
		for (Map<String, Object> partJob : partJobList) {
			model.createNewEntryRow("entryentity");
			model.setValue("value", ResManager.loadKDString("兼职", "YzjDataPlugin_4", SYSTEM_TYPE), row);
			rowList.add(row);
			row++;
			for (CompareRule post : postList) {
				String postField = post.getDestFld();
				model.createNewEntryRow("entryentity");
				model.setValue("key", post.getDesc(), row);
				if ("isincharge".equals(postField)) {
					model.setValue("value", "1".equals(String.valueOf(partJob.get(post.getSrcFld()))) ? ResManager.loadKDString("是", "YzjDataPlugin_2", SYSTEM_TYPE) : ResManager.loadKDString("否", "YzjDataPlugin_3", SYSTEM_TYPE), row);
				} else {
					model.setValue("value", partJob.get(post.getSrcFld()), row);
				}
				row++;
			}
		}

		updateEntryGridBackColor(rowList, YzjSyncDataComparePlugin.SPLIT_COLOR);
	}

	/**
	 * Shades the listed rows of the entry grid; an empty list returns before the grid is touched.
	 */
	private void updateEntryGridBackColor(List<Integer> rowList, String color) {
		if (Utils.isListEmpty(rowList)) {
			return;
		}

		int index = 0;
		// Copies the boxed indexes into the int array that setRowBackcolor takes.
		int[] indexArr = new int[rowList.size()];
		for (int rowIndex : rowList) {
			indexArr[index++] = rowIndex;
		}

		EntryGrid grid = getControl("entryentity");
		grid.setRowBackcolor(color, indexArr);
	}

}
