// Stand-in for the kd.bos host platform: internationalisation service (org time zones).
package kd.bos.servicehelper.inte;

import java.util.Map;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.orm.query.QFilter;
import kd.bos.servicehelper.BusinessDataServiceHelper;
import kd.bos.servicehelper.operation.SaveServiceHelper;

public class InteServiceHelper {

    // Writes each org's time zone (none when the value is null) on the stored org.
    public static void saveOrgTimezone(Map<Long, DynamicObject> orgTimezoneMap) {
        if (orgTimezoneMap.isEmpty()) {
            return;
        }
        DynamicObject[] orgs = BusinessDataServiceHelper.load("bos_org", "timezone",
                new QFilter[] {new QFilter("id", "in", orgTimezoneMap.keySet())});
        for (DynamicObject org : orgs) {
            org.set("timezone", orgTimezoneMap.get(org.getLong("id")));
        }
        SaveServiceHelper.save(orgs);
    }
}
