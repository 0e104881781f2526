package kd.bos.org.utils;

/**
 * 变更任务的执行状态（变更记录的executionstatus）
 */
public enum TaskStatus {
    /**
     * 未执行
     */
    A,
    /**
     * 执行中
     */
    B,
    /**
     * 已执行
     */
    C
}
