package kd.bos.org.yunzhijia.diff;

import java.util.Map;

/**
 * 获取业务对象数据
 */
public interface IGetBizData {

	/**
	 * 获取业务对象及关联对象数据
	 *
	 * @return {数据类型key:数据,...}，出错时为{"error":错误信息}
	 */
	Map<String, Object> getBizData();
}
