/*
 * Checks or fills the org pattern ("orgpattern") of one org being saved. It uses the org's
 * structure rows by view, passed in as viewStructureMap, and root and corporate data from the
 * context's data provider. A missing pattern on a new org gets a default, and a missing pattern on
 * a loaded org is left alone. Only under the galaxy edition is a pattern that was given also
 * checked, and errors go to the context's validator handler instead of being thrown.
 */
package kd.bos.org.opplugin.save;

import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import kd.bos.base.utils.msg.OrgMessage;
import kd.bos.dataentity.entity.DynamicObject;
import kd.bos.dataentity.utils.StringUtils;
import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.IOrgOpValidatorHandler;
import kd.bos.org.opplugin.model.OrgDataProvider;
import kd.bos.org.opplugin.model.OrgOpContext;

public class OrgPatternValidator {

    private final OrgOpContext orgOpContext;

    private final IOrgOpValidatorHandler validatorHandler;

    private final ExtendedDataEntity dataEntity;

    private final Map<Long, DynamicObject> viewStructureMap;

    private final OrgDataProvider dataProvider;

    public OrgPatternValidator(OrgOpContext orgOpContext, ExtendedDataEntity dataEntity,
        Map<Long, DynamicObject> viewStructureMap) {
        this.orgOpContext = orgOpContext;
        this.dataEntity = dataEntity;
        this.viewStructureMap = viewStructureMap;
        this.validatorHandler = this.orgOpContext.getValidatorHandler();
        this.dataProvider = this.orgOpContext.getDataProvider();
    }

    public void validate() {
        if (orgOpContext.getConfigProvider().isGalaxyUltimate()) {
            validateInGalaxy();
        } else {
            validateInCosmic();
        }
    }

    private void validateInCosmic() {
        DynamicObject orgObj = dataEntity.getDataEntity();
        DynamicObject patternObj = orgObj.getDynamicObject("orgpattern");
        if (patternObj == null) {
            if (orgObj.getDataEntityState().getFromDatabase()) {
                return;
            }
            // Whether the org has a structure row under view key 15 is all that picks the default
            // here: no row gives pattern 4, a row gives pattern 1, and there is no limit check.
            DynamicObject orgUnitStructObj = this.viewStructureMap.get(15L);
            long patternId;
            if (orgUnitStructObj == null) {
                // 非行政组织
                patternId = 4L;
            } else {
                patternId = 1L;
            }
            // 非宇宙版，默认企业组织或非行政组织
            orgObj.set("orgpattern", this.dataProvider.getPatternObject(patternId, orgObj));
        }
    }

    private void validateInGalaxy() {
        DynamicObject orgObj = dataEntity.getDataEntity();
        DynamicObject patternObj = orgObj.getDynamicObject("orgpattern");
        if (patternObj == null) {
            if (orgObj.getDataEntityState().getFromDatabase()) {
                return;
            }
            // 没有传入组织形态
            setDefaultInGalaxy(orgObj);
            return;
        }
        String errorMsg = validateInGalaxy(orgObj, patternObj);
        if (StringUtils.isNotBlank(errorMsg)) {
            // The error is reported for this entity; the pattern stays set as given.
            this.validatorHandler.handle(dataEntity, errorMsg);
        }
    }

