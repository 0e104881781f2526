// Stand-in for the kd.bos host platform: the metadata of an application.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppInfo {

    private String number;
    private LocaleString name;
    private String homeNum;

    public AppInfo(String number, LocaleString name, String homeNum) {
        this.number = number;
        this.name = name;
        this.homeNum = homeNum;
    }

    public String getNumber() {
        return number;
    }

    public LocaleString getName() {
        return name;
    }

    public String getHomeNum() {
        return homeNum;
    }
}
