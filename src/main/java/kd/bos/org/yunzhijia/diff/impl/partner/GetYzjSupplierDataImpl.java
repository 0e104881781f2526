/*
 * Pulls partner data from the remote service that YzjServiceFactory builds for the yzjConfig held
 * by the GetYzjDataImpl parent, and groups it under yzj_supplier, yzj_supplier_charge and
 * yzj_supplier_contact. The partner list is fetched first, and each partner's code then drives one
 * charge lookup and one contact lookup, whose results are merged into two flat lists. Only a
 * failed list fetch aborts the whole call; a failed per-partner lookup just leaves that partner's
 * rows out.
 */
package kd.bos.org.yunzhijia.diff.impl.partner;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.org.utils.Utils;
import kd.bos.org.yunzhijia.diff.impl.GetYzjDataImpl;
import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.service.YzjServiceFactory;

public class GetYzjSupplierDataImpl extends GetYzjDataImpl {

    public GetYzjSupplierDataImpl() {
    }

    public GetYzjSupplierDataImpl(YzjConfig yzjConfig) {
        super(yzjConfig);
    }

    /**
     * 获取业务对象的相关数据
     *
     * @return {"yzj_supplier":[{"XXX":...},...], "yzj_supplier_charge":[{"XXX":...},...], "yzj_supplier_contact":[{"XXX":...},...]}
     */
    @Override
    public Map<String, Object> getBizData() {
        Map<String, Object> yzjDataMap = new HashMap<>(8);

        IYzjPartnerService yzjService = YzjServiceFactory.getPartnerService(yzjConfig);

        // 获取所有供应商
        YzjData yzjData = yzjService.getAll();
        // When the partner list cannot be read, the parent's error map is returned instead, so
        // none of the three supplier keys is set.
        if (!yzjData.isSuccess()) {
            return this.getErrorDataMap(yzjData);
        }
        List<Map<String, Object>> partnerList = yzjData.getDataList();
        yzjDataMap.put("yzj_supplier", partnerList);

        // 获取供应商负责人、联系人
        List<Map<String, Object>> partnerChargeList = new ArrayList<>();
        List<Map<String, Object>> partnerContactList = new ArrayList<>();
        String code;
        if (Utils.isListNotEmpty(partnerList)) {
            for (Map<String, Object> partnerMap : partnerList) {
                // String.valueOf turns a missing code into the text "null", which is still passed
                // to both lookups.
                code = String.valueOf(partnerMap.get("code"));
                // 获取当前供应商的负责人
                yzjData = yzjService.getChargeById(code);
                // Failures are ignored per partner: with three partners and one failing charge
                // call, the charge list holds only the other two partners' rows.
                if (yzjData.isSuccess()) {
                    partnerChargeList.addAll(yzjData.getDataList());
                }

                // 获取当前供应商联系人员
                yzjData = yzjService.getContactById(code);
                if (yzjData.isSuccess()) {
                    partnerContactList.addAll(yzjData.getDataList());
                }
            }
        }
        // Both lists are put even when empty, which happens when no partners came back.
        yzjDataMap.put("yzj_supplier_charge", partnerChargeList);
        yzjDataMap.put("yzj_supplier_contact", partnerContactList);
        return yzjDataMap;
    }
}
