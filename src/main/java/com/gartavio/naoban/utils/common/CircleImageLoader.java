/*
 * Loads an image for a view in three steps. The UI thread sets tags and a placeholder, a pool of
 * three daemon threads reads LevelTwoCache or downloads and decodes, and the main-thread handler
 * then applies the result. The cache, download and decode steps work on the plain URL and the
 * circle crop is applied afterwards, so round and rectangular requests share one cached bitmap.
 * Two view tags, the last requested key and the key on screen, let recycled views drop late
 * results and avoid flashing the placeholder when the same image is requested again. cacheLock
 * serializes cache access.
 */
package com.gartavio.naoban.utils.common;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Matrix;
import android.graphics.Paint;
import android.graphics.Shader;
import android.graphics.drawable.BitmapDrawable;
import android.os.Handler;
import android.os.Looper;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.io.LevelTwoCache;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URLConnection;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 图片加载：圆形（头像）或矩形，先查 LevelTwoCache（内存 + 磁盘），没有再从网络下载。
 * 下载和解码在后台线程，结果回到主线程设置。地址为空或加载失败显示占位图。
 * 复用的列表行：view 记着最后一次要加载的地址，晚到的旧图片不会写进去。
 */
public class CircleImageLoader {

    /**
     * 内存缓存的条数（LevelTwoCache 的 LruCache 按条数计）
     */
    private static final int MEMORY_CACHE_COUNT = 64;
    /**
     * 解码后的最大边长，超过的按 2 的倍数缩小
     */
    private static final int MAX_SIZE = 800;

    /**
     * Built once from the application context, so it does not hold an Activity.
     */
    private static CircleImageLoader instance;

    private Context context;
    private LevelTwoCache levelTwoCache;
    /**
     * Guards every LevelTwoCache call; downloads run outside it so the pool threads can fetch in
     * parallel.
     */
    private final Object cacheLock = new Object();
    private ExecutorService executor;
    private Handler handler;

    private CircleImageLoader(Context context) {
        this.context = context;
        levelTwoCache = LevelTwoCache.getInstance(context);
        levelTwoCache.init(MEMORY_CACHE_COUNT);
        // Three workers; being daemon threads, they do not keep the process alive.
        executor = Executors.newFixedThreadPool(3, new ThreadFactory() {
            @Override
            public Thread newThread(Runnable r) {
                Thread thread = new Thread(r, "CircleImageLoader");
                thread.setDaemon(true);
                return thread;
            }
        });
        handler = new Handler(Looper.getMainLooper());
    }

    public static synchronized CircleImageLoader getInstance(Context context) {
        if (instance == null) {
            instance = new CircleImageLoader(context.getApplicationContext());
        }
        return instance;
    }

    /**
     * 圆形图片；view 不是 ImageView 时设为背景
     */
    public void loadCircle(View view, int placeholderRes, String url) {
        load(view, placeholderRes, url, true);
    }

    public void loadRect(ImageView iv, int placeholderRes, String url) {
        load(iv, placeholderRes, url, false);
    }

    // 清理内存缓存
    public void cleanMemCache() {
        synchronized (cacheLock) {
            levelTwoCache.cleanMemCache();
        }
    }

    /**
     * 清理内存和磁盘缓存（所有在本机登录过的用户的图片）
     */
    public void cleanCache() {
        synchronized (cacheLock) {
            levelTwoCache.cleanMemCache();
            levelTwoCache.cleanDiskCache();
            // delete() 关闭了磁盘缓存，重新打开
            levelTwoCache.init(MEMORY_CACHE_COUNT);
        }
    }

