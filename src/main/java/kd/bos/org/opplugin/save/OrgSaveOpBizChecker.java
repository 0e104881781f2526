/*
 * Save-operation biz checker that only passes the operation name and the per-org, per-view
 * property change map to OrgOpBizChecker.
 */
package kd.bos.org.opplugin.save;

import java.util.Map;

import kd.bos.org.opplugin.model.OrgChangeData;
import kd.bos.org.opplugin.model.OrgOpBizChecker;

public class OrgSaveOpBizChecker extends OrgOpBizChecker {

    public OrgSaveOpBizChecker(String operation,
        Map<Long, Map<Long, Map<String, OrgChangeData>>> orgViewPropertyChangedMap) {
        super(operation, orgViewPropertyChangedMap);
    }
}
