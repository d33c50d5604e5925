/*
 * Checks text against a precompiled mainland China mobile-number regex; null or empty input is
 * rejected before any matching.
 */
package com.gartavio.naoban.utils.common;

import android.text.TextUtils;

import java.util.regex.Pattern;

/**
 * 格式校验
 */
public class PartternUtil {

    /**
     * 中国大陆手机号：11 位，1 开头，第二位 3-9
     */
    private static final Pattern MOBILE = Pattern.compile("^1[3-9]\\d{9}$");

    public static boolean isMobilePone(String phone) {
        return !TextUtils.isEmpty(phone) && MOBILE.matcher(phone).matches();
    }
}
