/*
 * Shows the signed-in user's profile from the userInfoBean extra and lets the user change the
 * name, province, city, intro and photo. Text fields go to EditActivity with an EditCode request
 * code. The "info" it returns is shown and recorded in resultIntent under the server key, and
 * finish() hands that intent back to the caller. The photo goes through a choice dialog, the
 * camera (then a crop) or the album, a FileUploader upload, and then updateUserInfo, which posts
 * the returned URL as the portrait. userPhotoPath is shared by every photo step and, like
 * resultIntent, is kept across recreation.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.EditActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.UserInfoBean;
import com.gartavio.naoban.listener.BaseCallBack;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.FileUploader;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.dialog.ChoicePhotoDialog;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Response;

import java.io.File;

/**
 * 个人信息
 */

public class UserInfoActivity extends BaseActivity implements BaseCallBack, FileUploader.FileUploaderListener {
    //更新信息只需使用startForActivityResult返回
    public static final int DO_CAMERA_REQUEST = 100;
    /**
     * The photo request codes 100–102 stay clear of the EditCode values 0–5, so onActivityResult
     * can dispatch both kinds in one switch.
     */
    public static final int OPEN_SYS_ALBUMS_REQUEST = 101;
    public static final int SYS_CROP_REQUEST = 102;

    /**
     * Collects each changed field under its server key (realname, province, city, intro,
     * portrait). It is created on the first change and set as the result in finish(); a second
     * change to the same key overwrites the first.
     */
    private Intent resultIntent;

    private TextView tv_in_userInfoActivity_of_title;
    private Button btn_in_userInfoActivity_of_back;

    private UserInfoBean userInfoBean;
    /**
     * Holds the local file path returned by the camera or picker until the upload succeeds, then
     * the uploaded file URL. updateUserInfo and onSucceed read it at that later stage.
     */
    private String userPhotoPath;
    private ImageView iv_in_userInfoActivity_of_userPhoto;
    private TextView tv_in_userInfoActivity_of_userName;
    private TextView tv_in_userInfoActivity_of_city;
    private TextView tv_in_userInfoActivity_of_province;
    private TextView tv_in_userInfoActivity_of_phone;
    private TextView tv_in_userInfoActivity_of_company;
    private TextView tv_in_userInfoActivity_of_department;
    private TextView tv_in_userInfoActivity_of_position;
    private TextView tv_in_userInfoActivity_of_description;

    /**
     * Request codes for EditActivity; onActivityResult maps each one to the result key and
     * TextView it updates.
     */
    public class EditCode {
        /**
         * 修改用户名标识 0
         * 修改省份标识 1
         * 修改城市标识 2
         *
         * 修改个性签名标识 5
         */
        public final static int UPDATE_USER_NAME = 0;
        public final static int UPDATE_USER_PROVINCE = 1;
        public final static int UPDATE_USER_CITY = 2;
        public final static int UPDATE_USER_DESCRIPTION = 5;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_user_info);

