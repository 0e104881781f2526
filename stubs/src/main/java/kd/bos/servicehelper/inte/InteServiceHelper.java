// Stand-in for the kd.bos host platform: internationalisation service (org time zones).
package kd.bos.servicehelper.inte;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;

public class InteServiceHelper {

    public static void saveOrgTimezone(Map<Long, DynamicObject> orgTimezoneMap) {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