    private void load(final View view, final int placeholderRes, final String url, final boolean circle) {
        if (view == null) {
            return;
        }
        if (TextUtils.isEmpty(url)) {
            // Clearing both tags makes any result still in flight for this view be dropped.
            view.setTag(R.id.tag_of_image_url, null);
            view.setTag(R.id.tag_of_image_shown, null);
            setPlaceholder(view, placeholderRes);
            return;
        }
        // The shape is part of the key, so a view that switches between round and rectangular use
        // of one url is treated as showing a new image.
        final String key = (circle ? "circle:" : "rect:") + url;
        view.setTag(R.id.tag_of_image_url, key);
        // When the same key is already shown, as when a list rebinds the same row, the current
        // image stays until the reload arrives.
        if (!key.equals(view.getTag(R.id.tag_of_image_shown))) {
            // 行被复用时先换成占位图，不留上一行的图片
            view.setTag(R.id.tag_of_image_shown, null);
            setPlaceholder(view, placeholderRes);
        }
        executor.execute(new Runnable() {
            @Override
            public void run() {
                Bitmap bitmap = getBitmap(url);
                if (bitmap != null && circle) {
                    bitmap = toCircle(bitmap);
                }
                final Bitmap result = bitmap;
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        // Runs on the main thread, so this tag check and the view update cannot
                        // interleave with another load call.
                        if (!key.equals(view.getTag(R.id.tag_of_image_url))) {
                            // view 已经换了地址
                            return;
                        }
                        if (result == null) {
                            view.setTag(R.id.tag_of_image_shown, null);
                            setPlaceholder(view, placeholderRes);
                        } else {
                            view.setTag(R.id.tag_of_image_shown, key);
                            setBitmap(view, result);
                        }
                    }
                });
            }
        });
    }

    /**
     * 缓存里有就用缓存，否则下载后放进缓存；失败返回 null
     */
    private Bitmap getBitmap(String url) {
        Bitmap bitmap;
        synchronized (cacheLock) {
            // A hit returns at once; a miss downloads the image and stores the uncropped bitmap
            // under the url.
            bitmap = levelTwoCache.getBitmap(url, 0, 0);
        }
        if (bitmap != null) {
            return bitmap;
        }
        bitmap = download(url);
        if (bitmap != null) {
            synchronized (cacheLock) {
                levelTwoCache.putBitmap(url, bitmap);
            }
        }
        return bitmap;
    }

    private Bitmap download(String url) {
        InputStream is = null;
        try {
            URLConnection connection = new java.net.URL(url).openConnection();
            connection.setConnectTimeout(10 * 1000);
            connection.setReadTimeout(20 * 1000);
            // Any HTTP status other than 200 yields null, and the view shows the placeholder.
            if (connection instanceof HttpURLConnection
                    && ((HttpURLConnection) connection).getResponseCode() != HttpURLConnection.HTTP_OK) {
                ((HttpURLConnection) connection).disconnect();
                return null;
            }
            is = connection.getInputStream();
            ByteArrayOutputStream bos = new ByteArrayOutputStream();
            byte[] buffer = new byte[8192];
            int len;
            // The whole body is buffered so it can be decoded twice: once for bounds, once for
            // pixels.
            while ((len = is.read(buffer)) > 0) {
                bos.write(buffer, 0, len);
            }
            return decode(bos.toByteArray());
        } catch (IOException e) {
            e.printStackTrace();
            return null;
        } finally {
            if (is != null) {
                try {
                    is.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    private Bitmap decode(byte[] data) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        BitmapFactory.decodeByteArray(data, 0, data.length, options);
        // The bounds pass decodes no pixels; a non-positive size means the bytes are not an image.
        if (options.outWidth <= 0 || options.outHeight <= 0) {
            // 不是图片
            return null;
        }
        int sampleSize = 1;
        // Doubles the sample size until the longer side fits: 3000x2000 gives 3000, 1500, then
        // 750, so sampleSize is 4. Integer division counts 1601 / 2 = 800 as fitting.
        while (Math.max(options.outWidth, options.outHeight) / sampleSize > MAX_SIZE) {
            sampleSize *= 2;
        }
        options.inJustDecodeBounds = false;
        options.inSampleSize = sampleSize;
        return BitmapFactory.decodeByteArray(data, 0, data.length, options);
    }

    /**
     * 取中间的正方形裁成圆形
     */
    private Bitmap toCircle(Bitmap source) {
        int size = Math.min(source.getWidth(), source.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);
        BitmapShader shader = new BitmapShader(source, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        Matrix matrix = new Matrix();
        // Shifts the source so its centered square lands at the origin: 300x200 gives a size of
        // 200 and an offset of -50, 0.
        matrix.setTranslate(-(source.getWidth() - size) / 2f, -(source.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        paint.setShader(shader);
        float radius = size / 2f;
        canvas.drawCircle(radius, radius, radius, paint);
        return output;
    }

    private void setBitmap(View view, Bitmap bitmap) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageBitmap(bitmap);
        } else {
            // Targets that are not ImageViews get the bitmap as their background.
            view.setBackground(new BitmapDrawable(context.getResources(), bitmap));
        }
    }

    private void setPlaceholder(View view, int placeholderRes) {
        if (view instanceof ImageView) {
            ((ImageView) view).setImageResource(placeholderRes);
        } else {
            view.setBackgroundResource(placeholderRes);
        }
    }
}