        tv_in_userInfoActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        btn_in_userInfoActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);

        iv_in_userInfoActivity_of_userPhoto = (ImageView) findViewById(R.id.iv_in_userInfoActivity_of_userPhoto);
        tv_in_userInfoActivity_of_userName = (TextView) findViewById(R.id.tv_in_userInfoActivity_of_userName);
        tv_in_userInfoActivity_of_city = (TextView) findViewById(R.id.tv_in_userInfoActivity_of_city);
        tv_in_userInfoActivity_of_province = (TextView) findViewById(R.id.tv_in_userInfoActivity_of_province);

        tv_in_userInfoActivity_of_phone = (TextView) findViewById(R.id.tv_in_userInfoActivity_of_phone);
        tv_in_userInfoActivity_of_company = (TextView) findViewById(R.id.tv_in_userInfoActivity_of_company);
        tv_in_userInfoActivity_of_department = (TextView) findViewById(R.id.tv_in_userInfoActivity_of_department);
        tv_in_userInfoActivity_of_position = (TextView) findViewById(R.id.tv_in_userInfoActivity_of_position);
        tv_in_userInfoActivity_of_description = (TextView) findViewById(R.id.tv_in_userInfoActivity_of_description);

        tv_in_userInfoActivity_of_title.setText("个人信息");
        // Every row routes to onClick below, which switches on the view id.
        btn_in_userInfoActivity_of_back.setOnClickListener(this);
        findViewById(R.id.ll_in_userInfoActivity_of_userInfo).setOnClickListener(this);
        findViewById(R.id.ll_in_userInfoActivity_of_name).setOnClickListener(this);
        findViewById(R.id.ll_in_userInfoActivity_of_province).setOnClickListener(this);
        findViewById(R.id.ll_in_userInfoActivity_of_city).setOnClickListener(this);
        findViewById(R.id.ll_in_userInfoActivity_of_userDescription).setOnClickListener(this);
        // 被系统回收重建后，取回拍照/相册的图片路径和已改动的信息
        if (savedInstanceState != null) {
            userPhotoPath = savedInstanceState.getString("userPhotoPath");
            resultIntent = savedInstanceState.getParcelable("resultIntent");
        }

        // Without this extra, the fields keep their layout text and userInfoBean stays null.
        if (getIntent().hasExtra("userInfoBean")){
            userInfoBean = getIntent().getParcelableExtra("userInfoBean");
            //载入信息
            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(
                    iv_in_userInfoActivity_of_userPhoto,
                    R.mipmap.icon_of_default_user_photo,
                    userInfoBean.getPortrait()
            );

            tv_in_userInfoActivity_of_userName.setText(userInfoBean.getRealname());
            // The phone row is filled from the bean's username.
            tv_in_userInfoActivity_of_phone.setText(userInfoBean.getUsername());
            tv_in_userInfoActivity_of_company.setText(userInfoBean.getCompany());
            tv_in_userInfoActivity_of_department.setText(userInfoBean.getDepartment());
            tv_in_userInfoActivity_of_position.setText(userInfoBean.getAppointment());
            tv_in_userInfoActivity_of_description.setText(userInfoBean.getIntro());

            tv_in_userInfoActivity_of_city.setText(userInfoBean.getCity());
            tv_in_userInfoActivity_of_province.setText(userInfoBean.getProvince());
        }

    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putString("userPhotoPath", userPhotoPath);
        outState.putParcelable("resultIntent", resultIntent);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.ll_in_userInfoActivity_of_userInfo:
                // The activity is also passed as the callback, so the user's choice comes back
                // through callBack as index 0 or 1.
                ChoicePhotoDialog.Builder builder = new ChoicePhotoDialog.Builder(UserInfoActivity.this, UserInfoActivity.this);
                builder.create().show();
                break;
            case R.id.ll_in_userInfoActivity_of_name:
                toEditActivity(getResources().getString(R.string.update_user_name), EditCode.UPDATE_USER_NAME);
                break;
            case R.id.ll_in_userInfoActivity_of_province:
                toEditActivity(getResources().getString(R.string.update_user_province), EditCode.UPDATE_USER_PROVINCE);
                break;
            case R.id.ll_in_userInfoActivity_of_city:
                toEditActivity(getResources().getString(R.string.update_user_city), EditCode.UPDATE_USER_CITY);
                break;
            case R.id.ll_in_userInfoActivity_of_userDescription:
                toEditActivity(getResources().getString(R.string.update_user_description), EditCode.UPDATE_USER_DESCRIPTION);
                break;
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        String resultKey;
        // Cancelled results are ignored, so a backed-out edit or photo leaves both the screen and
        // resultIntent unchanged.
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case EditCode.UPDATE_USER_NAME:
                    resultKey = "realname";
                    updateTextView(tv_in_userInfoActivity_of_userName, data, resultKey);
                    break;
                case EditCode.UPDATE_USER_PROVINCE:
                    resultKey = "province";
                    updateTextView(tv_in_userInfoActivity_of_province, data, resultKey);
                    break;
                case EditCode.UPDATE_USER_CITY:
                    resultKey = "city";
                    updateTextView(tv_in_userInfoActivity_of_city, data, resultKey);
                    break;
                case EditCode.UPDATE_USER_DESCRIPTION:
                    resultKey = "intro";
                    updateTextView(tv_in_userInfoActivity_of_description, data, resultKey);
                    break;
                case DO_CAMERA_REQUEST:
                    // A camera shot is cropped first; the crop result comes back as
                    // SYS_CROP_REQUEST, which then uploads the same path.
                    CommonUtils.cropImageUri(this, userPhotoPath, SYS_CROP_REQUEST);
                    break;
                // An album pick is uploaded straight from the path openSysPick returned, without
                // the crop step.
                case OPEN_SYS_ALBUMS_REQUEST:
                    updateUserPhoto(userPhotoPath);
                    break;
                case SYS_CROP_REQUEST:
                    updateUserPhoto(userPhotoPath);
                    break;
            }
        }
    }

    /**
     * File.length() is 0 for an empty or missing file, so nothing is uploaded then. Otherwise the
     * wait dialog stays up until uploadOver or onFailure dismisses it.
     */
    public void updateUserPhoto(String path){
        File userPhoto = new File(path);
        if (userPhoto.length() != 0) {
            showWaitDialog();
            FileUploader.uploadFile(userPhoto, this);
        } else {
            Toast.show("你选择的文件为空！请重新选择！");
        }
    }

    /**
     * Expects a non-null data intent carrying the "info" extra set by EditActivity. Without that
     * extra, neither the view nor resultIntent changes.
     */
    void updateTextView(TextView textView, Intent data, String resultKey) {
        if (data.hasExtra("info")) {
            String info = data.getStringExtra("info");
            textView.setText(info);
            resultOfBack(resultKey, info);
        }
    }

    /**
     * Stores the portrait first, with null saved as "". The UI work is posted with runOnUiThread
     * so it can be called from the upload callback. The server update runs inside that runnable,
     * while resultOfBack runs at once on the calling thread.
     */
    private void updateImageView(final View view,final String resultKey, final String url) {
        SharedPreferencesManager.getInstance().setPortrait(url == null ? "" : url);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                CircleImageLoader.getInstance(getApplicationContext()).loadCircle(
                        view,
                        R.mipmap.icon_of_default_user_photo,
                        url
                );
                updateUserInfo();
            }
        });
        resultOfBack(resultKey, url);
    }

    private void resultOfBack(String resultKey, String info) {
        // An empty key records nothing.
        if (!TextUtils.isEmpty(resultKey)) {
            if (resultIntent == null) {
                resultIntent = new Intent();
            }
            resultIntent.putExtra(resultKey, info);
        }
    }

    @Override
    public void finish() {
        // If nothing changed, no result is set and the caller gets the default cancelled result.
        if (resultIntent != null) {
            setResult(RESULT_OK, resultIntent);
        }
        super.finish();
    }

    /**
     * The title is the only extra; the requestCode selects which field onActivityResult updates.
     */
    private void toEditActivity(String editActivityTitle, int requestCode) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("editActivityTitle", editActivityTitle);
        startActivityForResult(intent, requestCode);
    }

    private void toSeletctActivity(String editActivityTitle, int requestCode){
        Intent intent = new Intent(this, SelectActivity.class);
        intent.putExtra("editActivityTitle", editActivityTitle);
        // Province and city are passed only when their trimmed text is non-empty.
        if (!TextUtils.isEmpty(tv_in_userInfoActivity_of_province.getText().toString().trim())){
            intent.putExtra("province", tv_in_userInfoActivity_of_province.getText().toString().trim());
        }
        if (!TextUtils.isEmpty(tv_in_userInfoActivity_of_city.getText().toString().trim())){
            intent.putExtra("city", tv_in_userInfoActivity_of_city.getText().toString().trim());
        }
        startActivityForResult(intent, requestCode);
    }

    @Override
    public void callBack(Object... objects) {
        // objects[0] must be an Integer: 0 starts the camera, 1 opens the system picker, and any
        // other value does nothing. Both calls return the path later read in onActivityResult.
        switch ((Integer)objects[0]){
            case 0:
                userPhotoPath = CommonUtils.doCamra(this, "userPhotoPath.jpg", DO_CAMERA_REQUEST);
                break;
            case 1:
                userPhotoPath = CommonUtils.openSysPick(this, "userPhotoPath.jpg", OPEN_SYS_ALBUMS_REQUEST);
                break;
        }
    }

    /**
     * Progress is not shown; the wait dialog is the only sign of an upload in progress.
     */
    @Override
    public void uploadProgress(int progress) {

    }

    @Override
    public void uploadOver(String file_url, String file_name, String file_hash) {
        // Closes the wait dialog opened in updateUserPhoto.
        if (mWaitDialog != null && mWaitDialog.isShowing()){
            mWaitDialog.dismiss();
        }
        // On failure, userPhotoPath still holds the local file path.
        if(TextUtils.isEmpty(file_url)) {
            Logger.e("upload file failed! file_url is null!");
            Toast.show("上传失败！");
        }else {
            //上传成功
            userPhotoPath = file_url;
            Logger.e(file_url);
            updateImageView(iv_in_userInfoActivity_of_userPhoto,"portrait",userPhotoPath);
        }
    }

    @Override
    public void onFailure(int code) {
        // Closes the wait dialog; the toast is posted to the UI thread.
        if (mWaitDialog != null && mWaitDialog.isShowing()){
            mWaitDialog.dismiss();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.show("上传失败！");
            }
        });
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only the portrait update (what 0) with server code 0 shows the server's message and
        // saves the portrait again.
        if (what == UPDATE_USER_PHOTO && response.get().getCode() == 0){
            Toast.show(response.get().getInfo());
            SharedPreferencesManager.getInstance().setPortrait(userPhotoPath);
        }
    }

    //password:用户密码   user：用户id    key：要修改的键值    value：修改至的对应值
    private static final int UPDATE_USER_PHOTO = 0;
    /**
     * Posts key "portrait" with the current userPhotoPath under the UPDATE_USER_PHOTO what, so the
     * reply reaches onSucceed.
     */
    private void updateUserInfo(){
        BaseJsonRequest request = new BaseJsonRequest(URL.URL_GET_UPDATE_USER_INFO);
        request.add("user",
                SharedPreferencesManager.getInstance().getId());
        request.add("password",
                SharedPreferencesManager.getInstance().getSecrete());
        request.add("key", "portrait");
        request.add("value", userPhotoPath);
        CallServer.getRequestInstance().add(this,
                UPDATE_USER_PHOTO,
                request,
                this,
                false,
                true);
    }
}
