// Stand-in for the Yunzhijia directory: a user lookup key (phone).
package kd.bos.yzj.model.user;

public class YzjUserModel {

    private String phone;

    public String getPhone() {
        return phone;
    }

    public void setPhone(String phone) {
        this.phone = phone;
    }
}
