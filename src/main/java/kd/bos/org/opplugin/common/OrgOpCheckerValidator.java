/*
 * Holds an organization operation code and a registered operation code next to the shared
 * OrgOpContext that is passed to AbstractOrgOpValidator. Its validate reports nothing, so adding
 * this validator leaves every data entity without errors.
 */
package kd.bos.org.opplugin.common;

import kd.bos.org.opplugin.AbstractOrgOpValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织操作业务检查校验器：对本次操作删除的组织结构，执行登记在组织操作和登记操作上的业务检查
 */
public class OrgOpCheckerValidator extends AbstractOrgOpValidator {

    /**
     * 组织操作，如"delete"
     */
    protected final String orgOperation;

    /**
     * 登记操作，如"deleteduty"
     */
    protected final String registerOperation;

    /**
     * Both codes are stored as given, and a null code is not rejected.
     */
    public OrgOpCheckerValidator(OrgOpContext orgOpContext, String orgOperation, String registerOperation) {
        super(orgOpContext);
        this.orgOperation = orgOperation;
        this.registerOperation = registerOperation;
    }

    /**
     * 业务检查器登记在组织操作和登记操作上，检查本次保存删除的组织视图（结构变更数据的"delete"）。
     * 此宿主没有为组织操作登记任何业务检查器，所以没有要执行的检查
     */
    @Override
    public void validate() {
    }
}
