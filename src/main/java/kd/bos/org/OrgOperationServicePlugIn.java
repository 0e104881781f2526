/*
 * Base operation plugin for org operations. At transaction start it hands the operation's data
 * entities to prepareTransactionData, which does nothing here and is left for subclasses.
 * genOrgParam maps an org object to an OrgParam for org service calls.
 */
package kd.bos.org;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.org.model.OrgParam;

/**
 * 组织操作服务插件基类
 */
public class OrgOperationServicePlugIn extends AbstractOperationServicePlugIn {

	/**
	 * 事务开始：准备组织数据
	 */
	@Override
	public void beginOperationTransaction(BeginOperationTransactionArgs e) {
		super.beginOperationTransaction(e);
		this.prepareTransactionData(e.getDataEntities());
	}

	/**
	 * 准备事务数据：子类按需覆盖
	 *
	 * @param orgObjArr 组织数据
	 */
	protected void prepareTransactionData(DynamicObject[] orgObjArr) {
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
		// An org without a pattern leaves orgPatternId at its default of 0.
		if (orgPatternObj != null) {
			orgParam.setOrgPatternId(orgPatternObj.getLong("id"));
		}
		return orgParam;
	}
}
