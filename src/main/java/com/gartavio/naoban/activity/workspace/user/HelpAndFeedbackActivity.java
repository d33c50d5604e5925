/*
 * Menu screen that routes rows to other screens. The version row opens VersionInfoActivity, the
 * question row opens HelpActivity, and the feedback row opens ChatNewActivity with a fixed
 * "userId" extra. The back button closes the screen. toEditActivity launches EditActivity with the
 * given text in the "editActivityTitle" extra.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.EditActivity;
import com.gartavio.naoban.im.ChatNewActivity;

public class HelpAndFeedbackActivity extends AppCompatActivity implements
        View.OnClickListener {

    private Button btn_in_helpAndFeedbackActivity_of_back;
    private TextView tv_in_helpAndFeedbackActivity_of_title;
    private LinearLayout ll_in_helpAndFeedbackActivity_of_question;
    private LinearLayout ll_in_helpAndFeedbackActivity_of_retroaction;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help_and_feedback);
        btn_in_helpAndFeedbackActivity_of_back = (Button) findViewById
                (R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_helpAndFeedbackActivity_of_title = (TextView) findViewById(R
                .id.tv_in_normalTitle_of_title);
        ll_in_helpAndFeedbackActivity_of_question = (LinearLayout)
                findViewById(R.id
                        .ll_in_helpAndFeedbackActivity_of_question);
        ll_in_helpAndFeedbackActivity_of_retroaction =
                (LinearLayout) findViewById(R.id
                        .ll_in_helpAndFeedbackActivity_of_retroaction);
        tv_in_helpAndFeedbackActivity_of_title.setText("帮助与反馈");
        btn_in_helpAndFeedbackActivity_of_back
                .setOnClickListener(this);
        ll_in_helpAndFeedbackActivity_of_question.setOnClickListener
                (this);
        ll_in_helpAndFeedbackActivity_of_retroaction.setOnClickListener
                (this);
        // The version row is kept in no field. It only needs a click listener, and onClick matches
        // it by id.
        findViewById(R.id.ll_in_helpAndFeedbackActivity_of_version)
                .setOnClickListener(this);
    }

    @Override
    public void onClick(View view) {
        int viewId = view.getId();
        switch (viewId) {
            case R.id.ll_in_helpAndFeedbackActivity_of_version:
                // The version and help screens are started from the application context, while the
                // chat screen below is started from this activity.
                startActivity(new Intent(getApplicationContext(), VersionInfoActivity
                        .class));
                break;
            case R.id.ll_in_helpAndFeedbackActivity_of_question:
                startActivity(new Intent(getApplicationContext(),
                        HelpActivity.class));
                break;
            case R.id.ll_in_helpAndFeedbackActivity_of_retroaction:
                // The chat opens with the literal "kefu" as its userId extra, not a user id read
                // from preferences.
                startActivity(new Intent(this, ChatNewActivity.class).putExtra("userId", "kefu"));
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    /**
     * 跳转到EditActivity并带入相关标题
     *
     * @param editActivityTitle 传递给EditActivity的标题
     */
    private void toEditActivity(String editActivityTitle) {
        Intent intent = new Intent(this, EditActivity.class);
        intent.putExtra("editActivityTitle", editActivityTitle);
        startActivity(intent);
    }


}
