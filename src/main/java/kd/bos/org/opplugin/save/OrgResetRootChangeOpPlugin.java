/*
 * Change-record plugin for the reset-root change type. It moves each entry that has a business
 * value under the current root org, then appends one entry for the root itself, filled by the
 * inherited genChangeRecordResult.
 */
package kd.bos.org.opplugin.save;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.entity.DynamicObjectCollection;
import kd.bos.dataentity.utils.ObjectUtils;
import kd.bos.org.opplugin.AbstractOrgChangeOpPlugin;
import kd.bos.org.utils.OrgChangeType;
import kd.bos.servicehelper.org.OrgUnitServiceHelper;

/**
 * 组织换根变更操作插件
 */
public class OrgResetRootChangeOpPlugin extends AbstractOrgChangeOpPlugin {

    @Override
    protected OrgChangeType getOrgChangeType() {
        return OrgChangeType.RESETROOT;
    }

    protected void modifyChangRecord(DynamicObject changeObject) {
        DynamicObjectCollection changeDoc = changeObject.getDynamicObjectCollection("entryentity");
        // The root id is read once and reused for every entry and for the new root entry.
        long rootOrgId = OrgUnitServiceHelper.getRootOrgId();

        // 重设调整后的上级组织为根组织
        for (DynamicObject changeObj : changeDoc) {
            // Entries whose "biz" is empty keep their recorded parent.
            if (!ObjectUtils.isEmpty(changeObj.get("biz"))) {
                changeObj.set("parent", rootOrgId);
            }
        }

        // 新增根组织分录
        DynamicObject newRootEntry = changeDoc.addNew();
        newRootEntry.set("org", rootOrgId);
        genChangeRecordResult(rootOrgId, newRootEntry, 0L);
    }
}
