/*
 * Help center that lists placeholder question strings in a RecyclerView wrapped by a
 * SwipeRefreshLayout. onCreate fills a QuestionListAdapter with getTestData, sets up a vertical
 * list and the refresh spinner, and registers this activity for item taps, refreshes and the back
 * button. Tapping an item only toasts its position. A pull-to-refresh keeps the spinner up for
 * five seconds and reloads nothing.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.adapter.BaseRecyclerAdapter;
import com.gartavio.naoban.activity.adapter.QuestionListAdapter;
import com.gartavio.naoban.utils.common.ToastManager;

import java.util.ArrayList;
import java.util.List;

/**
 * description：帮助界面
 */
public class HelpActivity extends AppCompatActivity implements View.OnClickListener, SwipeRefreshLayout
        .OnRefreshListener, BaseRecyclerAdapter.OnItemClickListener {

    private Button btn_in_helpActivity_of_back;
    private TextView tv_in_helpActivity_of_title;
    private SwipeRefreshLayout srl_in_helpActivity_of_questions;
    private RecyclerView rv_in_helpActivity_of_questions;
    private QuestionListAdapter questionListAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        btn_in_helpActivity_of_back = (Button) findViewById(R.id
                .btn_in_normalTitle_of_leftBtn);
        tv_in_helpActivity_of_title = (TextView) findViewById(R.id
                .tv_in_normalTitle_of_title);
        srl_in_helpActivity_of_questions = (SwipeRefreshLayout)
                findViewById(R.id
                        .srl_in_helpActivity_of_questions);
        rv_in_helpActivity_of_questions = (RecyclerView)
                findViewById(R.id
                        .rv_in_helpActivity_of_questions);
        questionListAdapter = new QuestionListAdapter(getApplicationContext());
        //假数据
        List<String> list = getTestData();
        questionListAdapter.addDatas(list);
        questionListAdapter.setOnItemClickListener(this);
        // A vertical LinearLayoutManager gives one question per row, top to bottom.
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_helpActivity_of_questions.setLayoutManager(manager);
        rv_in_helpActivity_of_questions.setAdapter(questionListAdapter);
        srl_in_helpActivity_of_questions.setOnRefreshListener(this);
        // The spinner cycles through the primary and accent colors on a white circle.
        srl_in_helpActivity_of_questions.setColorSchemeResources(R.color
                .colorPrimary, R.color.colorAccent);//进度圈颜色
        srl_in_helpActivity_of_questions.setProgressBackgroundColorSchemeResource(R.color.white);//改变圆圈的底色
        // With scale false, the spinner moves from offset 0 to 24 pixels from the top while it is
        // pulled.
        srl_in_helpActivity_of_questions.setProgressViewOffset(false,
                0, 24);//改变圆圈显示的开始与结束位置
        tv_in_helpActivity_of_title.setText("帮助中心");
        btn_in_helpActivity_of_back.setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            default:
                break;
        }
    }

    /**
     * Builds ten entries, numbered 0 to 9, each with a fresh StringBuilder. For example, i = 3
     * gives "3:流量消耗太快？".
     */
    public List<String> getTestData() {
        List<String> list = new ArrayList<>();
        for (int i = 0; i < 10; i++) {
            StringBuilder builder = new StringBuilder();
            builder.append(i).append(":流量消耗太快？");
            list.add(builder.toString());
        }
        return list;
    }

    /**
     * RecyclerView条目点击时提示点击位置
     *
     * @param position 点击位置
     * @param data     条目数据
     */
    @Override
    public void onItemClick(int position, Object data) {
        // TODO 假数据
        ToastManager.getInstance(getApplicationContext()).show("点击位置=" +
                position);
    }


    /**
     * The Handler is created on the UI thread inside this callback, so the delayed runnable also
     * runs there. After 5000 ms it clears the refreshing state, and the list data stays unchanged.
     */
    @Override
    public void onRefresh() {
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                srl_in_helpActivity_of_questions.setRefreshing(false);
            }
        }, 5000);
    }
}
