// Stand-in for the Yunzhijia directory: the user service.
package kd.bos.yzj.interfaces;

import java.util.List;
import java.util.Map;

import kd.bos.yzj.model.YzjData;
import kd.bos.yzj.model.user.YzjUserModel;

public interface IYzjUserService {

    YzjData getAll();

    YzjData getAllCharge();

    YzjData getAllPartJob();

    YzjData getAllSuperior();

    List<Map<String, Object>> getUsers(int type, List<YzjUserModel> users);

    Map<String, Object> getUser(int type, String value);
}
