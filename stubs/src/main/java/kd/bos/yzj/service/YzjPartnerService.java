// Stand-in for the Yunzhijia directory: the in-memory partner service.
package kd.bos.yzj.service;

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
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public YzjData getChargeById(String code) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public YzjData getContactById(String code) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }
}
