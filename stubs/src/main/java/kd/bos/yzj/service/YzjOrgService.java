// Stand-in for the Yunzhijia directory: the in-memory department service.
package kd.bos.yzj.service;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.interfaces.IYzjOrgService;
import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.org.YzjOrgParam;

class YzjOrgService implements IYzjOrgService {

    private final YzjConfig config;

    YzjOrgService(YzjConfig config) {
        this.config = config;
    }

    @Override
    public YzjConfig getConfig() {
        return config;
    }

    @Override
    public YzjData getAll() {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public List<Map<String, Object>> get(int type, List<YzjOrgParam> params) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public List<Map<String, Object>> getByFullname(int type, List<YzjOrgParam> params) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public void add(List<YzjOrgParam> params) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public void move(List<YzjOrgParam> params) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public void updateNameById(List<YzjOrgParam> params) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }

    @Override
    public void updateWeightById(List<YzjOrgParam> params) {
        throw new UnsupportedOperationException("issue 9: Yunzhijia sync");
    }
}
