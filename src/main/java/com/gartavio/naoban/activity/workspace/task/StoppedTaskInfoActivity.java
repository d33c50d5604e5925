/*
 * Shows a read-only detail page for a stopped task. onCreate sets the layout, binds the title bar
 * and eight task text views, and, if the launching intent carries a "taskInfo" TaskInfoBean
 * parcelable, calls updateUi to copy the bean's fields into those views. The left title-bar button
 * finishes the activity and returns no result.
 */
package com.gartavio.naoban.activity.workspace.task;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.bean.TaskInfoBean;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 展示停用任务详情的Activity
 */
public class StoppedTaskInfoActivity extends AppCompatActivity implements View.OnClickListener{
    private Button btn_in_stoppedTaskInfoActivity_of_back;
    private TextView tv_in_stoppedTaskInfoActivity_of_title;
    // 任务基本信息
    private TextView tv_in_stoppedTaskInfoActivity_of_taskTitle; // 任务名称
    private TextView tv_in_stoppedTaskInfoActivity_of_taskContent; // 任务内容
    private TextView tv_in_stoppedTaskInfoActivity_of_taskExecutor; // 任务负责人（执行人）
    private TextView tv_in_stoppedTaskInfoActivity_of_taskSuperior; // 任务优先级
    private TextView tv_in_stoppedTaskInfoActivity_of_taskEndTime; // 任务截止时间
    private TextView tv_in_stoppedTaskInfoActivity_of_taskAttachment; // 任务附件数量
    private TextView tv_in_stoppedTaskInfoActivity_of_taskPublisher;//任务发布者
    private TextView tv_in_stopTaskInfoActivity_of_workTicket_number;//工单号

    // 附件列表
    private ArrayList<String> attachments;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be set before the findViewById calls below, or they find nothing and
        // return null.
        setContentView(R.layout.activity_stopped_task_info);

        //  findViewById
        btn_in_stoppedTaskInfoActivity_of_back = findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_stoppedTaskInfoActivity_of_title = findViewById(R.id.tv_in_normalTitle_of_title);

        tv_in_stoppedTaskInfoActivity_of_taskTitle = findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskTitle); // 任务名称
        tv_in_stoppedTaskInfoActivity_of_taskContent = findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskContent); // 任务内容
        tv_in_stoppedTaskInfoActivity_of_taskExecutor = findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskExecutor); // 任务负责人（执行人）
        tv_in_stoppedTaskInfoActivity_of_taskSuperior = findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskSuperior); // 任务优先级
        tv_in_stoppedTaskInfoActivity_of_taskEndTime = findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskEndTime); // 任务截止时间
        tv_in_stoppedTaskInfoActivity_of_taskAttachment = findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskAttachment); // 任务附件数量
        tv_in_stoppedTaskInfoActivity_of_taskPublisher = findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskPublisher);//任务发布者
        tv_in_stopTaskInfoActivity_of_workTicket_number = findViewById(R.id.tv_in_stopTaskInfoActivity_of_workTicket_number);//工单号

        //获取Intent传来的值并绑定
        if(getIntent().hasExtra("taskInfo")) {
            // Without the extra, updateUi is skipped and every detail view keeps the text from the
            // layout.
            TaskInfoBean taskInfoBean = getIntent().getParcelableExtra("taskInfo");
            // This runs only after every view field above has been assigned, because updateUi
            // writes to all of them.
            updateUi(taskInfoBean);
        }

        // view初始化
        tv_in_stoppedTaskInfoActivity_of_title.setText("任务详情");

        // The activity implements View.OnClickListener itself, so the back button's clicks reach
        // onClick below.
        btn_in_stoppedTaskInfoActivity_of_back.setOnClickListener(this);

    }

    /**
     * 根据任务信息更新UI
     * @param taskInfoBean
     */
    private void updateUi(TaskInfoBean taskInfoBean) {
        // TextUtils.isEmpty is true for both null and "", so each text field shows an empty string
        // when the bean's value is missing.
        tv_in_stoppedTaskInfoActivity_of_taskTitle.setText(TextUtils.isEmpty(taskInfoBean.getTitle()) ? "" : taskInfoBean.getTitle()) ; // 任务名称
        tv_in_stoppedTaskInfoActivity_of_taskContent.setText(TextUtils.isEmpty(taskInfoBean.getContent()) ? "" :taskInfoBean.getContent()) ; // 任务内容
        tv_in_stoppedTaskInfoActivity_of_taskExecutor.setText(TextUtils.isEmpty(taskInfoBean.getLeader_name()) ? "" : taskInfoBean.getLeader_name()) ; // 任务负责人（执行人）
        tv_in_stoppedTaskInfoActivity_of_taskSuperior.setText(TextUtils.isEmpty(taskInfoBean.getPriority()) ? "" :taskInfoBean.getPriority()) ; // 任务优先级
        tv_in_stoppedTaskInfoActivity_of_taskEndTime.setText(TextUtils.isEmpty(taskInfoBean.getEndtime()) ? "" : taskInfoBean.getEndtime()) ; // 任务截止时间
        // The attachment value is a comma-separated list. split with limit 0 drops trailing empty
        // pieces, so "a,b," gives two items, and an empty string gives a single empty element.
        attachments = new ArrayList<>(Arrays.asList(taskInfoBean.getAttachment().split(",",0)));
        // Only the first element is tested for emptiness. Example: "x.png,y.pdf" gives size 2 and
        // shows "2个附件"; "" gives one empty element and shows "0个附件".
        tv_in_stoppedTaskInfoActivity_of_taskAttachment.setText((TextUtils.isEmpty(attachments.get(0)) ? 0 : attachments.size()) + "个附件"); // 任务附件数量
        tv_in_stoppedTaskInfoActivity_of_taskPublisher.setText(TextUtils.isEmpty(taskInfoBean.getAuthor_name()) ? "" : taskInfoBean.getAuthor_name());//任务发布人
        tv_in_stopTaskInfoActivity_of_workTicket_number.setText(TextUtils.isEmpty(taskInfoBean.getTicket()) ? "" : taskInfoBean.getTicket());//工单号
    }

    @Override
    public void onClick(View v) {
        // The back button is the only view registered here, so any other id is ignored.
        switch (v.getId()) {
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

}
