/*
 * An operation service plugin that builds one OrgParam per organization object, holding its id,
 * number, name, pattern id and an empty, sorted map of views keyed by view number.
 * addMultiViewParam fills that map with one OrgDutyView per view, holding the parent id. The
 * update list and the add and delete duty maps are reachable through getters and setters.
 */
package kd.bos.org;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.org.model.OrgDutyView;
import kd.bos.org.model.OrgParam;

/**
* @see 组织保存操作插件
* 组织操作服务插件
*/
@Deprecated
public class OrgSaveOperationPlugin extends OrgOperationServicePlugIn {

	/**
	 * OrgParam
	 */
	private List<OrgParam> updateParamList = new ArrayList<OrgParam>();
	/**
	 * key:orgViewNumber_id <br>
	 * OrgParam
	 */
	private Map<String, OrgParam> deleteDutyParamMap = new HashMap<String, OrgParam>(64);
	/**
	 * key:orgViewNumber_id <br>
	 * OrgParam
	 */
	private Map<String, OrgParam> addDutyParamMap = new HashMap<String, OrgParam>(64);

	/**
	 * The empty body replaces the inherited step, so this plugin prepares no data before the
	 * transaction.
	 */
	@Override
	protected void prepareTransactionData(final DynamicObject[] orgObjArr) {
	}
	
	/**
	 * 创建行政组织参数
	 * @param orgObj 组织对象
	 * @return 行政组织参数
	 */
	@Override
	public OrgParam genOrgParam(final DynamicObject orgObj) {
		long orgId = orgObj.getLong("id");
		OrgParam orgParam = new OrgParam();
		orgParam.setId(orgId);
		orgParam.setNumber(orgObj.getString("number"));
		orgParam.setName(orgObj.getString("name"));
		DynamicObject orgPatternObj = orgObj.getDynamicObject("orgpattern");
		// Without an orgpattern the pattern id is left unset.
		if (orgPatternObj != null) {
			orgParam.setOrgPatternId(orgPatternObj.getLong("id"));
		}
		// A TreeMap keeps the views ordered by view number, and the map must exist before
		// addMultiViewParam is called.
		orgParam.setMultiViewMap(new TreeMap<String, OrgDutyView>());
		return orgParam;
	}

	/**
	 * Requires the map created in genOrgParam; a second call with the same view number replaces
	 * the earlier view.
	 */
	protected void addMultiViewParam(final OrgParam orgParam, final long parentId, final String orgViewNumber) {
		OrgDutyView orgDutyView = new OrgDutyView();
		orgDutyView.setParentId(parentId);
		orgParam.getMultiViewMap().put(orgViewNumber, orgDutyView);
	}


	/**
	 * Getters return the live collections, and setters replace them.
	 */
	public List<OrgParam> getUpdateParamList() {
		return this.updateParamList;
	}
	public void setUpdateParamList(final List<OrgParam> updateParamList) {
		this.updateParamList = updateParamList;
	}
	public Map<String, OrgParam> getDeleteDutyParamMap() {
		return this.deleteDutyParamMap;
	}
	public void setDeleteDutyParamMap(final Map<String, OrgParam> deleteDutyParamMap) {
		this.deleteDutyParamMap = deleteDutyParamMap;
	}
	public Map<String, OrgParam> getAddDutyParamMap() {
		return this.addDutyParamMap;
	}
	public void setAddDutyParamMap(final Map<String, OrgParam> addDutyParamMap) {
		this.addDutyParamMap = addDutyParamMap;
	}

}
