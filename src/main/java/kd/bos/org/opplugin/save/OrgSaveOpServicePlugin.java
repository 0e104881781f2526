/*
 * Wires the org save operation. It registers three validators, fills a change map when the
 * transaction begins, and hands that same map to the after-transaction service, so
 * beginOperationTransaction must run before afterOrgExecuteOperationTransaction.
 */
package kd.bos.org.opplugin.save;

import java.util.HashMap;
import java.util.Map;

import kd.bos.entity.plugin.AddValidatorsEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.org.opplugin.AbstractOrgOpPlugin;

/**
 * 组织保存操作插件
 *
 */
public class OrgSaveOpServicePlugin extends AbstractOrgOpPlugin {

    private Map<String, Object> changedDataMap;

    public void onAddValidators(AddValidatorsEventArgs e) {
        e.addValidator(new OrgSaveOpValidator(this.orgOpContext));
        e.addValidator(new OrgSaveOpBizValidator(this.orgOpContext));
        // 云之家同步校验
        e.addValidator(new OrgSaveOpSyncYunzhijiaValidator(this.orgOpContext));
    }

    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // A fresh empty map is needed on each run because the base service keeps any non-empty map
        // unchanged and would reuse old buckets.
        this.changedDataMap = new HashMap<>(8);
        OrgSaveOpPropertyChangeService propertyChangeService =
            new OrgSaveOpPropertyChangeService(this.orgOpContext, e.getDataEntities(), changedDataMap);
        propertyChangeService.execute();
    }

    protected void afterOrgExecuteOperationTransaction(AfterOperationArgs e) {
        OrgSaveOpServiceAfterTrans afterTrans =
            new OrgSaveOpServiceAfterTrans(this.orgOpContext, e.getDataEntities(), this.changedDataMap);
        afterTrans.execute();
    }
}
