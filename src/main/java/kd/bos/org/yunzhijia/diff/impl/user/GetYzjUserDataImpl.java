/*
 * Fetches user-related data from the user service built for the inherited yzjConfig in four
 * sequential calls: all users, department charge holders, part-time posts and superiors. Each
 * result list is stored under its own yzj_ key. The first failing call returns the parent's error
 * map instead and discards anything already collected, so callers get either all four keys or that
 * error map.
 */
package kd.bos.org.yunzhijia.diff.impl.user;

import java.util.HashMap;
import java.util.Map;

import kd.bos.org.yunzhijia.diff.impl.GetYzjDataImpl;
import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.service.YzjServiceFactory;

public class GetYzjUserDataImpl extends GetYzjDataImpl {

    public GetYzjUserDataImpl() {
    }

    public GetYzjUserDataImpl(YzjConfig yzjConfig) {
        super(yzjConfig);
    }

    /**
     * 获取组织中的人员、部门负责人、兼职、上级等数据
     *
     * @return {"yzj_user":[{...},...],"yzj_orgadmin":[{..},...],"yzj_userpartjob":[{..},...],"yzj_superior":[{..},...]}
     */
    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> yzjDataMap = new HashMap<>(8);

        IYzjUserService yzjService = YzjServiceFactory.getUserService(yzjConfig);
        // 获取所有人员
        YzjData yzjData = yzjService.getAll();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjDataMap.put("yzj_user", yzjData.getDataList());
        // 获取部门责任人
        yzjData = yzjService.getAllCharge();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjDataMap.put("yzj_orgadmin", yzjData.getDataList());
        // 获取所有人员兼职
        yzjData = yzjService.getAllPartJob();
        // The calls run in this fixed order, so if the part-time fetch fails, the superior fetch
        // is never made.
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjDataMap.put("yzj_userpartjob", yzjData.getDataList());

        // 获取所有人员上级
        yzjData = yzjService.getAllSuperior();
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        yzjDataMap.put("yzj_superior", yzjData.getDataList());
        return yzjDataMap;
    }
}
