package kd.bos.org.yunzhijia.diff.impl.org;

import java.util.HashMap;
import java.util.Map;

import kd.bos.org.yunzhijia.diff.impl.GetYzjDataImpl;
import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.service.YzjServiceFactory;

/**
 * Builds the cloud side of the org comparison from the department list of the org service.
 */
public class GetYzjOrgDataImpl extends GetYzjDataImpl {

    public GetYzjOrgDataImpl(YzjConfig yzjConfig) {
        // The configuration is passed in by the caller rather than read from the service.
        super(yzjConfig);
    }

    /**
     * 获取云之家的所有部门
     *
     * @return {"yzj_org":[{"id":...,"parentId":...,"name":...,"department":...,"weights":...},...]}
     */
    @Override
    public Map<String, Object> getBizData() {
        IYzjOrgService yzjService = YzjServiceFactory.getOrgService(yzjConfig);
        YzjData yzjData = yzjService.getAll();
        // On failure, callers get {"error": message} instead of "yzj_org".
        if (!yzjData.isSuccess()) {
            return getErrorDataMap(yzjData);
        }
        // The full names the comparison needs are added by OrgSyncBackup.saveYzjData, which gets
        // the root name and runs on these same maps first.
        Map<String, Object> yzjDataMap = new HashMap<>(2);
        // The key "yzj_org" pairs with "erp_org" on the ERP side.
        yzjDataMap.put("yzj_org", yzjData.getDataList());
        return yzjDataMap;
    }
}
