package kd.bos.org.opplugin.common;

import kd.bos.org.opplugin.model.OrgOpContext;

/**
 * 组织结构长编码、全称的字段长度校验
 */
public class OrgFieldLengthValidator {

    private OrgOpContext orgOpContext;

    public OrgFieldLengthValidator() {
    }

    public OrgFieldLengthValidator(OrgOpContext orgOpContext) {
        this.orgOpContext = orgOpContext;
    }

    /**
     * 编码、名称或上级变更后，下级组织的长编码、全称不能超出字段长度
     */
    public void validateSubStructureField() {
        throw new UnsupportedOperationException("issue 5: org operations");
    }

    /**
     * 检查已有组织结构的长编码、全称是否超出字段长度
     *
     * @return 提示信息，没有超长时为空
     */
    public String validateStructureField() {
        throw new UnsupportedOperationException("issue 5: org operations");
    }
}
