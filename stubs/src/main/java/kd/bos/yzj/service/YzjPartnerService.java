// Stand-in for the Yunzhijia directory: the partner service, answering from the directory's state.
package kd.bos.yzj.service;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import kd.bos.yzj.interfaces.IYzjPartnerService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;

class YzjPartnerService implements IYzjPartnerService {

    private final YzjConfig config;

    YzjPartnerService(YzjConfig config) {
        this.config = config;
    }

    @Override
    public YzjData getAll() {
        synchronized (YzjDirectory.class) {
            return YzjDirectory.data(YzjDirectory.refusal(config), copy(YzjDirectory.PARTNERS.values()));
        }
    }

    @Override
    public YzjData getChargeById(String code) {
        return persons(YzjDirectory.PARTNER_CHARGES, code);
    }

    @Override
    public YzjData getContactById(String code) {
        return persons(YzjDirectory.PARTNER_CONTACTS, code);
    }

    // The partner's persons; an unknown partner is refused.
    private YzjData persons(Map<String, List<Map<String, Object>>> lists, String code) {
        synchronized (YzjDirectory.class) {
            String refusal = YzjDirectory.refusal(config);
            List<Map<String, Object>> persons = lists.get(code);
            if (refusal == null && persons == null) {
                refusal = "伙伴不存在：" + code;
            }
            return YzjDirectory.data(refusal, persons == null ? null : copy(persons));
        }
    }

    private static List<Map<String, Object>> copy(Iterable<Map<String, Object>> rows) {
        List<Map<String, Object>> copies = new ArrayList<>();
        for (Map<String, Object> row : rows) {
            copies.add(new HashMap<>(row));
        }
        return copies;
    }
}
