// Stand-in for the Yunzhijia directory: the in-memory user service.
package kd.bos.yzj.service;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.interfaces.IYzjUserService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.user.YzjUserModel;

class YzjUserService implements IYzjUserService {

    private final YzjConfig config;

    YzjUserService(YzjConfig config) {
        this.config = config;
    }

    @Override
    public YzjData getAll() {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public YzjData getAllCharge() {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public YzjData getAllPartJob() {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public YzjData getAllSuperior() {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public List<Map<String, Object>> getUsers(int type, List<YzjUserModel> users) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public Map<String, Object> getUser(int type, String value) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }
}
