// Stand-in for the kd.bos host platform: the metadata of one menu item of an application.
package kd.bos.entity;

import kd.bos.dataentity.entity.LocaleString;

public class AppMenuInfo {

    private LocaleString name;
    private String formId;
    private String paramType;
    private String params;

    public AppMenuInfo(LocaleString name, String formId, String paramType, String params) {
        this.name = name;
        this.formId = formId;
        this.paramType = paramType;
        this.params = params;
    }

    public LocaleString getName() {
        return name;
    }

    public String getFormId() {
        return formId;
    }

    public String getParamType() {
        return paramType;
    }

    public String getParams() {
        return params;
    }
}
