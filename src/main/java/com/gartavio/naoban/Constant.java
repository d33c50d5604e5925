package com.gartavio.naoban;

/**
 * 常量
 */
public class Constant {

    /**
     * 图片文件的扩展名（区分大小写，两种都列出）
     */
    public static final String[] PICTURES = {"jpg", "JPG", "jpeg", "JPEG", "png", "PNG", "gif", "GIF", "bmp", "BMP", "webp", "WEBP"};
}
