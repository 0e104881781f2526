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

    public OrgOpCheckerValidator(OrgOpContext orgOpContext, String orgOperation, String registerOperation) {
        super(orgOpContext);
        this.orgOperation = orgOperation;
        this.registerOperation = registerOperation;
    }

    @Override
    public void validate() {
        throw new UnsupportedOperationException("issue 5: org operations");
    }
}
