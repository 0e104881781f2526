package kd.bos.org.utils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Collection;
import java.util.Date;

/**
 * 通用工具：集合判空、日期处理
 */
public class Utils {

    /**
     * 集合是否为空，null视为空
     *
     * @param list 集合
     * @return true：为空
     */
    public static boolean isListEmpty(Collection<?> list) {
        // null counts as empty, so callers need no separate null check.
        return list == null || list.isEmpty();
    }

    /**
     * 集合是否不为空，null视为空
     *
     * @param list 集合
     * @return true：不为空
     */
    public static boolean isListNotEmpty(Collection<?> list) {
        return !isListEmpty(list);
    }

    /**
     * null转为空字符串
     *
     * @param obj 对象
     * @return obj为null时返回""，否则返回obj
     */
    public static Object nullToEmpty(Object obj) {
        // The result is an Object; callers call toString on it to get text.
        return obj == null ? "" : obj;
    }

    /**
     * 获取今天加上指定天数的日期，时间为00:00:00
     *
     * @param days 天数，负数表示之前的日期
     * @return 日期
     */
    public static Date getDate(int days) {
        Calendar calendar = Calendar.getInstance();
        // Days are added before the time is zeroed, and Calendar carries across months. Example:
        // getDate(-1) on March 1 gives the last day of February at 00:00, in the default time
        // zone.
        calendar.add(Calendar.DAY_OF_MONTH, days);
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
        return calendar.getTime();
    }

    /**
     * 获取有效期的结束日期：2999-12-31
     *
     * @return 日期
     */
    public static Date getEndDate() {
        Calendar calendar = Calendar.getInstance();
        // clear resets every field, including time and milliseconds; without it, the current time
        // of day would remain.
        calendar.clear();
        calendar.set(2999, Calendar.DECEMBER, 31);
        return calendar.getTime();
    }

    /**
     * 按格式解析日期
     *
     * @param str 日期文本
     * @param pattern 格式，如yyyy-MM-dd
     * @return 日期，为空或解析失败时返回null
     */
    public static Date strToDate(String str, String pattern) {
        if (str == null || str.trim().isEmpty()) {
            return null;
        }
        try {
            // A new SimpleDateFormat is created per call because the class is not thread-safe.
            // parse reads from the start and can ignore trailing text.
            return new SimpleDateFormat(pattern).parse(str.trim());
        } catch (ParseException e) {
            return null;
        }
    }

    /**
     * 按格式输出日期
     *
     * @param date 日期
     * @param pattern 格式，如yyyy-MM-dd
     * @return 日期文本，日期为null时返回""
     */
    public static String formatDate(Date date, String pattern) {
        if (date == null) {
            return "";
        }
        // A new formatter is created per call for the same thread-safety reason.
        return new SimpleDateFormat(pattern).format(date);
    }
}
