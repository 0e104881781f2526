// Stand-in for the kd.bos host platform: user helpers of the security module.
package kd.bos.sec.user.utils;

import kd.bos.dataentity.entity.DynamicObject;

public class UserOperationUtils {

    // The default name-merge style for the user, or null when there is none.
    public static DynamicObject getNameMergeStyleDynamicObject(DynamicObject user) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
