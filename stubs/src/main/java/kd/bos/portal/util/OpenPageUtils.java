// Stand-in for the kd.bos host platform: opens an application page on the portal.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.FormShowParameter;
import kd.bos.form.IFormView;
import kd.bos.form.ShowType;

public class OpenPageUtils {

    // Opens the menu's form (params "formnumber") in a new main tab, from the view, with the other params (but the
    // view) as custom params.
    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        FormShowParameter parameter = new FormShowParameter();
        parameter.setFormId((String) params.get("formnumber"));
        parameter.getOpenStyle().setShowType(ShowType.MainNewTabPage);
        for (Map.Entry<String, Object> param : params.entrySet()) {
            if (!"view".equals(param.getKey())) {
                parameter.setCustomParam(param.getKey(), param.getValue());
            }
        }
        view.showForm(parameter);
    }
}
