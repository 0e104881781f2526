// Stand-in for the kd.bos host platform: base-data lookups (fuzzy-search config of a form, enabled languages).
package kd.bos.base.utils;

import java.util.Map;

public class BaseUtils {

    // Field key -> {iscombolistshow, issearch, fieldwidth} of the form's fuzzy-search settings.
    public static Map<String, Map<String, Object>> getFuzzySearchPropConfig(String formId) {
        throw new UnsupportedOperationException("issue 4: host forms and operations");
    }

    // Enabled languages: locale id -> display name.
    public static Map<String, String> getEnableLangMap() {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
