package kd.bos.org.opplugin.common;

import java.util.List;
import java.util.Map;

import kd.bos.entity.ExtendedDataEntity;
import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织全称重名校验
 */
public class OrgFullNameValidator {

    private final OrgOpContext orgOpContext;

    /**
     * true:保存组织结构时校验；false:解冻时校验
     */
    private final boolean validateStructure;

    public OrgFullNameValidator(OrgOpContext orgOpContext, boolean validateStructure) {
        this.orgOpContext = orgOpContext;
        this.validateStructure = validateStructure;
    }

    /**
     * 与数据库中同一视图、同一上级的下级组织比较全称
     *
     * @param viewParentOrgMap key:视图ID，value: map,key:上级组织ID，value:待校验的组织
     */
    public void validate(Map<Long, Map<Long, List<ExtendedDataEntity>>> viewParentOrgMap) {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    /**
     * 删除视图后，下级组织上移到原祖父节点下的全称重名校验
     */
    public void validateAfterDelete() {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    /**
     * 本次操作中同一上级的组织按语言比较全称
     *
     * @param parentLangNameOrgMap key:上级组织ID，value: map,key:语言，value: map,key:全称，value:组织ID
     */
    public void validate(ExtendedDataEntity dataEntity, long viewId,
        Map<Long, Map<String, Map<String, List<Long>>>> parentLangNameOrgMap, long parentId) {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    /**
     * 解冻后的全称重名校验
     */
    public void validate(ExtendedDataEntity[] dataEntities) {
        throw new UnsupportedOperationException("issue 5: org operations");
    }
}
