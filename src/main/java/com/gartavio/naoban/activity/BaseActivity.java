/*
 * Serves as the base class for the app's activities: each instance registers with BaseApplication
 * when created and unregisters when destroyed. It supplies empty listener methods for clicks, item
 * clicks and refresh gestures, which subclasses override. It also gives shared handling for server
 * replies: code 2 shows the message and logs out, and any other non-zero code shows the message.
 * Helpers start the chat, widget and log-upload services and show a wait dialog that is created
 * once and reused.
 */
package com.gartavio.naoban.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.support.annotation.Nullable;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.gartavio.naoban.AppLogServer;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.activity.adapter.BaseRecyclerAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.im.MsgService;
import com.gartavio.naoban.nohttp.HttpListener;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.dialog.WaitDialog;
import com.gartavio.naoban.widget.mywidget.WidgetService;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Response;

/**
 * 类描述：所有Activity的父类，处理通用功能和行为
 */
public class BaseActivity extends AppCompatActivity implements View.OnClickListener, HttpListener<BaseResultBean>,
        SwipeRefreshLayout.OnRefreshListener, BaseRecyclerAdapter.OnItemClickListener, PullToRefreshBase.OnRefreshListener2 {
    private ImageButton ibtn_in_title_of_leftBtn;
    private ImageButton ibtn_in_title_of_rightBtn;
    private TextView tv_title;
    protected WaitDialog mWaitDialog;
    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Paired with the removeActivity call in onDestroy, so each registered instance is removed
        // again when it is destroyed.
        BaseApplication.addActivity(this);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        BaseApplication.removeActivity(this);
    }

    /**
     * Left empty so subclasses that register this activity as a listener can override only what
     * they need.
     */
    @Override
    public void onClick(View view) {

    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        // Code 2 shows the info text and then logs out. Any other non-zero code only shows the
        // info text. Code 0 does nothing here and is left to subclasses that call super, such as
        // EditActivity. For example, code 5 shows a toast and the screen stays open.
        if (2 == response.get().getCode()) {
            Toast.show(response.get().getInfo());
            logout();
        } else if (response.get().getCode() != 0) {
            // Posted through runOnUiThread so the toast is shown on the main thread whichever
            // thread delivers the callback.
            showToastInThread(response.get().getInfo());
        }
    }

    /**
     * 弹出到登录页面
     */
    public void logout() {
        // The login screen is started before the application-level logout runs, and this activity
        // finishes last so it leaves the back stack.
        Intent intent = new Intent(this,LoginActivity.class);
        startActivity(intent);
        BaseApplication.getInstance().logout();
        finish();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        // Logs only when there is both an exception and a message; nothing is shown to the user on
        // failure.
        if (exception != null && null != exception.getMessage()) {
            Logger.e(exception.getMessage());
        }
    }

    @Override
    public void onItemClick(int position, Object item) {

    }

    @Override
    public void onRefresh() {

    }


    /**
     * 在UI线程中显示Toast
     *
     * @param msg
     */
    protected void showToastInThread(final String msg) {
        this.runOnUiThread(new Runnable() {
            public void run() {
                Toast.show(msg);
            }
        });
    }


    class ActivityBaseAttribute {
        private boolean showDefaultTitleLayout;
        private boolean showDefaultBackIcon;
        private boolean showRightButton;

    }


    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {

    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {

    }


    /**
     * 开启聊天服务
     */
    public void startIM(){
        // Checked by class name first so a MsgService that is already running is not sent another
        // start intent. The stored user id is passed under the extra "userAccount".
        if(!CommonUtils.isServiceRunning(getApplicationContext(), MsgService.class.getName())){
            Intent msgIntent = new Intent(this, MsgService.class);
            msgIntent.putExtra("userAccount",SharedPreferencesManager.getInstance().getId());
            startService(msgIntent);
        }
    }

    /**
     * 开启小部件服务
     */
    public void startWidgetService(){
        if(!CommonUtils.isServiceRunning(getApplicationContext(), WidgetService.class.getName())){
            Intent intent = new Intent(this, WidgetService.class);
            startService(intent);
        }

    }

    /**
     * There is no running check here, so each call sends a new start intent.
     */
    public void startLogUploadService(){
        Intent appLogIntent = new Intent(this,AppLogServer.class);
        startService(appLogIntent);
    }

    public void delay(final PullToRefreshBase  ptrRecyclerView){
        // Ends the refresh indicator after a fixed 5000 ms, whether or not any data has loaded.
        // new Handler() binds to the calling thread's Looper, so this must be called from a thread
        // that has one, such as the main thread.
        new Handler().postDelayed(new Runnable(){

            public void run() {
                //execute the task
                ptrRecyclerView.onRefreshComplete();
            }

        }, 5000);
    }

    /**
     * 启动等待框
     */
    protected void showWaitDialog() {
        // Created on the first call and reused afterwards, so repeated calls show the same dialog
        // instance.
        if (mWaitDialog == null)
            mWaitDialog = new WaitDialog(this);
        mWaitDialog.show();
    }
}
