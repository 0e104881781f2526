// Stand-in for the Yunzhijia directory: one department request (keys in, success and message out).
package kd.bos.yzj.model.org;

import java.util.regex.Pattern;

import kd.bos.servicehelper.org.OrgUnitServiceHelper;

public class YzjOrgParam {

    private String yzjOrgId;
    private String fullname;
    private String name;
    private String sortCode;
    private String moveToYzjOrgId;
    private boolean success;
    private String msg;

    public String getYzjOrgId() {
        return yzjOrgId;
    }

    public void setYzjOrgId(String yzjOrgId) {
        this.yzjOrgId = yzjOrgId;
    }

    public String getFullname() {
        return fullname;
    }

    public void setFullname(String fullname) {
        this.fullname = fullname;
    }

    /**
     * The full name as a Yunzhijia department path: the root segment dropped, the rest joined with a backslash.
     */
    public String getDepartment() {
        if (fullname == null) {
            return null;
        }
        String separator = OrgUnitServiceHelper.getOrgSeparation().getFullNameSep();
        String[] segments = fullname.split(Pattern.quote(separator), -1);
        StringBuilder department = new StringBuilder();
        for (int i = 1; i < segments.length; i++) {
            if (i > 1) {
                department.append('\\');
            }
            department.append(segments[i]);
        }
        return department.toString();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getSortCode() {
        return sortCode;
    }

    public void setSortCode(String sortCode) {
        this.sortCode = sortCode;
    }

    public String getMoveToYzjOrgId() {
        return moveToYzjOrgId;
    }

    public void setMoveToYzjOrgId(String moveToYzjOrgId) {
        this.moveToYzjOrgId = moveToYzjOrgId;
    }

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
}
