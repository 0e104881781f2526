/*
 * Save validator fixed to the "delete" and "deleteduty" operations.
 */
package kd.bos.org.opplugin.save;

import kd.bos.org.opplugin.model.OrgOpContext;

public class OrgSaveOpBizValidator extends OrgSaveOpBizCheckerValidator {

    public OrgSaveOpBizValidator(OrgOpContext orgOpContext) {
        super(orgOpContext, "delete", "deleteduty");
    }
}
