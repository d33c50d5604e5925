/*
 * Builds a URL path from a stored hash/name pair, percent-encoding only the name part.
 */
package com.gartavio.naoban.utils.common;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 字符串工具类
 */
public class StringUtils {

    /**
     * 把存下来的 "文件hash/文件名" 变成可以接在 URL.URL_FILE_PATH 后面的路径：
     * 文件名（可能有中文、空格）按 UTF-8 编码，hash 不变。
     */
    public static String rebuildUrl(String hashSlashName) {
        if (hashSlashName == null) {
            return "";
        }
        int index = hashSlashName.indexOf('/');
        // Only the first slash splits, so later slashes end up in the name and are encoded as %2F;
        // with no slash, index is -1, hash is empty and the whole input is encoded; e.g. "ab/x
        // y.png" gives "ab/x%20y.png".
        String hash = index < 0 ? "" : hashSlashName.substring(0, index + 1);
        String name = hashSlashName.substring(index + 1);
        try {
            // URLEncoder 把空格写成 "+"，路径里要 "%20"
            return hash + URLEncoder.encode(name, "UTF-8").replace("+", "%20");
        } catch (UnsupportedEncodingException e) {
            return hashSlashName;
        }
    }
}
