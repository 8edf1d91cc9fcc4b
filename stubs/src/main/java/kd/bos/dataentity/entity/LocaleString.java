/* Stand-in for the host platform: plain, in-memory replacement of the platform class of this name. */
package kd.bos.dataentity.entity;

import java.util.HashMap;

/** Text per language; the stand-in answers the one language "zh_CN" for any. */
public class LocaleString extends HashMap<String, String> implements ILocaleString {
    public static final String DEFAULT = "zh_CN";

    public LocaleString() {
    }

    public LocaleString(String value) {
        setLocaleValue(value);
    }

    public LocaleString(String lang, String value) {
        put(lang, value);
    }

    public static LocaleString fromMap(java.util.Map<String, String> map) {
        LocaleString s = new LocaleString();
        s.putAll(map);
        return s;
    }

    public String getLocaleValue() {
        String v = get(DEFAULT);
        return v != null || isEmpty() ? v : values().iterator().next();
    }

    public void setLocaleValue(String value) {
        put(DEFAULT, value);
    }

    public void setItem(String lang, String value) { put(lang, value); }
    public String getItem(String lang) { return get(lang); }

    public String getLocaleValue_zh_CN() { return get("zh_CN"); }
    public void setLocaleValue_zh_CN(String value) { put("zh_CN", value); }
    public String getLocaleValue_en() { return get("en_US"); }
    public void setLocaleValue_en(String value) { put("en_US", value); }

    @Override
    public String toString() {
        String v = getLocaleValue();
        return v == null ? "" : v;
    }
}
