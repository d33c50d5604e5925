/*
 * Looks up a user by the keyword typed into the phone field and sends a friend request to the
 * first match. queryContact and addFriend both go through CallServer with different what-codes.
 * onSucceed dispatches on that code: a search reply fills list, shows the first username and
 * enables the confirm button, while an add reply only shows the server message. The confirm
 * handler and addFriend both read list.get(0), so a search must have returned at least one user
 * before confirming.
 */
package com.gartavio.naoban.activity.contacts;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.QueryUserInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Request;
import com.yolanda.nohttp.rest.Response;

import java.util.Arrays;
import java.util.List;

public class AddFriendsActivity extends BaseActivity {

    private TextView tv_in_addFriendsActivity_of_title;
    private Button btn_in_addFriendsActivity_of_back;
    private EditText et_in_addFriendActivity_of_phone;
    private Button btn_in_addFriendActivity_of_search;
    private Button btn_in_addFriendActivity_of_contactInfo;
    private Button btn_in_addFriendActivity_of_ensure;

    private Request<BaseResultBean> addFriendRequest;
    /**
     * Distinguish the two replies in onSucceed, since both requests use this activity as their
     * listener.
     */
    private static final int QUERY_FRIEND_WHAT = 0;
    private static final int QUERY_ADD_FRIEND_WHAT = 1;
    /**
     * Users from the last successful search, replaced on each one; only its first element is used.
     */
    private List<QueryUserInfoBean> list;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_add_friends);
        findView();
        initEvent();
    }

    private void findView() {
        btn_in_addFriendsActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_addFriendsActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);
        et_in_addFriendActivity_of_phone = (EditText) findViewById(R.id.et_in_addFriendActivity_of_phone);
        btn_in_addFriendActivity_of_search = (Button) findViewById(R.id.btn_in_addFriendActivity_of_search);
        btn_in_addFriendActivity_of_ensure = (Button) findViewById(R.id.btn_in_addFriendActivity_of_ensure);
        btn_in_addFriendActivity_of_contactInfo = (Button) findViewById(R.id.btn_in_addFriendActivity_of_contactInfo);

    }

    private void initEvent() {
        tv_in_addFriendsActivity_of_title.setText("添加好友");
        // The result button stays hidden until a search finds someone.
        btn_in_addFriendActivity_of_contactInfo.setVisibility(View.GONE);
        btn_in_addFriendActivity_of_search.setOnClickListener(this);
        btn_in_addFriendsActivity_of_back.setOnClickListener(this);
        btn_in_addFriendActivity_of_ensure.setOnClickListener(this);
        // Confirm starts unclickable, and onSucceed enables it only after a search returns at
        // least one user; setOnClickListener makes a view clickable, so this call has to come
        // after it to take effect.
        btn_in_addFriendActivity_of_ensure.setClickable(false);
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.btn_in_addFriendActivity_of_search:
                queryContact();
                break;
            case R.id.btn_in_addFriendActivity_of_ensure:
                // Compares the match's username with the stored user name, so a search for oneself
                // shows a toast instead of sending a request.
                if (list.get(0).getUsername().equals(SharedPreferencesManager.getInstance().getUserName())) {
                    Toast.show("你不能添加自己为好友！");
                } else {
                    addFriend();
                }
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            default:
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // Replies with a nonzero code are ignored for both kinds of request.
        if (response.get().getCode() == 0) {
            switch (what) {
                case QUERY_FRIEND_WHAT:
                    // The data is turned back into text and parsed as an array of
                    // QueryUserInfoBean; Arrays.asList wraps that array in a fixed-size list.
                    list = Arrays.asList(JSON.parseObject(response.get().getData().toString(), QueryUserInfoBean[].class));
                    // Example: a reply with two users shows the first one's username, and an empty
                    // array hides the button and makes confirm unclickable again.
                    if (list.size() >= 1) {
                        btn_in_addFriendActivity_of_contactInfo.setText(list.get(0).getUsername());
                        btn_in_addFriendActivity_of_contactInfo.setVisibility(View.VISIBLE);
                        btn_in_addFriendActivity_of_ensure.setClickable(true);
                    } else {
                        btn_in_addFriendActivity_of_contactInfo.setVisibility(View.GONE);
                        btn_in_addFriendActivity_of_ensure.setClickable(false);
                    }
                    break;
                case QUERY_ADD_FRIEND_WHAT:
                    Toast.show(response.get().getInfo());
                    break;
            }
        }
    }

    private void queryContact() {
        Request<BaseResultBean> queryRequest = new BaseJsonRequest(URL.URL_GET_QUERY_CONTACT_EXIST);
        queryRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // The trimmed keyword is sent as entered with no local check, so an empty field still
        // queries.
        queryRequest.add("keyword", et_in_addFriendActivity_of_phone.getText().toString().trim());
        CallServer.getRequestInstance().add(this, QUERY_FRIEND_WHAT, queryRequest, this, false, true);
    }

    private void addFriend() {
        addFriendRequest = new BaseJsonRequest(URL.URL_GET_ADD_CONTACT);
        addFriendRequest.add("user", SharedPreferencesManager.getInstance().getId());
        addFriendRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // Targets the id of the first search hit, the same user whose name is shown on the info
        // button.
        addFriendRequest.add("id", list.get(0).getId());
        CallServer.getRequestInstance().add(this, QUERY_ADD_FRIEND_WHAT, addFriendRequest, this, false, true);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Only the add request is kept; the search request is local to queryContact and is not
        // cancelled here.
        if (addFriendRequest != null) {
            addFriendRequest.cancel();
        }
    }
}