    /**
     * 设置默认的组织形态，在宇宙版上，需要校验企业组织的最大数量
     * 
     * @param orgObj 组织
     */
    private void setDefaultInGalaxy(DynamicObject orgObj) {
        DynamicObject orgUnitStructObj = this.viewStructureMap.get(15L);
        long patternId;
        if (orgUnitStructObj == null) {
            // 非行政组织
            patternId = 4L;
        } else {
            // For a row under view 15, no parent gives 7, a parent equal to the root gives 1 while
            // under the corporate limit and 4 otherwise, and any other parent gives 4.
            DynamicObject parentObj = orgUnitStructObj.getDynamicObject("viewparent");
            if (parentObj == null) {
                // 行政组织，没有上级组织
                patternId = 7L;
            } else {
                long parentId = parentObj.getLong("id");
                Long rootOrgId = this.dataProvider.getRootOrgId();
                if (rootOrgId.longValue() == parentId) {
                    // 上级组织是根组织
                    Set<Long> corporateOrgIds = this.dataProvider.getCorporateOrgIds();
                    // Example: with a limit of 3 and 2 corporate ids, the org gets pattern 1 and
                    // its id joins the set; if the provider returns its own set, the next new org
                    // in the batch sees 3 ids and gets 4.
                    if (corporateOrgIds.size() < this.orgOpContext.getConfigProvider().getCorporateLimitCountOfGalaxy()
                        .intValue()) {
                        patternId = 1L;
                        corporateOrgIds.add(orgObj.getLong("id"));
                    } else {
                        // 超过企业组织上限
                        patternId = 4L;
                    }
                } else {
                    // 非根组织的下级节点
                    patternId = 4L;
                }
            }
        }
        orgObj.set("orgpattern", this.dataProvider.getPatternObject(patternId, orgObj));
    }

    /**
     * 校验传入的组织形态
     * 
     * @param orgObj 组织
     * @param patternObj 组织形态
     * @return 错误信息
     */
    private String validateInGalaxy(DynamicObject orgObj, DynamicObject patternObj) {
        long orgPatternId = patternObj.getLong("id");
        String patternType = patternObj.getString("patterntype");
        // Pattern type "1" marks a corporate org, and it drives both the parent rule and the limit
        // check below.
        boolean isCorporateType = "1".equals(patternType);
        long orgId = orgObj.getLong("id");
        Long rootOrgId = this.dataProvider.getRootOrgId();
        // Patterns 7 and 8 are reserved for the root: the root must have one of them, and every
        // other org must have neither.
        if (orgId == rootOrgId.longValue()) {
            // 根组织
            if (7L != orgPatternId && 8L != orgPatternId) {
                // 根组织必须是集团或大行政组织
                return OrgMessage.getMessage("M00148", orgObj.getString("name"));
            }
        } else {
            if (7L == orgPatternId || 8L == orgPatternId) {
                // 非根组织，不能设置成集团或大行政组织
                return OrgMessage.getMessage("M00149", orgObj.getString("name"));
            }
            if (isCorporateType) {
                // 企业组织，必须是根组织的下级节点
                DynamicObject orgUnitStructObj = this.viewStructureMap.get(15L);
                // Returning here also skips the corporate limit check for this org.
                if (orgUnitStructObj == null) {
                    // 企业组织不是行政组织，无需校验
                    return "";
                }
                DynamicObject parentObj = orgUnitStructObj.getDynamicObject("viewparent");
                // A missing parent passes; only a parent other than the root fails.
                if (parentObj != null && parentObj.getLong("id") != rootOrgId.longValue()) {
                    return OrgMessage.getMessage("M00150", orgObj.getString("name"));
                }
            }
        }
        // Reached by the root and by non-root orgs that passed the checks above.
        if (isCorporateType) {
            return validateCorporateLimitCountInGalaxy(orgObj);
        }
        return "";
    }

    /**
     * 校验超过企业组织上限
     *
     * @param orgObj 组织
     * @return 错误信息
     */
    private String validateCorporateLimitCountInGalaxy(DynamicObject orgObj) {
        // Works on a copy, so removing the id below leaves the provider's set untouched.
        Set<Long> corporateOrgIds = new HashSet<>(this.dataProvider.getCorporateOrgIds());

        // Removing the org's own id keeps a corporate org that is saved again from counting
        // against itself.
        corporateOrgIds.remove(orgObj.getLong("id"));

        int corporateOrgCount = corporateOrgIds.size();

        Integer corporateLimitCount = orgOpContext.getConfigProvider().getCorporateLimitCountOfGalaxy();
        if (corporateOrgCount >= corporateLimitCount.intValue()) {
            // The second argument is how many corporate orgs exceed the limit once this one is
            // added: a limit of 5 with 5 others gives 5-5+1 = 1, and with 6 others it gives 2.
            return OrgMessage.getMessage("M00152", corporateLimitCount, corporateOrgCount - corporateLimitCount + 1);
        }

        return "";
    }
}
