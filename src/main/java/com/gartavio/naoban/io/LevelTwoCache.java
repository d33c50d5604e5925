/*
 * Two-level bitmap cache: an in-memory LRU in front of a disk LRU, both keyed by the MD5 hex of
 * the URL. An init overload must run before any get or put, since both caches stay null until
 * then. Puts write to disk and, when the bitmap is small enough, also to memory. Gets try memory
 * first, then decode from disk without copying the result back into memory.
 */
package com.gartavio.naoban.io;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.support.v4.util.LruCache;

import com.gartavio.naoban.utils.common.CommonUtils;
import com.jakewharton.disklrucache.DiskLruCache;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * 二级图片缓存和封装工具类
 */
public class LevelTwoCache {

    public static int DEFAULT_DISK_SIZE = 1024 * 1024 * 20;
    /**
     * Passed to DiskLruCache.open as the number of values per entry. Reads and writes below use
     * only value index 0.
     */
    public static int DEFAULT_VALUE_COUNT = 1;

    /**
     * Counts entries, not bytes, since LruCache's default sizeOf is 1.
     */
    private LruCache<String, Bitmap> memoryCache;
    private DiskLruCache diskImageCache;
    private Context context;
    // 获取到运行程序的最大内存
    int maxMemory = (int) Runtime.getRuntime().maxMemory();
    // 将取1/8作为缓存的大小
    int cacheSize = maxMemory / 8;

    public static LevelTwoCache instance;

    public LevelTwoCache(Context context) {
        this.context = context;
    }


    /**
     * Once the first call has built the instance, later Context arguments are ignored.
     */
    public static LevelTwoCache getInstance(Context context) {
        if (instance == null) {
            instance = new LevelTwoCache(context);
        }
        return instance;
    }

    /**
     * memory is a maximum entry count; disk is a byte limit for the directory.
     */
    public void init(String diskCacheName, int memory, int disk) {
        memoryCache = new LruCache<>(memory);
        diskImageCache = getDiskCache(diskCacheName, disk, DEFAULT_VALUE_COUNT);
    }

    public void init(int memory) {
        init("bitmap", memory, DEFAULT_DISK_SIZE);
    }

    /**
     * Opens a cache versioned by the app version, so an upgrade discards old entries; returns null
     * on IOException.
     */
    public DiskLruCache getDiskCache(String diskCacheName, int size, int valueCount) {
        DiskLruCache mDiskLruCache = null;
        try {
            File cacheDir = CommonUtils.getDiskCacheDir(context, diskCacheName);
            if (!cacheDir.exists()) {
                cacheDir.mkdirs();
            }
            mDiskLruCache = DiskLruCache.open(cacheDir, CommonUtils.getAppVersion(context), valueCount, size);
        } catch (IOException e) {
            e.printStackTrace();
        }
        return mDiskLruCache;
    }

    /**
     * A memory hit narrower than min(reqWidth, reqHeight) yields null without trying disk, e.g. a
     * bitmap 100px wide for a 200x300 request; disk hits ignore the requested size.
     */
    public Bitmap getBitmap(String url, int reqWidth, int reqHeight) {
        String key = createKey(url);
        Bitmap bitmap = null;
        if (memoryCache.get(key) == null) {
            try {
                DiskLruCache.Snapshot snapshot = diskImageCache.get(key);
                if (snapshot == null) {
                    bitmap = null;
                } else {
                    InputStream is = snapshot.getInputStream(0);
                    bitmap = BitmapFactory.decodeStream(is);
                    snapshot.close();
                }
            } catch (IOException e) {
                e.printStackTrace();
            }
        } else {
            bitmap = memoryCache.get(key);
            if (Math.min(reqWidth, reqHeight) > bitmap.getWidth()) {
                bitmap = null;
            }
        }
        return bitmap;
    }

    public void putBitmap(String url, Bitmap bitmap) {

        String key = createKey(url);

        // Example: maxMemory 256 MB gives cacheSize 32 MB and a 6.4 MB limit, so a 1080x1920
        // ARGB_8888 bitmap (8,294,400 bytes) goes only to disk.
        if (bitmap.getByteCount() < (cacheSize / 5)) { // 图片太大就不放入内存缓存
            memoryCache.put(key, bitmap);
        }
/* 缓存到磁盘 */
        DiskLruCache.Editor editor = null;
        try {
            editor = diskImageCache.edit(key);
            // The stream closes before commit, so the committed file is complete.
            try (OutputStream os = editor.newOutputStream(0)) {
                bitmap.compress(Bitmap.CompressFormat.PNG, 100, os);
            }
            editor.commit();
        } catch (IOException e) {
            e.printStackTrace();
            if (editor != null) {
                editor.abortUnlessCommitted();
            }
        }


    }

    private String createKey(String key) {
        return getBitmapMDKey(key);
    }


    public String getBitmapMDKey(String uri) {
        String cacheKey;
        try {
            final MessageDigest mDigest = MessageDigest.getInstance("MD5");
            mDigest.update(uri.getBytes());
            cacheKey = bytesToHexString(mDigest.digest());
        } catch (NoSuchAlgorithmException e) {
            // Fallback key is the decimal String hashCode, possibly negative.
            cacheKey = String.valueOf(uri.hashCode());
        }
        return cacheKey;
    }

    private String bytesToHexString(byte[] bytes) {
        StringBuilder sb = new StringBuilder();
        for (int i = 0; i < bytes.length; i++) {
            // Masking turns byte -1 into 255 (ff); one-digit results get a leading zero, so 10
            // becomes 0a.
            String hex = Integer.toHexString(0xFF & bytes[i]);
            if (hex.length() == 1) {
                sb.append('0');
            }
            sb.append(hex);
        }
        return sb.toString();
    }

    // 清理内存缓存
    public void cleanMemCache() {
        memoryCache.evictAll();
    }

    public void cleanDiskCache() {
        try {
            // Closes the cache and deletes its files; init is needed again before further use.
            diskImageCache.delete();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

}
