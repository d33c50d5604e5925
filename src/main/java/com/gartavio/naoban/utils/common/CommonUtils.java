/*
 * Static helpers over Context: service lookup, the cache directory, the package version, and
 * intents for viewing, picking files, camera capture and cropping. The Uri-to-path methods work in
 * layers: document Uris are decoded by authority, content Uris are looked up in the _data column,
 * and anything unresolved is copied into the cache. Camera and crop helpers choose the output file
 * in the cache first and return its path at once, so the caller reads it in onActivityResult under
 * the same request code.
 */
package com.gartavio.naoban.utils.common;

import android.app.Activity;
import android.app.ActivityManager;
import android.content.ContentUris;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;
import android.provider.OpenableColumns;
import android.text.TextUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.List;

/**
 * 通用工具类
 */
public class CommonUtils {

    /**
     * pickFile 的请求码，调用者在 onActivityResult 里按 1001 取 data.getData()
     */
    public static final int PICK_FILE_REQUEST = 1001;

    /**
     * 服务是否正在运行
     */
    public static boolean isServiceRunning(Context context, String serviceClassName) {
        ActivityManager activityManager = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
        // Matches by full class name against every running service reported.
        List<ActivityManager.RunningServiceInfo> services = activityManager.getRunningServices(Integer.MAX_VALUE);
        if (services == null) {
            return false;
        }
        for (ActivityManager.RunningServiceInfo info : services) {
            if (info.service != null && serviceClassName.equals(info.service.getClassName())) {
                return true;
            }
        }
        return false;
    }

