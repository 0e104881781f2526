package kd.bos.org.yunzhijia.diff;

/**
 * 获取当前系统（ERP）的业务对象数据
 */
public interface IGetErpData extends IGetBizData {
}
