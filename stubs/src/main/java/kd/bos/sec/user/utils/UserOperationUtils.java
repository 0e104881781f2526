// Stand-in for the kd.bos host platform: user helpers of the security module.
package kd.bos.sec.user.utils;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;

public class UserOperationUtils {

    // The default name-merge style (the bos_namestyle row marked default) for the user, or null when there is none.
    public static DynamicObject getNameMergeStyleDynamicObject(DynamicObject user) {
        return BusinessDataServiceHelper.loadSingleFromCache("bos_namestyle", "id,isdefault",
                new QFilter[] {new QFilter("isdefault", "=", Boolean.TRUE)});
    }
}
