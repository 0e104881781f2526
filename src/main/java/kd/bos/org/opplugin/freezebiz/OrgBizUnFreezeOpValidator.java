/*
 * Checks an unfreeze request for business organizations. Business id 1 is always rejected, and
 * structures that are not frozen get a status error. After the base checks, customValidate also
 * runs the full-name check over every entity in the operation.
 */
package kd.bos.org.opplugin.freezebiz;

import java.util.Map;
import java.util.Objects;
import java.util.Set;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.common.OrgFullNameValidator;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 业务组织解冻操作校验规则类
 *
 */
public class OrgBizUnFreezeOpValidator extends AbstractOrgBizFreezeOpValidator {
    public OrgBizUnFreezeOpValidator(OrgOpContext orgOpContext, Map<Long, Map<Long, Long>> orgBizHandoverMap, Map<Long, Map<Long, Set<String>>> orgViewErrorMap) {
        super(orgOpContext, orgBizHandoverMap, orgViewErrorMap);
    }

    @Override
    protected void customValidate() {
        super.customValidate();

        // The second argument is passed as false; its effect lives in OrgFullNameValidator.
        OrgFullNameValidator orgFullNameValidator = new OrgFullNameValidator(this.orgOpContext, false);
        orgFullNameValidator.validate(this.dataEntities);
    }

    /**
     * 通用规则校验
     */
    @Override
    protected void validateBizStructure(ExtendedDataEntity dataEntity, final DynamicObject structureObj, long bizId, long handoverOrgId) {
        if (1L == bizId) {
            this.addErrorMessage(dataEntity, OrgMessage.getMessage("M00185"));
        }

        // Only an explicit false is reported, so a null isfreeze raises no error here.
        if (Objects.equals(structureObj.getBoolean("isfreeze"), Boolean.FALSE)) {
            this.addFreezeStatusError("M00201", dataEntity, structureObj);
        }
    }
}
