/*
 * Shows a task's attachments and, when the "identity" extra is non-zero, lets the user delete
 * selected attachments or upload a new one. The attachments live in two forms: the list in
 * attachment and the committed comma-joined string in attachemntPath. Every edit first builds a
 * candidate string in value and sends it through updateTask. Only when onSucceed sees code 0 for
 * UPDATE_TASK_INFO does value become attachemntPath, with the list and adapter rebuilt from it.
 * The back button returns attachment as the result, so it carries only server-confirmed changes.
 */
package com.gartavio.naoban.activity.workspace.task;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.AttachmentListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.common.StringUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.FileUploader;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 任务、票据附件列表
 */
public class AttachmentListActivity extends BaseActivity implements FileUploader.FileUploaderListener{
    // 更新票据信息
    private static final int UPDATE_TASK_INFO = 11;
    // 查询任务信息
    private static final int QUERY_WHAT = 0;
    private Button btn_in_attachmentListActivity_of_back;
    private Button btn_in_attachmentListActivity_of_right;
    private Button btn_in_attachmentActivity_of_delete;
    private Button btn_in_attachmentActivity_of_cancel;
    private TextView tv_in_attachmentListActivity_of_title;
    private PopupWindow popupWindow;
    private ArrayList<String> attachment;
    private PtrRecyclerView rv_in_attachmentListActivity_of_group;
    private AttachmentListAdapter attachmentListAdapter;
    /**
     * Set from the "identity" extra, default 0; any non-zero value shows the "管理" button that
     * opens the add/delete popup.
     */
    private int manage;
    /**
     * Sent as "tid" in updateTask; stays 0 when the "taskId" extra is absent.
     */
    private int taskId ;
    private RestRequest<BaseResultBean> updateTaskRequest;
    private int mode; // 0为正常浏览模式，1为删除选择模式
    /**
     * Attachment strings chosen in delete mode; the adapter keeps the matching positions
     * separately, so both must be toggled together.
     */
    private List<String> selectList;
    /**
     * Pending comma-joined string sent as "value"; it becomes attachemntPath only after the server
     * accepts it.
     */
    private String value = "";
    /**
     * Committed string with a comma after every item, e.g. ["a/x.pdf","b/y.doc"] gives
     * "a/x.pdf,b/y.doc,".
     */
    private String attachemntPath = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_attachment_list);

        btn_in_attachmentListActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_attachmentListActivity_of_right = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        btn_in_attachmentActivity_of_cancel = (Button) findViewById(R.id.btn_in_attachmentActivity_of_cancel);
        btn_in_attachmentActivity_of_delete = (Button) findViewById(R.id.btn_in_attachmentActivity_of_delete);
        tv_in_attachmentListActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        rv_in_attachmentListActivity_of_group = (PtrRecyclerView) findViewById(R.id.rv_in_attachmentListActivity_of_group);

        // The adapter is created before the extras are read, because the "attachments" branch
        // below fills it through addDatas.
        attachmentListAdapter = new AttachmentListAdapter<>(BaseApplication.getInstance());
        attachmentListAdapter.setOnItemClickListener(this);

        btn_in_attachmentActivity_of_cancel.setOnClickListener(this);
        btn_in_attachmentActivity_of_delete.setOnClickListener(this);
        LinearLayoutManager manger = new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_attachmentListActivity_of_group.setLayoutManager(manger);
        rv_in_attachmentListActivity_of_group.setAdapter(attachmentListAdapter);
        rv_in_attachmentListActivity_of_group.setMode(PullToRefreshBase.Mode.DISABLED);
        tv_in_attachmentListActivity_of_title.setText("附件列表");
        btn_in_attachmentListActivity_of_back.setOnClickListener(this);

        /**
         * 根据标志->任务ID ->附件路径，重新装载视图
         */
        if (getIntent().hasExtra("identity")){
            manage = getIntent().getIntExtra("identity",0);
        }
        if (getIntent().hasExtra("taskId")){
            taskId = getIntent().getIntExtra("taskId",0);
        }
        if (getIntent().hasExtra("attachments")){
            attachment = getIntent().getStringArrayListExtra("attachments");
            attachmentListAdapter.addDatas(attachment);
            // Without the "attachments" extra, attachment stays null and attachemntPath stays "".
            attachemntPath = listToString(attachment);
        }
        // value starts equal to the committed string, so each edit is measured against the same
        // base.
        value = attachemntPath;
        if(manage!=0){
            btn_in_attachmentListActivity_of_right.setText("管理");
            btn_in_attachmentListActivity_of_right.setOnClickListener(this);
            btn_in_attachmentListActivity_of_right.setVisibility(View.VISIBLE);
        }
        selectList = new ArrayList<>();
    }

    /**
     * Builds a new popup on every call, anchored below v, whose delete and add buttons both route
     * back to onClick.
     */
    public void showPopupWindow(View v){
        View popView = LayoutInflater.from(this).inflate(R.layout.layout_of_popupwindow_in_attachment, null);
        popView.findViewById(R.id.btn_in_popuwindow_of_delete).setOnClickListener(this);
        popView.findViewById(R.id.btn_in_popuwindow_of_add).setOnClickListener(this);
        popupWindow = new PopupWindow(popView, LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT, true);
        popupWindow.setTouchInterceptor(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                // Returning false lets touches go on to the popup's normal handling.
                return false;
            }
        });
        popupWindow.setTouchable(true);
        popupWindow.setBackgroundDrawable(getResources().getDrawable(R.mipmap.bg_of_bottom_window));
        popupWindow.showAsDropDown(v);
    }

    @Override
    public void onItemClick(int position, Object data) {
        if (mode == 1) { // 在删除模式，处理选择项
            // Items are matched by their string, so selecting toggles an item in and out: a first
            // tap adds it, a second tap removes it.
            if (selectList.contains(data.toString())) {
                selectList.remove(data.toString());
                attachmentListAdapter.removeSelect(position);
            } else {
                selectList.add(data.toString());
                attachmentListAdapter.addSelect(position);
            }
            attachmentListAdapter.notifyDataSetChanged();
        }
        else { // 在正常模式，处理点击浏览附件
            // Opens the attachment at URL_FILE_PATH followed by the rebuilt item path.
            CommonUtils.startActionView(this, URL.URL_FILE_PATH + StringUtils.rebuildUrl(data.toString()));
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn: { // 返回并带回附件列表
                Intent intent = new Intent();
                // attachment was last replaced in onSucceed, so it holds only confirmed changes.
                intent.putExtra("attachments", attachment);
                setResult(RESULT_OK, intent);
                finish();
                break;
            }
            case R.id.btn_in_normalTitle_of_rightBtn: // 进入管理模式，
                showPopupWindow(v);
                break;
            case R.id.btn_in_popuwindow_of_delete: // 删除按钮
                btn_in_attachmentActivity_of_cancel.setVisibility(View.VISIBLE);
                btn_in_attachmentActivity_of_delete.setVisibility(View.VISIBLE);
                popupWindow.dismiss();
                // Delete mode makes onItemClick select items instead of opening them.
                mode = 1;
                attachmentListAdapter.setMode(mode);
                break;
            case R.id.btn_in_popuwindow_of_add: // 添加按钮
                // The chosen file comes back in onActivityResult under PICK_FILE_REQUEST.
                CommonUtils.pickFile(this);
                popupWindow.dismiss();
                break;
            case R.id.btn_in_attachmentActivity_of_cancel: // 取消删除
                btn_in_attachmentActivity_of_cancel.setVisibility(View.GONE);
                btn_in_attachmentActivity_of_delete.setVisibility(View.GONE);
                // Cancelling leaves selectList and the adapter's selected positions as they were.
                mode = 0;
                attachmentListAdapter.setMode(mode);
                break;
            case R.id.btn_in_attachmentActivity_of_delete:
                btn_in_attachmentActivity_of_cancel.setVisibility(View.GONE);
                btn_in_attachmentActivity_of_delete.setVisibility(View.GONE);
                mode = 0;

                // With nothing selected no request is sent. Otherwise the new string is built from
                // the committed one, and remove drops only the first equal entry. Example:
                // "a,b,c," with b selected gives [a,b,c], then [a,c], then value "a,c,".
                if(selectList.size()>0) {
                    List<String> remaining = getListFromString(attachemntPath);

                    for (String item : selectList) { // 刪除
                        remaining.remove(item);
                    }
                    value = listToString(remaining);
                    updateTask();
                }
                attachmentListAdapter.setMode(mode);
                break;
        }
    }

    /**
     * 将list拼接为用,分割的字符串
     */
    private String listToString(List<String> attachment) {
        StringBuilder stringBuilder = new StringBuilder();
        for (String item : attachment){
            stringBuilder.append(item).append(",");
        }
        return stringBuilder.toString();
    }

    /**
     * 将String还原为list
     */
    List<String> getListFromString(String value){
        return TextUtils.isEmpty(value) ? new ArrayList<String>() : new ArrayList<>(Arrays.asList(value.split(",", 0)));
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        BaseResultBean result = response.get();
        // A non-zero code keeps attachemntPath unchanged. The next edit rebuilds value from it, so
        // the rejected change is dropped.
        if (result.getCode() == 0) {
            switch (what) {
                case UPDATE_TASK_INFO:
                    Toast.show(response.get().getInfo());
                    selectList.clear();
                    // Commits the accepted string first; the list and adapter below are rebuilt
                    // from it.
                    attachemntPath = value;
                    attachment = (ArrayList<String>) getListFromString(value);
                    // Old selected positions are cleared because positions refer to the list being
                    // replaced.
                    attachmentListAdapter.getSelectPositions().clear();
                    attachmentListAdapter.replaceDatas(attachment);
                    break;
            }
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK) {
            switch (requestCode) {
                case CommonUtils.PICK_FILE_REQUEST:
                    File file;
                    // The URI is resolved to a file path by a different helper on API 19 and above
                    // than on older versions.
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {// 4.4及以上使用新的路径解析方法
                        file = new File(CommonUtils.getPathFromUriNew(this, data.getData()));
                    } else {
                        file = new File(CommonUtils.getPathFromUri(this, data.getData()));
                    }
                    FileInputStream fis = null;
                    int fileSize = 0;
                    try {
                        fis = new FileInputStream(file);
                        // available() of 0 marks the file as empty. fileSize also stays 0 when the file
                        // cannot be opened, so such files are refused with the same message.
                        fileSize = fis.available();
                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException e) {
                        e.printStackTrace();
                    } finally {
                        if (fis != null) {
                            try {
                                fis.close();
                            } catch (IOException e) {
                                e.printStackTrace();
                            }
                        }
                    }
                    // Only a file with a positive size is uploaded; the result comes back through
                    // uploadOver or onFailure.
                    if (fileSize > 0) {
                        showWaitDialog();
                        FileUploader.uploadFile(file, this);
                    } else {
                        Toast.show("不能选择空文件！");
                        // Returning here also skips the break below; nothing else follows in
                        // either case.
                        return;
                    }
                    break;
            }
        }
    }

    /**
     * Progress updates are ignored.
     */
    @Override
    public void uploadProgress(int progress) {

    }

    @Override
    public void uploadOver(String file_url, String file_name, String file_hash) {
        // Closes the wait dialog opened before the upload started.
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        if (TextUtils.isEmpty(file_url)) {
            Logger.e("upload file failed! file_url is null!");
        } else {
            // Appends hash/name and a comma to the committed string. Example: "a/x.pdf," with hash
            // h and name y.doc gives "a/x.pdf,h/y.doc,".
            value = attachemntPath+file_hash+"/"+file_name+",";

            // The toast and the update request are posted to the UI thread.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    Toast.show("加载附件成功！");
                    AttachmentListActivity.this.updateTask();
                }
            });

            Logger.e(file_url);
            Logger.e(file_hash);
        }
    }

    @Override
    public void onFailure(int code) {
        if (mWaitDialog != null && mWaitDialog.isShowing()) {
            mWaitDialog.dismiss();
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.show("加载附件失败！");
            }
        });
    }

    /**
     * 更新票据信息(添加附件)
     */
    public void updateTask() {
        updateTaskRequest = new BaseJsonRequest(URL.URL_GET_UPDATE_TICKET_INFO);
        updateTaskRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateTaskRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        updateTaskRequest.add("tid", taskId);
        updateTaskRequest.add("key", "attachment");
        updateTaskRequest.add("value", value);

        CallServer.getRequestInstance().add(AttachmentListActivity.this, UPDATE_TASK_INFO, updateTaskRequest, AttachmentListActivity.this, false, true);
    }
}