    /**
     * 缓存目录：有外部存储用外部缓存目录，否则用内部缓存目录
     */
    public static String getDiskCachePath(Context context) {
        File dir = null;
        // The external cache is used only when storage is mounted; getExternalCacheDir can still
        // return null, so the internal cache is the fallback.
        if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
            dir = context.getExternalCacheDir();
        }
        if (dir == null) {
            dir = context.getCacheDir();
        }
        return dir.getPath();
    }

    public static File getDiskCacheDir(Context context, String uniqueName) {
        return new File(getDiskCachePath(context) + File.separator + uniqueName);
    }

    /**
     * 版本号 versionCode
     */
    public static int getAppVersion(Context context) {
        try {
            return getPackageInfo(context).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An unknown package falls back to version 1.
        return 1;
    }

    /**
     * 版本名 versionName，显示在“当前版本”后面
     */
    public static String getAppName(Context context) {
        try {
            return getPackageInfo(context).versionName;
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        // An unknown package gives an empty version name.
        return "";
    }

    private static PackageInfo getPackageInfo(Context context) throws PackageManager.NameNotFoundException {
        return context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
    }

    /**
     * 用系统打开链接或文件（浏览器等）
     */
    public static void startActionView(Context context, String url) {
        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
        // Starting an activity from a non-Activity context, such as a service or the application,
        // requires a new task.
        if (!(context instanceof Activity)) {
            intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        }
        context.startActivity(intent);
    }

    /**
     * 选择文件，结果在 onActivityResult 的 1001 里
     */
    public static void pickFile(Activity activity) {
        Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
        // Allows any MIME type, limited to sources that can be opened as a stream.
        intent.setType("*/*");
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        activity.startActivityForResult(intent, PICK_FILE_REQUEST);
    }

    /**
     * Uri 转文件路径（API 19 及以上，含 DocumentsContract 的 Uri）
     */
    public static String getPathFromUriNew(Context context, Uri uri) {
        if (DocumentsContract.isDocumentUri(context, uri)) {
            String docId = DocumentsContract.getDocumentId(uri);
            // Document ids have the form type:rest, for example primary:Download/a.pdf or
            // image:42.
            String[] split = docId.split(":");
            if ("com.android.externalstorage.documents".equals(uri.getAuthority())) {
                if (split.length > 1 && "primary".equalsIgnoreCase(split[0])) {
                    // primary:Download/a.pdf becomes the external storage directory plus
                    // /Download/a.pdf; other volumes fall through to the copy.
                    return Environment.getExternalStorageDirectory() + File.separator + split[1];
                }
            } else if ("com.android.providers.media.documents".equals(uri.getAuthority())) {
                Uri contentUri = null;
                if ("image".equals(split[0])) {
                    contentUri = MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                } else if ("video".equals(split[0])) {
                    contentUri = MediaStore.Video.Media.EXTERNAL_CONTENT_URI;
                } else if ("audio".equals(split[0])) {
                    contentUri = MediaStore.Audio.Media.EXTERNAL_CONTENT_URI;
                }
                if (contentUri != null && split.length > 1) {
                    // image:42 queries row 42 of the images table for its file path.
                    String path = getDataColumn(context, ContentUris.withAppendedId(contentUri, Long.parseLong(split[1])));
                    if (path != null) {
                        return path;
                    }
                }
            }
            // Any document not resolved above, including those from other providers, is copied
            // into the cache.
            return copyToCache(context, uri);
        }
        return getPathFromUri(context, uri);
    }

    /**
     * Uri 转文件路径：file:// 直接取路径，content:// 查 _data 列；
     * 查不到路径的内容复制到缓存目录，返回副本的路径
     */
    public static String getPathFromUri(Context context, Uri uri) {
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            String path = getDataColumn(context, uri);
            // A path that appears in _data but cannot be read is treated like no path.
            if (path != null && new File(path).canRead()) {
                return path;
            }
            return copyToCache(context, uri);
        }
        // Other schemes return the Uri path as it is.
        return uri.getPath();
    }

    /**
     * Returns the _data column of the first row, or null when there is no cursor, no row or no
     * such column, or when the provider throws.
     */
    private static String getDataColumn(Context context, Uri uri) {
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{MediaStore.MediaColumns.DATA}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                int index = cursor.getColumnIndex(MediaStore.MediaColumns.DATA);
                if (index >= 0) {
                    return cursor.getString(index);
                }
            }
        } catch (RuntimeException e) {
            // 提供者没有 _data 列
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        return null;
    }

    /**
     * 把 content:// 的内容复制到缓存目录 pick/ 下，文件名用显示名；失败返回 ""（长度为 0 的文件）
     */
    private static String copyToCache(Context context, Uri uri) {
        String name = null;
        Cursor cursor = null;
        try {
            cursor = context.getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null);
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
        if (TextUtils.isEmpty(name)) {
            // Without a display name, the copy is named by the current time in milliseconds.
            name = String.valueOf(System.currentTimeMillis());
        }
        File dir = getDiskCacheDir(context, "pick");
        if (!dir.exists()) {
            dir.mkdirs();
        }
        // getName strips directory parts from the display name, so a/b.jpg is saved as pick/b.jpg;
        // a second pick with the same name overwrites the first copy.
        File file = new File(dir, new File(name).getName());
        InputStream is = null;
        OutputStream os = null;
        try {
            is = context.getContentResolver().openInputStream(uri);
            // A null stream also gives the empty result.
            if (is == null) {
                return "";
            }
            os = new FileOutputStream(file);
            byte[] buffer = new byte[8192];
            int len;
            while ((len = is.read(buffer)) > 0) {
                os.write(buffer, 0, len);
            }
            return file.getPath();
        } catch (IOException e) {
            e.printStackTrace();
            return "";
        } finally {
            try {
                if (is != null) is.close();
                if (os != null) os.close();
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
    }

    /**
     * 按名字取资源 id，例如 getResId("北京", R.array.class)；没有这个名字返回 0
     */
    public static int getResId(String name, Class<?> rClass) {
        try {
            // Reads a public static int field of the given R class by reflection; a missing name
            // or a wrong type ends in the catch.
            return rClass.getField(name).getInt(null);
        } catch (Exception e) {
            e.printStackTrace();
            return 0;
        }
    }

    /**
     * 拍照，照片写到缓存目录下的 fileName，返回这个路径
     */
    public static String doCamra(Activity activity, String fileName, int requestCode) {
        File file = newPhotoFile(activity, fileName);
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // The camera writes the full image to this file Uri instead of returning a thumbnail.
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(file));
        activity.startActivityForResult(intent, requestCode);
        // Returned before the photo exists; the file has content only after a successful result.
        return file.getPath();
    }

    /**
     * 从相册选图并裁剪，裁剪结果写到缓存目录下的 fileName，返回这个路径
     */
    public static String openSysPick(Activity activity, String fileName, int requestCode) {
        File file = newPhotoFile(activity, fileName);
        Intent intent = new Intent(Intent.ACTION_PICK, null);
        intent.setDataAndType(MediaStore.Images.Media.EXTERNAL_CONTENT_URI, "image/*");
        // The crop options make the picker write a cropped square to file.
        putCropExtras(intent, file);
        activity.startActivityForResult(intent, requestCode);
        return file.getPath();
    }

    /**
     * 系统裁剪，裁剪结果写回 path
     */
    public static void cropImageUri(Activity activity, String path, int requestCode) {
        Intent intent = new Intent("com.android.camera.action.CROP");
        intent.setDataAndType(Uri.fromFile(new File(path)), "image/*");
        intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
        // Input and output are the same file, so the crop replaces the original.
        putCropExtras(intent, new File(path));
        activity.startActivityForResult(intent, requestCode);
    }

    /**
     * 正方形裁剪，输出 300x300 的 JPEG 到 output
     */
    private static void putCropExtras(Intent intent, File output) {
        intent.putExtra("crop", "true");
        // A 1:1 aspect forces a square crop, which is then scaled to 300 x 300.
        intent.putExtra("aspectX", 1);
        intent.putExtra("aspectY", 1);
        intent.putExtra("outputX", 300);
        intent.putExtra("outputY", 300);
        intent.putExtra("scale", true);
        // The result goes to EXTRA_OUTPUT rather than into the returned Intent as a bitmap.
        intent.putExtra("return-data", false);
        intent.putExtra("outputFormat", Bitmap.CompressFormat.JPEG.toString());
        intent.putExtra(MediaStore.EXTRA_OUTPUT, Uri.fromFile(output));
    }

    /**
     * 新照片文件；先删掉上一次的，取消拍照或选图时不会把旧照片当成新的
     */
    private static File newPhotoFile(Context context, String fileName) {
        File dir = new File(getDiskCachePath(context));
        if (!dir.exists()) {
            dir.mkdirs();
        }
        File file = new File(dir, fileName);
        if (file.exists()) {
            file.delete();
        }
        return file;
    }
}
