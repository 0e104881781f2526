/*
 * Base for organization operation plugins. Each plugin instance creates one OrgOpContext for its
 * validators and transaction services to share. Before loading, it adds to the requested fields a
 * fixed list of organization and structure properties, plus every non-blank property name from the
 * context's business map. After the transaction, it routes the framework event to an overridable
 * hook.
 */
package kd.bos.org.opplugin;

import java.util.Collection;

import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.plugin.AbstractOperationServicePlugIn;
import kd.bos.entity.plugin.PreparePropertysEventArgs;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织操作插件基类
 */
public abstract class AbstractOrgOpPlugin extends AbstractOperationServicePlugIn {

    /**
     * 本次操作的上下文，交给校验器和事务服务共用
     */
    protected OrgOpContext orgOpContext = new OrgOpContext();

    /**
     * 组织和组织结构上校验器要读的属性
     */
    private static final String[] ORG_FIELDS = {"number", "name", "enable", "orgpattern", "isbizorg",
        "fisadministrative", "fyzjorgid", "fyzjimorted", "timezone", "structure.view", "structure.viewparent",
        "structure.longnumber", "structure.fullname", "structure.level", "structure.isleaf", "structure.isfreeze",
        "structure.isctrlunit", "structure.viewenable", "structure.viewstatus", "structure.sortnumber",
        "structure.yzjorgid", "structure.yzjparentorgid"};

    /**
     * Keys added to the event's collection are loaded with the entities, so validators working
     * from the shared context can read them.
     */
    @Override
    public void onPreparePropertys(PreparePropertysEventArgs e) {
        Collection<String> fieldKeys = e.getFieldKeys();
        for (String field : ORG_FIELDS) {
            fieldKeys.add(field);
        }
        // 业务标识属性
        for (DynamicObject bizObj : this.orgOpContext.getDataProvider().getBizMap().values()) {
            String propertyName = bizObj.getString("propertyname");
            // Names come from the context's data provider when properties are prepared; blank
            // names are skipped.
            if (StringUtils.isNotBlank(propertyName)) {
                fieldKeys.add(propertyName);
            }
        }
    }

    @Override
    public void afterExecuteOperationTransaction(AfterOperationArgs e) {
        // Delegates so that subclasses override afterOrgExecuteOperationTransaction instead of the
        // framework method.
        afterOrgExecuteOperationTransaction(e);
    }

    /**
     * 操作事务提交后执行
     */
    protected void afterOrgExecuteOperationTransaction(AfterOperationArgs e) {
    }
}
