/*
 * Holds the outcome of an org service call: a success flag that defaults to false and an error
 * message that defaults to null.
 */
package kd.bos.org.model;

/**
 * 组织服务（视图方案保存、删除）的执行结果
 */
public class OrgApiResult {

    /**
     * 是否执行成功
     */
    private boolean success;
    /**
     * 失败信息
     */
    private String errorMsg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getErrorMsg() {
        return errorMsg;
    }
}
