// Stand-in for the Yunzhijia directory: the department service.
package kd.bos.yzj.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjConfig;
import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.org.YzjOrgParam;

public interface IYzjOrgService {

    YzjConfig getConfig();

    YzjData getAll();

    List<Map<String, Object>> get(int type, List<YzjOrgParam> params);

    List<Map<String, Object>> getByFullname(int type, List<YzjOrgParam> params);

    void add(List<YzjOrgParam> params);

    void move(List<YzjOrgParam> params);

    void updateNameById(List<YzjOrgParam> params);

    void updateWeightById(List<YzjOrgParam> params);
}
