/*
 * Shows one incoming add request and lets the user accept or refuse it. onCreate reads the
 * requester's name and account from the launching intent, fills the message text and routes the
 * back, accept and refuse buttons to onClick. Accept and refuse each build a request carrying the
 * stored user id, the stored credential and the requester's account, and queue it on CallServer
 * with its own what code. onSucceed uses that code to pick the toast, then returns RESULT_OK and
 * closes the screen, and onDestroy cancels whichever requests were created.
 */
package com.gartavio.naoban.activity.workspace.notice;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

/**
 * @description:系统通知消息详细页面
 */
public class NoticeInfoActivity extends BaseActivity {

    private Button btn_in_noticeInfoActivity_of_back;
    private Button btn_in_noticeInfoActivity_of_refused;
    private Button btn_in_noticeInfoActivity_of_accept;
    private TextView tv_in_noticeInfoActivity_of_title;
    private TextView tv_in_noticeInfoActivity_of_requestMessage;
    /**
     * Sent to the server as the "id" parameter of both requests; stays null when the intent has no
     * "addRequestAccount" extra.
     */
    private String addRequestAccount;
    /**
     * Filled from the "addRequestAccountName" extra and shown before the add_request string
     * resource in the message text.
     */
    private String addRequestRealName;

    /**
     * What codes handed to CallServer and passed back to onSucceed, where they are the only way to
     * tell the accept reply from the refuse reply, so the two values must differ.
     */
    private static final int ACCEPT_ADD_REQUEST = 0;
    private static final int REFUSE_ADD_REQUEST = 1;

    /**
     * Kept as fields so onDestroy can cancel them; each tap builds a new request object and
     * overwrites the field, so only the latest one of each kind is cancelled.
     */
    private RestRequest<BaseResultBean> acceptRequest;
    private RestRequest<BaseResultBean> refusedRequest;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_info);
        // The back button is the shared title bar's left button, which is why onClick matches
        // btn_in_normalTitle_of_leftBtn.
        btn_in_noticeInfoActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_noticeInfoActivity_of_refused = (Button) findViewById(R.id.btn_in_noticeInfoActivity_of_refused);
        btn_in_noticeInfoActivity_of_accept = (Button) findViewById(R.id.btn_in_noticeInfoActivity_of_accept);
        tv_in_noticeInfoActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        tv_in_noticeInfoActivity_of_requestMessage = (TextView) findViewById(R.id.tv_in_noticeInfoActivity_of_requestMessage);

        if(getIntent().hasExtra("addRequestAccountName")){
            addRequestRealName = getIntent().getStringExtra("addRequestAccountName");
        }
        if(getIntent().hasExtra("addRequestAccount")){
            addRequestAccount = getIntent().getStringExtra("addRequestAccount");
        }

        tv_in_noticeInfoActivity_of_title.setText("消息详情");
        tv_in_noticeInfoActivity_of_requestMessage.setText(addRequestRealName + getResources().getString(R.string.add_request));

        // The activity itself is the listener, so all three taps arrive in onClick and are told
        // apart by view id.
        btn_in_noticeInfoActivity_of_back.setOnClickListener(this);
        btn_in_noticeInfoActivity_of_refused.setOnClickListener(this);
        btn_in_noticeInfoActivity_of_accept.setOnClickListener(this);
    }
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_noticeInfoActivity_of_accept:
                acceptAddRequest();
                break;
            case R.id.btn_in_noticeInfoActivity_of_refused:
                refuseAddRequest();
                break;
        }
    }

    /**
     * String codes for the kinds of notice, e.g. "invite" for an add request and "accept" for its
     * acceptance; no code in this class reads them.
     */
    public class NoticeType{
        //协同
        public static final String ADD_FRIEND_REQUEST = "invite";
        public static final String ADD_FRIEND_ACCEPT = "accept";
        public static final String APPLY_ORGANIZE = "organize";
        public static final String JOIN_GROUP = "enjoygroup";
        public static final String ASSIGNED_TASK = "assignedtask";
        public static final String TASK_ALARM = "taskalarm";
        public static final String SCHEDULE_ALARM = "schedulealarm";
        public static final String TASK_QUOTA = "taskquota";
        public static final String UPDATE_WORKTICKET_REQUEST = "requestticket";
        public static final String UPDATE_WORKTICKET_AGREE = "agreeticket";
        public static final String TASK_FINISH_REQUEST = "requestfinish";
        public static final String TASK_FINISH_AGREE = "agreefinish";
        public static final String UPDATE_TASK_STATUS_REQUEST = "requeststatus";
        public static final String UPDATE_TASK_STATUS_AGREE = "agreestatus";
        public static final String SCHEDULE_FINISH = "schedulefinish";
    }

    /**
     * An empty intent with RESULT_OK is enough to tell the launching activity, through its
     * onActivityResult, that the request was handled.
     */
    private void resultForBack(){
        Intent data = new Intent();
        setResult(RESULT_OK,data);
        finish();
    }
    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Only code 0 counts as success; any other code leaves the screen open and shows nothing
        // from this method.
        if(response.get().getCode()==0){
            switch (what){
                case ACCEPT_ADD_REQUEST:
                    // Accepting shows the server's own info text, while refusing shows a fixed
                    // message.
                    Toast.show(response.get().getInfo());
                    break;
                case REFUSE_ADD_REQUEST:
                    Toast.show("你选择了拒绝请求！");
                    break;
            }
            resultForBack();
        }
    }

    private void refuseAddRequest(){
        refusedRequest = new BaseJsonRequest(URL.URL_GET_REFUSE_ADD_REQUEST);
        refusedRequest.add("user", SharedPreferencesManager.getInstance().getId());
        refusedRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        refusedRequest.add("id",addRequestAccount);
        // The REFUSE_ADD_REQUEST tag routes the reply to the refuse branch in onSucceed.
        CallServer.getRequestInstance().add(this,REFUSE_ADD_REQUEST,refusedRequest,this,false,true);
    }

    private void acceptAddRequest(){
        acceptRequest = new BaseJsonRequest(URL.URL_GET_ACCEPT_ADD_REQUEST);
        acceptRequest.add("user", SharedPreferencesManager.getInstance().getId());
        acceptRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        acceptRequest.add("id",addRequestAccount);
        CallServer.getRequestInstance().add(this,ACCEPT_ADD_REQUEST,acceptRequest,this,false,true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Null when the user leaves without tapping accept, so the check avoids cancelling a
        // request that was never built.
        if (acceptRequest != null){
            acceptRequest.cancel(true);
        }

        if (refusedRequest != null){
            refusedRequest.cancel(true);
        }
    }
}
