package kd.bos.org;

import java.util.ArrayList;
import java.util.List;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.org.model.OrgParam;

/**
 * 组织操作服务插件基类
 */
public class OrgOperationServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * 本次事务的组织参数
	 */
	private final List<OrgParam> orgParamList = new ArrayList<>();

	/**
	 * 事务开始：准备组织数据
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		this.prepareTransactionData(e.getDataEntities());
	}

	/**
	 * 准备事务数据
	 *
	 * @param orgObjArr 组织数据
	 */
	protected void prepareTransactionData(DynamicObject[] orgObjArr) {
		this.orgParamList.clear();
		for (DynamicObject orgObj : orgObjArr) {
			this.orgParamList.add(this.genOrgParam(orgObj));
		}
	}

	/**
	 * 本次事务的组织参数
	 *
	 * @return 组织参数
	 */
	protected List<OrgParam> getOrgParamList() {
		return this.orgParamList;
	}

	/**
	 * 创建组织参数
	 *
	 * @param orgObj 组织对象
	 * @return 组织参数
	 */
	public OrgParam genOrgParam(DynamicObject orgObj) {
		OrgParam orgParam = new OrgParam();
		orgParam.setId(orgObj.getLong("id"));
		orgParam.setNumber(orgObj.getString("number"));
		orgParam.setName(orgObj.getString("name"));
		DynamicObject orgPatternObj = orgObj.getDynamicObject("orgpattern");
		if (orgPatternObj != null) {
			orgParam.setOrgPatternId(orgPatternObj.getLong("id"));
		}
		return orgParam;
	}
}
