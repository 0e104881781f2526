/*
 * Operation plugin for unfreezing business organizations: it loads one extra structure field,
 * registers the unfreeze validator with the shared context and error maps, and reports BIZUNFREEZE
 * as the change type.
 */
package kd.bos.org.opplugin.freezebiz;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.org.utils.OrgChangeType;

/**
 *
 * 业务组织解冻操作插件类
 *
 */
public class OrgBizUnFreezeOpServicePlugin extends AbstractOrgBizFreezeOpServicePlugin {
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        super.onPreparePropertys(e);

        // Adds the parent-view field to those loaded by the base class.
        e.getFieldKeys().add("structure.viewparent");
    }

    @Override
    protected void onAddOrgValidators(AddValidatorsEventArgs e) {
        super.onAddOrgValidators(e);

        // 添加业务组织解冻规则校验类
        e.addValidator(new OrgBizUnFreezeOpValidator(this.orgOpContext, this.orgBizHandoverMap, this.orgViewErrorMap));
    }

    @Override
    protected OrgChangeType getOrgChangeType() {
        return OrgChangeType.BIZUNFREEZE;
    }
}
