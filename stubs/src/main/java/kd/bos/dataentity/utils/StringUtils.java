// Stand-in for the kd.bos host platform: null-safe string helpers.
package kd.bos.dataentity.utils;

public class StringUtils {

    // Null, or a value whose text is empty or whitespace only.
    public static boolean isBlank(Object value) {
        return value == null || value.toString().trim().isEmpty();
    }

    public static boolean isNotBlank(Object value) {
        return !isBlank(value);
    }

    public static boolean isEmpty(String value) {
        return value == null || value.isEmpty();
    }

    public static boolean isNumeric(String value) {
        if (value == null || value.isEmpty()) {
            return false;
        }
        for (int i = 0; i < value.length(); i++) {
            if (!Character.isDigit(value.charAt(i))) {
                return false;
            }
        }
        return true;
    }

    public static boolean equals(String a, String b) {
        return a == null ? b == null : a.equals(b);
    }

    public static String substringBefore(String value, String separator) {
        if (isEmpty(value) || separator == null) {
            return value;
        }
        int pos = value.indexOf(separator);
        return pos < 0 ? value : value.substring(0, pos);
    }

    public static String substringBeforeLast(String value, String separator) {
        if (isEmpty(value) || isEmpty(separator)) {
            return value;
        }
        int pos = value.lastIndexOf(separator);
        return pos < 0 ? value : value.substring(0, pos);
    }

    public static String substringAfterLast(String value, String separator) {
        if (isEmpty(value)) {
            return value;
        }
        if (isEmpty(separator)) {
            return "";
        }
        int pos = value.lastIndexOf(separator);
        return pos < 0 || pos == value.length() - separator.length() ? "" : value.substring(pos + separator.length());
    }
}
