package kd.bos.org.yunzhijia.diff.impl;

import kd.bos.org.yunzhijia.model.SyncContextParam;

/**
 * 云之家同步基类：先生成差异报告，自动同步时再执行同步
 */
public abstract class YzjSyncImpl {

	/**
	 * 同步程序运行环境参数
	 */
	protected SyncContextParam contextParam;

	public YzjSyncImpl(SyncContextParam contextParam) {
		this.contextParam = contextParam;
	}

	/**
	 * 创建差异报告
	 *
	 * @return 是否生成了差异报告
	 */
	public abstract boolean createReport();

	/**
	 * 按差异报告同步
	 *
	 * @return 是否同步成功
	 */
	public abstract boolean sync();

	/**
	 * 执行差异对比，自动同步时同步差异
	 *
	 * @return 是否执行成功
	 */
	public boolean execute() {
		// Without a report, no sync runs and the result is false.
		if (!createReport()) {
			return false;
		}
		// Read after the report step, which may switch automatic sync off (freeze/disable limits).
		if (contextParam.getYzjConfig().isAutoSync()) {
			return sync();
		}
		// With automatic sync off, a generated report alone counts as success.
		return true;
	}
}
