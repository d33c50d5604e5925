/*
 * Converts between Date and text in a given pattern with the China locale, building a new
 * SimpleDateFormat on every call, and counts whole days between two timestamps. Parsing never
 * throws to the caller; it falls back to the epoch, so day counts and expiry checks treat missing
 * text as 1970-01-01 UTC.
 */
package com.gartavio.naoban.utils.common;

import android.text.TextUtils;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * 日期工具类，app 里用的格式是 "yyyy-MM-dd HH:mm:ss"
 */
public class DateUtils {

    /**
     * Milliseconds per day, 86,400,000, used as the floor-division divisor in getDayFromTwoDate.
     */
    private static final long ONE_DAY = 24L * 60 * 60 * 1000;

    /**
     * 当前时间（精确到毫秒），用于日志
     */
    public static String getNowTime() {
        return getNowDateStr("yyyy-MM-dd HH:mm:ss.SSS");
    }

    /**
     * 把文本按 pattern 转成 Date。空的或读不出的文本得到 1970-01-01 00:00:00 (UTC)，
     * 所以一个没有存下来的到期时间算作早已过期。
     */
    public static Date stringToDate(String text, String pattern) {
        if (!TextUtils.isEmpty(text)) {
            try {
                // A fresh formatter per call means no formatter instance is shared between
                // threads; trim drops surrounding spaces that would otherwise make the parse fail.
                return new SimpleDateFormat(pattern, Locale.CHINA).parse(text.trim());
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        return new Date(0);
    }

    public static Date strToDateWithFormatString(String text, String pattern) {
        return stringToDate(text, pattern);
    }

    public static String dateToStr(Date date, String pattern) {
        return new SimpleDateFormat(pattern, Locale.CHINA).format(date);
    }

    /**
     * 当前时间按 pattern 格式化
     */
    public static String getFormatDate(String pattern) {
        return dateToStr(new Date(), pattern);
    }

    public static String getNowDateStr(String pattern) {
        return getFormatDate(pattern);
    }

    /**
     * 两个 "yyyy-MM-dd HH:mm:ss" 时间相差的整天数：second - first，向下取整。
     * 例如还剩 1.5 天得 1，已过 0.5 天得 -1（负数表示 second 在 first 之前）。
     */
    public static long getDayFromTwoDate(String first, String second) {
        long firstTime = stringToDate(first, "yyyy-MM-dd HH:mm:ss").getTime();
        long secondTime = stringToDate(second, "yyyy-MM-dd HH:mm:ss").getTime();
        // Because an unparseable argument becomes the epoch, a bad first timestamp gives a large
        // positive count and a bad second one a large negative count.
        return Math.floorDiv(secondTime - firstTime, ONE_DAY);
    }
}
