/*
 * Stores chat text and voice clips as files under the app's disk cache and reads text back one
 * page at a time. Each text message is its own file named by its save time in milliseconds.
 * sortByTime and timeOf parse those names so that getMsg can put a conversation in order before it
 * reads one page through readFile. Voice clips are copied from a temporary path into the folder
 * that getVoicePath also points at. I/O errors are printed and swallowed, so callers get no sign
 * of failure.
 */
package com.gartavio.naoban.utils.core;

import android.content.Context;

import com.gartavio.naoban.utils.common.CommonUtils;
import com.yolanda.nohttp.Logger;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.List;

public class FileUtils {

    public static final String IM_MSG_DIR = "msg";
    public static final String IM_VOICE_DIR = "voice";
    public static final String IM_VOICE_FILE = ".amr";
    public static final String IM_MSG_FILE = ".txt";

    public static final int PAGE_SIZE = 20;

    /**
     * Creates the conversation folder on demand and writes msg to a new file there, so messages
     * are never appended to one another.
     */
    public static void saveMsg(Context mContext, String userId, String friendId, String msg) {
        String path = CommonUtils.getDiskCachePath(mContext);
        File dir = new File(path + File.separator + userId + File.separator + IM_MSG_DIR + File.separator + friendId);
        if (!dir.exists()) dir.mkdirs();
        File file = new File(dir + File.separator + System.currentTimeMillis() + IM_MSG_FILE);
        Logger.e(file.getPath());
        saveFile(file, msg);

    }

    /**
     * Replaces any existing content of file with msg. On failure the stack trace is printed and
     * the file may be missing or partly written.
     */
    public static void saveFile(File file, String msg) {
        FileOutputStream fileOutputStream = null;
        try {
            fileOutputStream = new FileOutputStream(file);
            fileOutputStream.write(msg.getBytes());
            fileOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            if (fileOutputStream != null) {
                try {
                    fileOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }
    }

    public static String getVoicePath(Context context, String userId, String toId, String fileName) {
        return CommonUtils.getDiskCachePath(context) + File.separator + userId + File.separator + IM_VOICE_DIR + File.separator + toId + File.separator + fileName;
    }

    /**
     * Copies the recorded clip at tempPath into the voice folder for this pair of users and leaves
     * the temp file in place.
     */
    public static void saveVoiceMsg(Context context, String userId, String toId, String fileName, String tempPath) {
        String path = CommonUtils.getDiskCachePath(context);
        File file = new File(tempPath);
        File targetFile = new File(path + File.separator + userId + File.separator + IM_VOICE_DIR + File.separator + toId + File.separator + fileName);
        if (!targetFile.getParentFile().exists()) {
            targetFile.getParentFile().mkdirs();
        }
        try {
            targetFile.createNewFile();
        } catch (IOException e) {
            e.printStackTrace();
        }
        BufferedInputStream bufferedInputStream = null;
        BufferedOutputStream bufferedOutputStream = null;
        try {
            bufferedInputStream = new BufferedInputStream(new FileInputStream(file));
            bufferedOutputStream = new BufferedOutputStream(new FileOutputStream(targetFile));
            byte[] b = new byte[256];
            int len;
            // read returns -1 at end of file, which ends the loop, and only the len bytes actually
            // read are written from the 256-byte buffer.
            while ((len = bufferedInputStream.read(b)) > 0) {
                bufferedOutputStream.write(b, 0, len);
            }
            bufferedOutputStream.flush();
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // Each stream is closed in its own try block, so a failure while closing the output
            // still lets the input be closed.
            if (bufferedOutputStream != null) {
                try {
                    bufferedOutputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
            if (bufferedInputStream != null) {
                try {
                    bufferedInputStream.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }
        }

    }

    public static String getMsgCachePath(Context context) {
        return CommonUtils.getDiskCachePath(context) + File.separator + IM_MSG_DIR;
    }

    /**
     * Returns one page of message texts, oldest first within the page. page counts from 1, and
     * page 1 is the newest PAGE_SIZE files.
     */
    public static List<String> getMsg(Context context, String userId, String toId, int page) {
        List<String> msgs = new ArrayList<>();
        String path = CommonUtils.getDiskCachePath(context);
        File dir = new File(path + File.separator + userId + File.separator + IM_MSG_DIR + File.separator + toId);
        if (!dir.exists()) dir.mkdirs();
        File[] files = dir.listFiles();
        sortByTime(files);
        // With 45 files, page 1 gives start 25 and reads files 25 to 44, and page 2 reads files 5
        // to 24. Page 3 gives start -15, so only files 0 to 4 are read. Page 4 gives start -35,
        // which fails the check and logs that nothing is left.
        int start_index = files.length - (page * PAGE_SIZE);
        if (start_index + PAGE_SIZE > 0) {
            for (int i = 0; i < PAGE_SIZE; i++) {
                if (i + start_index < 0) continue;
                msgs.add(readFile(files[i + start_index]));
            }
        } else {
            Logger.e("本地没有更多数据了");
        }
        return msgs;
    }

    /**
     * 按文件名里的时间（毫秒）从早到晚排序：listFiles() 不保证任何顺序
     */
    public static void sortByTime(File[] files) {
        Arrays.sort(files, new Comparator<File>() {
            @Override
            public int compare(File a, File b) {
                return Long.compare(timeOf(a), timeOf(b));
            }
        });
    }

    /**
     * For 12345.txt the 4-character suffix is removed and 12345 is returned. Any name that is not
     * digits followed by that suffix throws NumberFormatException.
     */
    private static long timeOf(File file) {
        String name = file.getName();
        return Long.parseLong(name.substring(0, name.length() - IM_MSG_FILE.length()));
    }

    public static String readFile(File file) {
        StringBuilder txt = new StringBuilder();
        try (BufferedReader br = new BufferedReader(new FileReader(file.getAbsolutePath()))) {
            String s;
            // readLine drops line breaks, so a message saved as "a\nb" comes back as "ab".
            while ((s = br.readLine()) != null) {
                txt.append(s);
            }
        } catch (FileNotFoundException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }
        return txt.toString();
    }

}
