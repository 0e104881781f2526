// Stand-in for the kd.bos host platform: base-data lookups (fuzzy-search config of a form, enabled languages).
package kd.bos.base.utils;

import java.util.HashMap;
import java.util.Map;

public class BaseUtils {

    // Field key -> {iscombolistshow, issearch, fieldwidth} of the form's fuzzy-search settings. The
    // project's form metadata sets none, so every form has an empty (mutable) map.
    public static Map<String, Map<String, Object>> getFuzzySearchPropConfig(String formId) {
        return new HashMap<>();
    }

    // Enabled languages: locale id -> display name.
    public static Map<String, String> getEnableLangMap() {
        throw new UnsupportedOperationException("issue 3: host data");
    }
}
