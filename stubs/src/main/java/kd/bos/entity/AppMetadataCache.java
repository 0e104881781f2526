// Stand-in for the kd.bos host platform: application and menu metadata, read from the metadata (a file of entityType
// "app": number, name, homeNum, menus [{id, name, formId, paramType, params}]).
package kd.bos.entity;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import kd.bos.dataentity.entity.LocaleString;
import kd.bos.metadata.MetaFiles;

public class AppMetadataCache {

    // The application, or null when there is none of that id.
    public static AppInfo getAppInfo(String appId) {
        JSONObject app = app(appId);
        return app == null ? null : new AppInfo(app.getString("number"), new LocaleString(app.getString("name")),
                app.getString("homeNum"));
    }

    // The menu item of the application, or null when there is none.
    public static AppMenuInfo getAppMenuInfo(String appId, String menuId) {
        JSONObject app = app(appId);
        JSONArray menus = app == null ? null : app.getJSONArray("menus");
        for (int i = 0; menus != null && i < menus.size(); i++) {
            JSONObject menu = menus.getJSONObject(i);
            if (menu.getString("id").equals(menuId)) {
                return new AppMenuInfo(new LocaleString(menu.getString("name")), menu.getString("formId"),
                        menu.getString("paramType"), menu.getString("params"));
            }
        }
        return null;
    }

    private static JSONObject app(String appId) {
        JSONObject file = MetaFiles.read(appId);
        return file != null && "app".equals(file.getString("entityType")) ? file : null;
    }
}
