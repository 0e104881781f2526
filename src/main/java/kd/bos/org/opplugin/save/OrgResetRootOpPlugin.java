/*
 * Runs the normal org save, then, after the transaction, drops the cached root org so later reads
 * see the new root.
 */
package kd.bos.org.opplugin.save;

import kd.bos.base.cache.BaseOrgCache;
import kd.bos.entity.plugin.args.AfterOperationArgs;
import kd.bos.logging.Log;
import kd.bos.logging.LogFactory;

/**
 * 组织换根保存操作插件
 */
public class OrgResetRootOpPlugin extends OrgSaveOpServicePlugin {

    private static final Log logger = LogFactory.getLog(OrgResetRootOpPlugin.class);

    @Override
    protected void afterOrgExecuteOperationTransaction(AfterOperationArgs args) {
        super.afterOrgExecuteOperationTransaction(args);
        // Cleared after the inherited after-transaction work has run.
        BaseOrgCache.clearRootOrg();
        logger.info("OrgResetRootOpPlugin#afterOrgExecuteOperationTransaction#clearRootOrg");
    }

}
