package kd.bos.org.opplugin;

import kd.bos.entity.ExtendedDataEntity;

/**
 * 组织操作校验错误处理接口
 */
@FunctionalInterface
public interface IOrgOpValidatorHandler {

    /**
     * 记录一条校验错误
     *
     * @param dataEntity 出错的数据
     * @param errorMsg 错误信息
     */
    void handle(ExtendedDataEntity dataEntity, String errorMsg);
}
