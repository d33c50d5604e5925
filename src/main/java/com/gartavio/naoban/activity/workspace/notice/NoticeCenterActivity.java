/*
 * Lists the user's notices in a pull-to-refresh RecyclerView, fetched page by page from the
 * server, and opens a detail screen for a tapped notice. Pull-down goes back to page 1 and
 * replaces the list; pull-up requests the next page and appends it. requestPage, totalSize and
 * isLoadMoreOrRefresh are shared state: they must be set through initForQuery before
 * queryNoticeMessageList runs, so that onSucceed and onFailed know whether to append or replace
 * and whether to roll the page back. Each successful load stores the server total in shared
 * preferences and broadcasts an update action.
 */
package com.gartavio.naoban.activity.workspace.notice;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.BaseApplication;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.NoticeListAdapter;
import com.gartavio.naoban.activity.workspace.task.TaskInfoActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.NoticeMessageBean;
import com.gartavio.naoban.bean.PagerDataBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.gartavio.naoban.widget.view.pullrecyclerview.PullToRefreshBase;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.util.Arrays;
import java.util.List;

public class NoticeCenterActivity extends BaseActivity {

    /**
     * QUERY_NOTICE_MESSAGE_WHAT is the what handed to CallServer and passed back to onSucceed and
     * onFailed, which do not check it. The other two are startActivityForResult request codes, so
     * sharing the value 0 with it does not clash.
     */
    private static final int QUERY_NOTICE_MESSAGE_WHAT=0;
    private static final int NOTICE_INFO = 0;
    private static final int QUERY_TASK_INFO=2;

