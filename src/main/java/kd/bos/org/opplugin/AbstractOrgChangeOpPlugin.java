/*
 * Base for organization change operations. Inside the operation transaction, each data entity is
 * passed to modifyChangRecord, which subclasses override to adjust the change record. The base
 * version of that hook does nothing.
 */
package kd.bos.org.opplugin;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.plugin.args.BeginOperationTransactionArgs;
import kd.bos.org.utils.OrgChangeType;

/**
 * 组织变更操作插件基类
 */
public abstract class AbstractOrgChangeOpPlugin extends AbstractOrgOpPlugin {

    /**
     * 变更类型
     */
    protected abstract OrgChangeType getOrgChangeType();

    /**
     * 变更记录保存前，交给子类调整变更记录
     */
    @Override
    public void beginOperationTransaction(BeginOperationTransactionArgs e) {
        // Entities are visited in the order the event returns them; an exception from a subclass
        // hook stops the loop and propagates out of the transaction step.
        for (DynamicObject changeObject : e.getDataEntities()) {
            modifyChangRecord(changeObject);
        }
    }

    /**
     * 调整变更记录（bos_org_changerecord）
     */
    protected void modifyChangRecord(DynamicObject changeObject) {
    }

    /**
     * 生成一条变更明细的结果：组织及其上级组织，上级为0表示没有上级
     */
    protected void genChangeRecordResult(long orgId, DynamicObject changeEntry, long parentId) {
        // A parentId of 0 is stored as null so the entry has no parent; any other value is boxed,
        // e.g. 1001 becomes Long 1001.
        changeEntry.set("parent", parentId == 0L ? null : Long.valueOf(parentId));
    }
}
