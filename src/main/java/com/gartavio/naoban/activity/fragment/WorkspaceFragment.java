/*
 * Builds the app's home workspace. The title bar's left button opens the user center and its right
 * button opens the notice center. Shortcut buttons start the task, schedule, statistics and more
 * screens, and a WebView shows the page at URL.URL_AD_IN_MAIN. All buttons go through the single
 * onClick switch, keyed on view id. The notice button's icon follows the unread count kept in
 * SharedPreferencesManager; it is set when the view is created and again whenever an activity
 * result comes back, so returning from the notice center picks up any count it stored.
 */
package com.gartavio.naoban.activity.fragment;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.workspace.MoreActivity;
import com.gartavio.naoban.activity.workspace.notice.NoticeCenterActivity;
import com.gartavio.naoban.activity.workspace.schedule.ScheduleListActivity;
import com.gartavio.naoban.activity.workspace.statistics.CountActivity;
import com.gartavio.naoban.activity.workspace.task.TaskListActivity;
import com.gartavio.naoban.activity.workspace.user.UserCenterActivity;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

public class WorkspaceFragment extends Fragment implements View.OnClickListener {
    private Button btn_in_workspace_of_leftButton,btn_in_workspaceFragment_of_statistics,btn_in_workspaceFragment_of_task
            ,btn_in_workspace_of_rightButton,btn_in_workspaceFragment_of_schedule,btn_in_workspaceFragment_of_addModule;

    private WebView wb_in_workspaceFragment_of_img;

    private TextView tv_in_workspace_of_title;


    /**
     * Request code for the notice center; onActivityResult does not check it and refreshes the
     * icon for every result.
     */
    private static final  int TO_NOTICE_CENTER=111;

    LocalBroadcastManager broadcastManager;

    BroadcastReceiver mItemViewListClickReceiver;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_workspace, null, false);

        // The title bar buttons and title use the normalTitle ids that the other screens here also
        // use for their back button, and onClick matches them by those ids.
        btn_in_workspace_of_leftButton= (Button) view.findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_workspace_of_rightButton= (Button) view.findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        btn_in_workspaceFragment_of_task= (Button) view.findViewById(R.id.btn_in_workspaceFragment_of_task);
        btn_in_workspaceFragment_of_statistics=(Button)view.findViewById(R.id.btn_in_workspaceFragment_of_statistics);
        btn_in_workspaceFragment_of_schedule=(Button)view.findViewById(R.id.btn_in_workspaceFragment_of_schedule);
        btn_in_workspaceFragment_of_addModule=(Button)view.findViewById(R.id.btn_in_workspaceFragment_of_addModule);

        tv_in_workspace_of_title= (TextView) view.findViewById(R.id.tv_in_normalTitle_of_title);

        wb_in_workspaceFragment_of_img=(WebView)view.findViewById(R.id.wb_in_workspaceFragment_of_img);

        //点击事件
        btn_in_workspace_of_leftButton.setOnClickListener(this);
        btn_in_workspace_of_rightButton.setOnClickListener(this);
        btn_in_workspaceFragment_of_task.setOnClickListener(this);
        btn_in_workspaceFragment_of_statistics.setOnClickListener(this);
        btn_in_workspaceFragment_of_schedule.setOnClickListener(this);
        btn_in_workspaceFragment_of_addModule.setOnClickListener(this);


        // Only the start-side drawable is set here; the right button's end-side icon comes from
        // updateNoticeIcon.
        btn_in_workspace_of_leftButton.setCompoundDrawablesWithIntrinsicBounds(R.mipmap.icon_of_user_center,0,0,0);
        updateNoticeIcon();
        btn_in_workspace_of_rightButton.setVisibility(View.VISIBLE);
        tv_in_workspace_of_title.setText(R.string.home);
        wb_in_workspaceFragment_of_img.loadUrl(URL.URL_AD_IN_MAIN);




        // Returning true from shouldOverrideUrlLoading stops the WebView from following links by
        // itself. The ad URL is loaded again in place, any other non-empty URL is handed to
        // CommonUtils.startActionView, and an empty URL is dropped.
        WebViewClient webViewClient = new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (!TextUtils.isEmpty(url)){
                    if(url.equals(URL.URL_AD_IN_MAIN)){
                        view.loadUrl(url);
                    }else {
                        //打开系统默认浏览器
                        CommonUtils.startActionView(getActivity(),url);
                    }

                }

                return true;
            }
        };

        wb_in_workspaceFragment_of_img.getSettings().setJavaScriptEnabled(true);
        wb_in_workspaceFragment_of_img.setWebViewClient(webViewClient);

        return view;
    }

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);

    }


    /**
     * Needs the view to exist: until onCreateView has run the button field is null and the call
     * does nothing. A count above zero picks the new-notice icon; zero or less picks the plain
     * one, always in the end slot.
     */
    public void updateNoticeIcon(){
        if (btn_in_workspace_of_rightButton!=null){
            if (SharedPreferencesManager.getInstance().getUnreadNoticeCount() >0){
                btn_in_workspace_of_rightButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.icon_of_new_notice,0);
            }else{
                btn_in_workspace_of_rightButton.setCompoundDrawablesWithIntrinsicBounds(0,0,R.mipmap.icon_of_white_notice,0);
            }
        }
    }

    @Override
    public void onClick(View v) {

        // Most intents use the application instance as context, which only supplies the package
        // for the explicit component; the fragment's own startActivity does the launch.
        switch (v.getId()){
            case R.id.btn_in_workspaceFragment_of_task://任务

                startActivity(new Intent(BaseApplication.getInstance(),TaskListActivity.class));
                break;
            case R.id.btn_in_workspaceFragment_of_schedule://日程
                startActivity(new Intent(BaseApplication.getInstance(),ScheduleListActivity.class));
                break;
            case R.id.btn_in_workspaceFragment_of_statistics://统计
                startActivity(new Intent(BaseApplication.getInstance(),CountActivity.class));
                break;
            case R.id.btn_in_workspaceFragment_of_addModule://添加快捷方式
                startActivity(new Intent(getActivity(),MoreActivity.class));
                break;
            case R.id.btn_in_normalTitle_of_leftBtn://用户信息

                startActivity(new Intent(BaseApplication.getInstance(),UserCenterActivity.class));
                break;
            case R.id.btn_in_normalTitle_of_rightBtn://消息
                // Started for a result so that coming back from the notice center triggers
                // onActivityResult and redraws the badge.
                startActivityForResult(new Intent(BaseApplication.getInstance(),NoticeCenterActivity.class),TO_NOTICE_CENTER);
                break;
            default:
                break;
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Runs for any request and result code, including a cancelled return, so the icon is
        // re-read from shared preferences after every child screen that was started for a result.
        updateNoticeIcon();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

    }
}