    private Button btn_in_noticeCenterActivity_of_back;
    private TextView tv_in_noticeCenterActivity_of_title;
   private RestRequest<BaseResultBean> queryNoticeRequest;
    private  PtrRecyclerView rv_in_noticeCenterActivity_of_notice;
    private NoticeListAdapter<NoticeMessageBean> noticeListAdapter;
    /**
     * Number of notices received since the last refresh; it is compared with the server total to
     * tell whether another page exists.
     */
    private int totalSize =0;
    /**
     * One-based page number sent with the next query; only initForQuery moves it forward and only
     * onFailed rolls it back.
     */
    private int requestPage =1;
    /**
     * True while the pending query is a load-more, so its result is appended and a failure rolls
     * the page back. False for the first load and for refreshes, which replace the list.
     */
    private boolean isLoadMoreOrRefresh;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_notice_center);
        initView();
        initData();
    }

    private void initView(){
        btn_in_noticeCenterActivity_of_back= (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_noticeCenterActivity_of_title= (TextView) findViewById(R.id.tv_in_normalTitle_of_title);

        rv_in_noticeCenterActivity_of_notice= (PtrRecyclerView) findViewById(R.id.rv_in_noticeCenterActivity_of_notice);
    }

    private void initData(){
       noticeListAdapter=new NoticeListAdapter<>(BaseApplication.getInstance());

        noticeListAdapter.setOnItemClickListener(this);
        LinearLayoutManager manger=new LinearLayoutManager(BaseApplication.getInstance());
        manger.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_noticeCenterActivity_of_notice.setLayoutManager(manger);
        rv_in_noticeCenterActivity_of_notice.setAdapter(noticeListAdapter);
        rv_in_noticeCenterActivity_of_notice.setMode(PullToRefreshBase.Mode.BOTH);
        rv_in_noticeCenterActivity_of_notice.setOnRefreshListener(this);

        tv_in_noticeCenterActivity_of_title.setText(R.string.notice_of_title);
        btn_in_noticeCenterActivity_of_back.setOnClickListener(this);
        // The first query runs without initForQuery and relies on the field defaults: page 1,
        // nothing received and not a load-more. It is the only query that shows the progress
        // dialog.
        queryNoticeMessageList(true);

    }

    @Override
    public void onItemClick(int position, Object data) {
        if (data instanceof NoticeMessageBean){
            //按消息类型处理：好友邀请进入消息详情，任务相关消息进入任务详情
            switch (((NoticeMessageBean) data).getType()){
                case "invite"://添加好友
                    Intent intent=new Intent(this,NoticeInfoActivity.class);
                    // The requester is shown by real name, falling back to the user name when the
                    // real name is empty; the from field carries the account.
                    intent.putExtra("addRequestAccountName",TextUtils.isEmpty(((NoticeMessageBean) data).getRealName())?((NoticeMessageBean) data).getUserName():((NoticeMessageBean) data).getRealName());
                    intent.putExtra("addRequestAccount",((NoticeMessageBean) data).getFrom());
                    startActivityForResult(intent, NOTICE_INFO);


                    break;
                case "requestfinish":

                   toTaskInfoActivity((NoticeMessageBean) data);
                    break;
                case "requestticket":
                    toTaskInfoActivity((NoticeMessageBean) data);
                    break;
                case "requeststatus":
                    toTaskInfoActivity((NoticeMessageBean) data);
                    break;
                case "agreefinish":
                    toTaskInfoActivity((NoticeMessageBean) data);
                    break;
                case "agreeticket":
                    toTaskInfoActivity((NoticeMessageBean) data);
                    break;
                case "agreestatus":
                    toTaskInfoActivity((NoticeMessageBean) data);
                    break;
                case "assignedtask":
                    toTaskInfoActivity((NoticeMessageBean) data);
                    break;
                case "taskquota":
                    toTaskInfoActivity((NoticeMessageBean) data);
                    break;

                case "taskalarm":
                    toTaskInfoActivity((NoticeMessageBean) data);
                    break;

                // These types, and any type not listed, open nothing.
                case "schedulealarm":

                    break;
                case "accept":
                    break;
                case "enjoygroup":
                    break;

            }
        }
    }
    public void toTaskInfoActivity(NoticeMessageBean noticeMessageBean){
        Intent intent=new Intent(this,TaskInfoActivity.class);
        // The notice content holds the task id and the notice id is a string; both must be decimal
        // integers or parseInt throws NumberFormatException.
        intent.putExtra("taskId",Integer.parseInt(noticeMessageBean.getContent()));
        intent.putExtra("noticeId",Integer.parseInt(noticeMessageBean.getId()));
        startActivityForResult(intent, QUERY_TASK_INFO);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only an OK result from the notice or task detail reloads from page one, so a cancelled
        // return keeps the current list and paging.
        if (resultCode==RESULT_OK){
            switch (requestCode){
                case NOTICE_INFO:
                case QUERY_TASK_INFO:

                    onPullDownToRefresh(rv_in_noticeCenterActivity_of_notice);
                    break;
            }
        }
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);

        // On a non-zero code the list and paging stay as they were, but onRefreshComplete below
        // still runs so the pull indicator stops.
        if (response.get().getCode()==0){
            // Parsing with the raw PagerDataBean class leaves the list elements untyped, so the
            // list is turned back into JSON text and parsed again as a NoticeMessageBean array.
            PagerDataBean<NoticeMessageBean> pagerDataBean=JSON.parseObject(response.get().getData(),PagerDataBean.class);
            List<NoticeMessageBean> list= Arrays.asList(JSON.parseObject(pagerDataBean.getList().toString(),NoticeMessageBean[].class));
            totalSize+=list.size();
            // Example: with a total of 25 and pages of 10, totalSize goes 10, 20, 25; only after
            // the third page does it reach the total and turn pull-up off.
            if (totalSize>=pagerDataBean.getTotal()){//到底了
                rv_in_noticeCenterActivity_of_notice.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
            }else{
                rv_in_noticeCenterActivity_of_notice.setMode(PullToRefreshBase.Mode.BOTH);
            }
            if (isLoadMoreOrRefresh){
                noticeListAdapter.addDatas(list);
            }else{
                noticeListAdapter.replaceDatas(list);
            }
            noticeListAdapter.notifyDataSetChanged();

            //更新未读消息数并通知
            SharedPreferencesManager.getInstance().setUnreadNoticeCount(pagerDataBean.getTotal());
            // Sent with Context.sendBroadcast rather than the local broadcast manager, so any
            // receiver registered for this action string gets it.
            sendBroadcast(new Intent("com.gartavio.action.widget.msg_count_update"));
        }
        rv_in_noticeCenterActivity_of_notice.onRefreshComplete();
    }

    @Override
    public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
        super.onFailed(what, url, tag, exception, responseCode, networkMillis);
        // Example: a pull-up moves page 2 to 3, the request fails, the page goes back to 2, and
        // the next pull-up asks for 3 again. A failed refresh needs no rollback because it already
        // reset to page 1.
        if (isLoadMoreOrRefresh){//加载更多失败：下次上拉仍请求这一页
            requestPage--;
        }
        rv_in_noticeCenterActivity_of_notice.onRefreshComplete();
    }

    /**
     * 查询消息列表
     */
    private void queryNoticeMessageList(boolean showDialog){
        // A new request object replaces the field each time, so onDestroy can cancel only the
        // latest one.
        queryNoticeRequest=new BaseJsonRequest(URL.URL_GET_QUERY_NOTICE_MESSAGE);
        queryNoticeRequest.add("user", SharedPreferencesManager.getInstance().getId());
        queryNoticeRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        queryNoticeRequest.add("page", requestPage);

        CallServer.getRequestInstance().add(this, QUERY_NOTICE_MESSAGE_WHAT,queryNoticeRequest,this,true,showDialog);

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        if (queryNoticeRequest!=null){
            queryNoticeRequest.cancel(true);
        }
    }

    @Override
    public void onPullDownToRefresh(PullToRefreshBase refreshView) {
        // The flag must be set before initForQuery, which reads it to choose between reset and
        // next page.
        isLoadMoreOrRefresh =false;
        initForQuery();
        queryNoticeMessageList(false);
    }

    @Override
    public void onPullUpToRefresh(PullToRefreshBase refreshView) {
        isLoadMoreOrRefresh =true;
        initForQuery();
        queryNoticeMessageList(false);

    }

    /**
     * Example: from page 3 a load-more asks for page 4 while totalSize keeps its count; a refresh
     * goes back to page 1 and zero, so the next response is counted afresh against the total.
     */
    private void initForQuery(){
        if (isLoadMoreOrRefresh){//loadMore
            requestPage++;
        }else{
            requestPage =1;
            totalSize=0;
        }
    }
}
