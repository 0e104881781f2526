package kd.bos.org.yunzhijia.diff.impl;

import java.util.HashMap;
import java.util.Map;

import kd.bos.dataentity.resource.ResManager;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.org.yunzhijia.diff.IGetBizData;
import kd.bos.yzj.config.YzjConfigServiceHelper;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;

/**
 * 获取云之家数据的基类
 */
public abstract class GetYzjDataImpl implements IGetBizData {

	/**
	 * 云之家配置
	 */
	protected YzjConfig yzjConfig;

	public GetYzjDataImpl() {
		// The configuration is read when the object is built, not on each getBizData call.
		this.yzjConfig = YzjConfigServiceHelper.getConfig();
	}

	public GetYzjDataImpl(YzjConfig yzjConfig) {
		this.yzjConfig = yzjConfig;
	}

	/**
	 * 获取数据出错时返回的数据
	 *
	 * @param yzjData 云之家返回的数据
	 * @return {"error":错误信息}
	 */
	protected Map<String, Object> getErrorDataMap(YzjData yzjData) {
		// yzjData must not be null here.
		String msg = yzjData.getMsg();
		// A blank message would read as success to YzjDiffUtils.getErrorMessage, so a default text
		// is used.
		if (StringUtils.isBlank(msg)) {
			msg = ResManager.loadKDString("获取云之家数据失败。", "GetYzjDataImpl_0", "bos-org-formplugin");
		}
		// A single "error" key is the error shape that IGetBizData describes.
		Map<String, Object> errorMap = new HashMap<>(1);
		errorMap.put("error", msg);
		return errorMap;
	}
}
