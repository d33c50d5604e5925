/*
 * Fragment form of the stopped-task detail page. It fills the same eight task text views from a
 * TaskInfoBean. onCreateView inflates the layout, and initView looks up the views inside it.
 * onViewCreated, which the framework calls after onCreateView returns, then reads the "taskInfo"
 * extra from the host activity's intent rather than from fragment arguments, and fills the views
 * through updateUi. The title-bar button and title view are only looked up here.
 */
package com.gartavio.naoban.activity.workspace.task;

import android.app.Activity;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.fragment.BaseFragment;
import com.gartavio.naoban.bean.TaskInfoBean;

import java.util.ArrayList;
import java.util.Arrays;

/**
 * 展示停用任务详情的Fragment
 */
public class StoppedTaskInfoFragment extends BaseFragment{
    private View rootView;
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
    public void onCreate(Bundle savedInstanceState) {
        // This override only passes the call on to the base class.
        super.onCreate(savedInstanceState);
    }

    @Override
    public void onAttach(Activity activity) {
        // This override also only delegates to the base class, using the Activity-typed form of
        // onAttach.
        super.onAttach(activity);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        // The task data is bound here rather than in onCreateView, because this callback always
        // comes after the view fields have been assigned.
        super.onViewCreated(view, savedInstanceState);
        //获取Intent传来的值并绑定
        if(getActivity().getIntent().hasExtra("taskInfo")) {
            // getActivity() is non-null at this point, because a fragment whose view is being
            // created is attached to its host.
            TaskInfoBean taskInfoBean = getActivity().getIntent().getParcelableExtra("taskInfo");
            // updateUi depends on the fields that initView set during onCreateView.
            updateUi(taskInfoBean);
        }
    }

    /**
     * The layout is inflated with a null root, so the layout params of its top element are ignored
     * and the view is not attached here; the framework adds the returned view to the container.
     */
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // 加载布局
        rootView=inflater.inflate(R.layout.fragment_stopped_task_info,null);
        // 实例化控件
        initView(rootView);

        // The framework passes this returned view to onViewCreated.
        return rootView;
    }

    /**
     * The lookups search only inside the given view, so this must receive the inflated layout
     * before updateUi touches any field.
     */
    void initView(View rootView){
        btn_in_stoppedTaskInfoActivity_of_back = rootView.findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_stoppedTaskInfoActivity_of_title = rootView.findViewById(R.id.tv_in_normalTitle_of_title);

        tv_in_stoppedTaskInfoActivity_of_taskTitle = rootView.findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskTitle); // 任务名称
        tv_in_stoppedTaskInfoActivity_of_taskContent = rootView.findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskContent); // 任务内容
        tv_in_stoppedTaskInfoActivity_of_taskExecutor = rootView.findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskExecutor); // 任务负责人（执行人）
        tv_in_stoppedTaskInfoActivity_of_taskSuperior = rootView.findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskSuperior); // 任务优先级
        tv_in_stoppedTaskInfoActivity_of_taskEndTime = rootView.findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskEndTime); // 任务截止时间
        tv_in_stoppedTaskInfoActivity_of_taskAttachment = rootView.findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskAttachment); // 任务附件数量
        tv_in_stoppedTaskInfoActivity_of_taskPublisher = rootView.findViewById(R.id.tv_in_stoppedTaskInfoActivity_of_taskPublisher);//任务发布者
        tv_in_stopTaskInfoActivity_of_workTicket_number = rootView.findViewById(R.id.tv_in_stopTaskInfoActivity_of_workTicket_number);//工单号
    }
    /**
     * 根据任务信息更新UI
     * @param taskInfoBean
     */
    private void updateUi(TaskInfoBean taskInfoBean) {
        // TextUtils.isEmpty treats null as empty, so a missing bean value shows as an empty
        // string.
        tv_in_stoppedTaskInfoActivity_of_taskTitle.setText(TextUtils.isEmpty(taskInfoBean.getTitle()) ? "" : taskInfoBean.getTitle()) ; // 任务名称
        tv_in_stoppedTaskInfoActivity_of_taskContent.setText(TextUtils.isEmpty(taskInfoBean.getContent()) ? "" :taskInfoBean.getContent()) ; // 任务内容
        tv_in_stoppedTaskInfoActivity_of_taskExecutor.setText(TextUtils.isEmpty(taskInfoBean.getLeader_name()) ? "" : taskInfoBean.getLeader_name()) ; // 任务负责人（执行人）
        tv_in_stoppedTaskInfoActivity_of_taskSuperior.setText(TextUtils.isEmpty(taskInfoBean.getPriority()) ? "" :taskInfoBean.getPriority()) ; // 任务优先级
        tv_in_stoppedTaskInfoActivity_of_taskEndTime.setText(TextUtils.isEmpty(taskInfoBean.getEndtime()) ? "" : taskInfoBean.getEndtime()) ; // 任务截止时间
        // split with limit 0 drops trailing empty pieces, so "a,b," yields two entries, and ""
        // yields one empty entry.
        attachments = new ArrayList<>(Arrays.asList(taskInfoBean.getAttachment().split(",",0)));
        // Example: "x.png,y.pdf" shows "2个附件"; an empty attachment string leaves an empty first
        // entry, so the count shown is 0.
        tv_in_stoppedTaskInfoActivity_of_taskAttachment.setText((TextUtils.isEmpty(attachments.get(0)) ? 0 : attachments.size()) + "个附件"); // 任务附件数量
        tv_in_stoppedTaskInfoActivity_of_taskPublisher.setText(TextUtils.isEmpty(taskInfoBean.getAuthor_name()) ? "" : taskInfoBean.getAuthor_name());//任务发布人
        tv_in_stopTaskInfoActivity_of_workTicket_number.setText(TextUtils.isEmpty(taskInfoBean.getTicket()) ? "" : taskInfoBean.getTicket());//工单号
    }
}
