/*
 * Connects the org comparison to the YzjSyncImpl contract: report creation goes to a new
 * OrgSyncReport and synchronisation to a new OrgSyncOperation, each built from the inherited
 * contextParam.
 */
package kd.bos.org.yunzhijia.diff.impl.org;

import kd.bos.org.yunzhijia.diff.impl.YzjSyncImpl;
import kd.bos.org.yunzhijia.model.SyncContextParam;

public class OrgSyncImpl extends YzjSyncImpl {

	public OrgSyncImpl(SyncContextParam contextParam) {
		super(contextParam);
	}

	/**
	 * 创建报表
	 */
	@Override
	public boolean createReport() {
		OrgSyncReport report = new OrgSyncReport(contextParam);
		return report.create();
	}

	@Override
	public boolean sync() {
		OrgSyncOperation operation = new OrgSyncOperation(contextParam);
		return operation.sync();
	}
}
