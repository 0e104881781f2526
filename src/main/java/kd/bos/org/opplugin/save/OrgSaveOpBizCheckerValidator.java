/*
 * Checker validator for org saves that forwards the context and the two operation names to
 * OrgOpCheckerValidator.
 */
package kd.bos.org.opplugin.save;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.common.OrgOpCheckerValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

public class OrgSaveOpBizCheckerValidator extends OrgOpCheckerValidator {

    public OrgSaveOpBizCheckerValidator(OrgOpContext orgOpContext, String orgOperation, String registerOperation) {
        super(orgOpContext, orgOperation, registerOperation);
    }

    /**
     * @deprecated Use {@link OrgSaveOpBizCheckerValidator#OrgSaveOpBizCheckerValidator(OrgOpContext, String, String)} instead
     * @param orgOpContext OrgOpContext
     * @param dataEntities ExtendedDataEntity[]
     */
    @Deprecated
    public OrgSaveOpBizCheckerValidator(OrgOpContext orgOpContext, ExtendedDataEntity[] dataEntities) {
        // The entity array is unused; this constructor always registers the "delete" and
        // "deleteduty" operations.
        this(orgOpContext, "delete", "deleteduty");
    }
}
