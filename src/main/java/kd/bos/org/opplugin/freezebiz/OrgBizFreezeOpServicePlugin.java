/*
 * Freeze variant of the business freeze plugin. It reports BIZFREEZE, so the base transaction sets
 * isfreeze to true, and it adds OrgBizFreezeOpValidator, which shares the plugin's context,
 * handover map and view error map.
 */
package kd.bos.org.opplugin.freezebiz;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.org.utils.OrgChangeType;

/**
 *
 * 业务组织冻结操作插件类
 *
 */
public class OrgBizFreezeOpServicePlugin extends AbstractOrgBizFreezeOpServicePlugin {
    @Override
    protected void onAddOrgValidators(AddValidatorsEventArgs e) {
        // Base validators are registered first, then the freeze rules.
        super.onAddOrgValidators(e);

        // 添加业务组织冻结规则校验类
        e.addValidator(new OrgBizFreezeOpValidator(this.orgOpContext, this.orgBizHandoverMap, this.orgViewErrorMap));
    }

    @Override
    protected OrgChangeType getOrgChangeType() {
        return OrgChangeType.BIZFREEZE;
    }
}
