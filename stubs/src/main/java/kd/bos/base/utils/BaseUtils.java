// Stand-in for the kd.bos host platform: base-data lookups (fuzzy-search config of a form, enabled languages).
package kd.bos.base.utils;

import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import kd.bos.lang.Lang;

public class BaseUtils {

    // Field key -> {iscombolistshow, issearch, fieldwidth} of the form's fuzzy-search settings. The
    // project's form metadata sets none, so every form has an empty (mutable) map.
    public static Map<String, Map<String, Object>> getFuzzySearchPropConfig(String formId) {
        return new HashMap<>();
    }

    // Enabled languages: locale id -> display name; the stand-in enables each language it has (Lang).
    public static Map<String, String> getEnableLangMap() {
        Map<String, String> languages = new LinkedHashMap<>();
        languages.put(Lang.zh_CN.name(), "简体中文");
        languages.put(Lang.zh_TW.name(), "繁體中文");
        languages.put(Lang.en_US.name(), "English");
        return languages;
    }
}
