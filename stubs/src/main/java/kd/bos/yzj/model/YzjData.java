// Stand-in for the Yunzhijia directory: the answer of a bulk directory call (success flag, rows, error text).
package kd.bos.yzj.model;

import java.util.List;
import java.util.Map;

public class YzjData {

    private boolean success;
    private List<Map<String, Object>> dataList;
    private String msg;

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public List<Map<String, Object>> getDataList() {
        return dataList;
    }

    public void setDataList(List<Map<String, Object>> dataList) {
        this.dataList = dataList;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }
}
