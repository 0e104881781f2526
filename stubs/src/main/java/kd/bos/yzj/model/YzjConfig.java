// Stand-in for the Yunzhijia directory: the Yunzhijia connection and sync settings.
package kd.bos.yzj.model;

import java.util.ArrayList;
import java.util.List;

public class YzjConfig {

    private boolean success;
    private String msg;
    private String tenantId;
    private String eid;
    private String keyStr;
    private String url;
    private boolean enable;
    private int syncMode;
    private int startModel;
    private boolean autoSync;
    private boolean autoClearSyncTask;
    private int keepSyncTaskCount;
    private int orgDisableLimit;
    private int userDisableLimit;
    private boolean disableuser;
    private boolean syncOrgSortNumberFromYzj;
    private boolean syncOrgSortNumberToYzj;
    private List<String> orgIgnoreOperations = new ArrayList<>();
    private List<String> userIgnoreOperations = new ArrayList<>();
    private List<String> userIgnoreProperties = new ArrayList<>();

    public boolean isSuccess() {
        return success;
    }

    public void setSuccess(boolean success) {
        this.success = success;
    }

    public String getMsg() {
        return msg;
    }

    public void setMsg(String msg) {
        this.msg = msg;
    }

    public String getTenantId() {
        return tenantId;
    }

    public void setTenantId(String tenantId) {
        this.tenantId = tenantId;
    }

    public String getEid() {
        return eid;
    }

    public void setEid(String eid) {
        this.eid = eid;
    }

    public String getKeyStr() {
        return keyStr;
    }

    public void setKeyStr(String keyStr) {
        this.keyStr = keyStr;
    }

    public String getUrl() {
        return url;
    }

    public void setUrl(String url) {
        this.url = url;
    }

    public boolean isEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    public int getSyncMode() {
        return syncMode;
    }

    public void setSyncMode(int syncMode) {
        this.syncMode = syncMode;
    }

    public int getStartModel() {
        return startModel;
    }

    public void setStartModel(int startModel) {
        this.startModel = startModel;
    }

    public boolean isAutoSync() {
        return autoSync;
    }

    public void setAutoSync(boolean autoSync) {
        this.autoSync = autoSync;
    }

    public boolean isAutoClearSyncTask() {
        return autoClearSyncTask;
    }

    public void setAutoClearSyncTask(boolean autoClearSyncTask) {
        this.autoClearSyncTask = autoClearSyncTask;
    }

    public int getKeepSyncTaskCount() {
        return keepSyncTaskCount;
    }

    public void setKeepSyncTaskCount(int keepSyncTaskCount) {
        this.keepSyncTaskCount = keepSyncTaskCount;
    }

    public int getOrgDisableLimit() {
        return orgDisableLimit;
    }

    public void setOrgDisableLimit(int orgDisableLimit) {
        this.orgDisableLimit = orgDisableLimit;
    }

    public int getUserDisableLimit() {
        return userDisableLimit;
    }

    public void setUserDisableLimit(int userDisableLimit) {
        this.userDisableLimit = userDisableLimit;
    }

    public boolean isDisableuser() {
        return disableuser;
    }

    public void setDisableuser(boolean disableuser) {
        this.disableuser = disableuser;
    }

    public boolean isSyncOrgSortNumberFromYzj() {
        return syncOrgSortNumberFromYzj;
    }

    public void setSyncOrgSortNumberFromYzj(boolean syncOrgSortNumberFromYzj) {
        this.syncOrgSortNumberFromYzj = syncOrgSortNumberFromYzj;
    }

    public boolean isSyncOrgSortNumberToYzj() {
        return syncOrgSortNumberToYzj;
    }

    public void setSyncOrgSortNumberToYzj(boolean syncOrgSortNumberToYzj) {
        this.syncOrgSortNumberToYzj = syncOrgSortNumberToYzj;
    }

    public List<String> getOrgIgnoreOperations() {
        return orgIgnoreOperations;
    }

    public void setOrgIgnoreOperations(List<String> orgIgnoreOperations) {
        this.orgIgnoreOperations = orgIgnoreOperations == null ? new ArrayList<String>() : orgIgnoreOperations;
    }

    public List<String> getUserIgnoreOperations() {
        return userIgnoreOperations;
    }

    public void setUserIgnoreOperations(List<String> userIgnoreOperations) {
        this.userIgnoreOperations = userIgnoreOperations == null ? new ArrayList<String>() : userIgnoreOperations;
    }

    public List<String> getUserIgnoreProperties() {
        return userIgnoreProperties;
    }

    public void setUserIgnoreProperties(List<String> userIgnoreProperties) {
        this.userIgnoreProperties = userIgnoreProperties == null ? new ArrayList<String>() : userIgnoreProperties;
    }
}
