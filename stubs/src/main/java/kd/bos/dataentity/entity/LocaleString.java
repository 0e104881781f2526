// Stand-in for the kd.bos host platform: a text per language, read in the current user's language.
package kd.bos.dataentity.entity;

import java.util.HashMap;

import kd.bos.context.RequestContext;

public class LocaleString extends HashMap<String, String> implements ILocaleString {

    private static final long serialVersionUID = 1L;
    private static final String DEFAULT_LANG = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    private static String currentLang() {
        RequestContext context = RequestContext.get();
        return context == null || context.getLang() == null ? DEFAULT_LANG : context.getLang().name();
    }

    // The current language's text, else the default language's, else any non-empty one.
    @Override
    public String getLocaleValue() {
        String value = get(currentLang());
        if (value == null || value.isEmpty()) {
            value = get(DEFAULT_LANG);
        }
        if (value == null || value.isEmpty()) {
            for (String text : values()) {
                if (text != null && !text.isEmpty()) {
                    return text;
                }
            }
        }
        return value;
    }

    @Override
    public void setLocaleValue(String value) {
        put(currentLang(), value);
    }

    @Override
    public String toString() {
        String value = getLocaleValue();
        return value == null ? "" : value;
    }
}
