// Stand-in for the kd.bos host platform: base-data lookups (fuzzy-search config of a form, enabled languages).
package kd.bos.base.utils;

import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;

import com.alibaba.fastjson.JSONObject;

import kd.bos.lang.Lang;
import kd.bos.metadata.MetaFiles;

public class BaseUtils {

    // Field key -> {iscombolistshow, issearch, fieldwidth (decimal)} of the form's fuzzy-search settings
    // ("fuzzySearch" of its metadata); an empty (mutable) map when the form sets none.
    public static Map<String, Map<String, Object>> getFuzzySearchPropConfig(String formId) {
        Map<String, Map<String, Object>> config = new HashMap<>();
        JSONObject meta = formId == null ? null : MetaFiles.read(formId);
        JSONObject settings = meta == null ? null : meta.getJSONObject("fuzzySearch");
        for (String field : settings == null ? Collections.<String>emptySet() : settings.keySet()) {
            JSONObject setting = settings.getJSONObject(field);
            Map<String, Object> values = new HashMap<>();
            values.put("iscombolistshow", setting.getBoolean("iscombolistshow"));
            values.put("issearch", setting.getBoolean("issearch"));
            values.put("fieldwidth", setting.getBigDecimal("fieldwidth"));
            config.put(field, values);
        }
        return config;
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
