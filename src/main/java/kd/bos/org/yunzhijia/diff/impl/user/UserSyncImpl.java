/*
 * Hands each user sync step for one SyncContextParam to a dedicated class: report creation and
 * openId checks go to UserSyncReport, sync to UserSyncOperation. Each call builds a new instance,
 * so the steps share no instance state.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import kd.bos.org.yunzhijia.diff.impl.YzjSyncImpl;
import kd.bos.org.yunzhijia.model.SyncContextParam;

public class UserSyncImpl extends YzjSyncImpl {

	public UserSyncImpl(SyncContextParam contextParam) {
		super(contextParam);
	}

	/**
	 * 创建报表
	 */
	@Override
	public boolean createReport() {
		UserSyncReport report = new UserSyncReport(contextParam);
		return report.create();
	}

	@Override
	public boolean sync() {
		UserSyncOperation operation = new UserSyncOperation(contextParam);
		return operation.sync();
	}

	/**
	 * 人员openId的检查
	 */
	public boolean checkOpenId() {
		UserSyncReport report = new UserSyncReport(contextParam);
		return report.checkOpenId();
	}
}
