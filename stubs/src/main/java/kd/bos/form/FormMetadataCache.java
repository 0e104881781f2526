// Stand-in for the kd.bos host platform: form configurations read from the form metadata.
package kd.bos.form;

import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetaFiles;

public class FormMetadataCache {
    // The list form every entity's list opens in; the list part of the entity's metadata fills it.
    private static final String LIST_FORM_ID = "bos_list";

    // The caption is the form's, else the entity's name; null when the project has no such form.
    public static FormConfig getFormConfig(String formId) {
        JSONObject file = MetaFiles.read(formId);
        if (file == null) {
            return null;
        }
        JSONObject form = file.getJSONObject("form");
        String caption = form != null && form.getString("caption") != null ? form.getString("caption")
                : file.getString("name");
        FormConfig config = new FormConfig();
        config.setCaption(new LocaleString(caption));
        if (file.getJSONObject("list") != null) {
            config.setListFormId(LIST_FORM_ID);
        }
        return config;
    }

    public static FormConfig getListFormConfig(String billFormId) {
        FormConfig config = getFormConfig(billFormId);
        if (config != null) {
            config.setListFormId(LIST_FORM_ID);
        }
        return config;
    }
}
