/*
 * Deprecated subclass whose prepareTransactionData override does nothing.
 */
package kd.bos.org;

import kd.bos.dataentity.entity.DynamicObject;

/**
 * 已废弃
 */
@Deprecated
public class OrgBillOperPlugin extends OrgSaveOperationPlugin {

	@Override
	public void prepareTransactionData(DynamicObject[] orgObjArr) {

	}

}
