// Stand-in for the kd.bos host platform: user services (default password, user change log).
package kd.bos.servicehelper.user;

import java.util.List;
import java.util.Map;

public class UserServiceHelper {

    public static String getUserDefaultPsw() {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    public void updateUserChange(List<Map<String, Object>> userChangeList) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
