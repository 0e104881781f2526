// Stand-in for the Yunzhijia directory: the partner service.
package kd.bos.yzj.interfaces;

import kd.bos.yzj.model.YzjData;

public interface IYzjPartnerService {

    YzjData getAll();

    YzjData getChargeById(String code);

    YzjData getContactById(String code);
}
