/*
 * A started service with nothing to do: each start command stops the service by its own startId
 * and asks not to be restarted, and binding returns null.
 */
package com.gartavio.naoban;

import android.app.Service;
import android.content.Intent;
import android.os.IBinder;

/**
 * 日志上传服务（BaseActivity.startLogUploadService 启动；目前没有调用者，也没有要上传的内容）
 */
public class AppLogServer extends Service {

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // 重复启动只会再次收到启动命令，这里没有要做的事，做完就停
        stopSelf(startId);
        return START_NOT_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        return null;
    }
}
