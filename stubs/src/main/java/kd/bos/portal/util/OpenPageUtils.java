// Stand-in for the kd.bos host platform: opens an application page on the portal.
package kd.bos.portal.util;

import java.util.Map;

import kd.bos.form.IFormView;

public class OpenPageUtils {

    public static void openApp(String appNumber, String menuId, Map<String, Object> params, IFormView view) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }
}
