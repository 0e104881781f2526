/*
 * Holds the mutable state of one sync run and is passed by reference to both the org step and the
 * user step. The task id and Yunzhijia config are plain fields set by callers. The org list is a
 * final list created here, so it is never null and is filled in place. The admin and part-job
 * lists are replaced whole through setters and stay null until they are set.
 */
package kd.bos.org.yunzhijia.model;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjConfig;

/**
 * 同步程序运行环境参数，组织和人员的同步共用一个实例
 */
public class SyncContextParam {

	/**
	 * 任务Id
	 */
	private long taskId;

	/**
	 * 云之家配置
	 */
	private YzjConfig yzjConfig;

	/**
	 * 云之家组织列表（组织对比时填入，人员对比时使用）
	 */
	private final List<Map<String, Object>> orgList = new ArrayList<>();

	/**
	 * 云之家部门负责人列表
	 */
	private List<Map<String, Object>> adminList;

	/**
	 * 云之家人员兼职列表
	 */
	private List<Map<String, Object>> partJobList;

	public long getTaskId() {
		return taskId;
	}

	public void setTaskId(long taskId) {
		this.taskId = taskId;
	}

	public YzjConfig getYzjConfig() {
		return yzjConfig;
	}

	public void setYzjConfig(YzjConfig yzjConfig) {
		this.yzjConfig = yzjConfig;
	}

	public List<Map<String, Object>> getOrgList() {
		return orgList;
	}

	public List<Map<String, Object>> getAdminList() {
		return adminList;
	}

	public void setAdminList(List<Map<String, Object>> adminList) {
		this.adminList = adminList;
	}

	public List<Map<String, Object>> getPartJobList() {
		return partJobList;
	}

	public void setPartJobList(List<Map<String, Object>> partJobList) {
		this.partJobList = partJobList;
	}
}
