/*
 * Contract for fetching and storing bitmaps keyed by a URL string.
 */
package com.gartavio.naoban.io;

import android.graphics.Bitmap;

/**
 * 图片缓存接口
 */

public interface ImageCache {

    Bitmap getBitmap(String url);

    void putBitmap(String url, Bitmap bitmap);
}
