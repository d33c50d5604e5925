/*
 * Checks for a newer app version. checkUpdateInfo asks HttpApi for the latest version for the
 * saved user id. On success it compares the reply's versionCode with the installed version, and
 * only a strictly larger code opens a dialog offering the download url. A failed request does
 * nothing.
 */
package com.common;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.text.TextUtils;

import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import org.json.JSONObject;

/**
 * 检查更新：服务器上的版本号比当前版本新时提示更新
 */
public class UpdateManager {

    private Context mContext;

    public UpdateManager(Context context) {
        mContext = context;
    }

    public void checkUpdateInfo() {
        HttpApi.getInstance().getVersion(SharedPreferencesManager.getInstance().getId(), new HttpApi.HttpJsonHandler() {
            @Override
            public void onSuccess(JSONObject obj) {
                // optInt gives 0 for a missing or non-numeric versionCode, so such a reply never
                // prompts. For example, server 12 against installed 11 shows the dialog, and 11
                // against 11 does not.
                if (obj.optInt("versionCode") > CommonUtils.getAppVersion(mContext)) {
                    showNoticeDialog(obj.optString("versionName"), obj.optString("description"), obj.optString("url"));
                }
            }

            @Override
            public void onFailure() {
            }
        });
    }

    private void showNoticeDialog(String versionName, String description, final String url) {
        AlertDialog.Builder builder = new AlertDialog.Builder(mContext);
        builder.setTitle("发现新版本 " + versionName);
        builder.setMessage(description);
        builder.setPositiveButton("立即更新", new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                // With an empty url the update button only closes the dialog.
                if (!TextUtils.isEmpty(url)) {
                    CommonUtils.startActionView(mContext, url);
                }
            }
        });
        builder.setNegativeButton("以后再说", null);
        builder.show();
    }
}
