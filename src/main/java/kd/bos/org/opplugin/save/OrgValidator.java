package kd.bos.org.opplugin.save;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织校验器：视图、组织形态和组织结构校验
 */
public class OrgValidator {

    private final OrgOpContext orgOpContext;

    private final ExtendedDataEntity[] dataEntities;

    /**
     * true:保存时校验；false:只校验（健康检查）
     */
    private final boolean validateAndSave;

    public OrgValidator(OrgOpContext orgOpContext, ExtendedDataEntity[] dataEntities, boolean validateAndSave) {
        this.orgOpContext = orgOpContext;
        this.dataEntities = dataEntities;
        this.validateAndSave = validateAndSave;
    }

    public void validate() {
        throw new UnsupportedOperationException("issue 5: org operations");
    }
}
