/*
 * Maps each task status to the integer stored in bos_yzj_synctask.status; value() returns that
 * number, so for example ERROR gives 4.
 */
package kd.bos.org.yunzhijia.model;

/**
 * 同步任务状态，值为bos_yzj_synctask.status的下拉项
 */
public enum SyncTaskStatus {

	/**
	 * 手动同步
	 */
	MANUAL_SYNC(1),

	/**
	 * 自动同步
	 */
	AUTOMATIC_SYNC(2),

	/**
	 * 已过时
	 */
	OUTMODED(3),

	/**
	 * 异常
	 */
	ERROR(4);

	private final int value;

	SyncTaskStatus(int value) {
		this.value = value;
	}

	public int value() {
		return value;
	}
}
