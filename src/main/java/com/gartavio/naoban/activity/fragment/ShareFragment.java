/*
 * Shows the Share tab, where two text buttons send one fixed recommendation text: one through an
 * SMS compose screen, the other through the system share chooser as plain text.
 */
package com.gartavio.naoban.activity.fragment;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;

public class ShareFragment extends Fragment implements View.OnClickListener {
    private Button btn_in_shareFragment_of_back;
    private TextView tv_in_shareFragment_of_title;
    private TextView tv_in_shareFragment_of_messageShare;
    private TextView tv_in_shareFragment_of_wechatShare;
    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
       View view= inflater.inflate(R.layout.fragment_share,null,false);
        btn_in_shareFragment_of_back= (Button) view.findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        tv_in_shareFragment_of_title= (TextView) view.findViewById(R.id.tv_in_normalTitle_of_title);
        tv_in_shareFragment_of_messageShare= (TextView) view.findViewById(R.id.tv_in_shareFragment_of_messageShare);
        tv_in_shareFragment_of_wechatShare= (TextView) view.findViewById(R.id.tv_in_shareFragment_of_wechatShare);
        tv_in_shareFragment_of_title.setText("分享");
        btn_in_shareFragment_of_back.setVisibility(View.GONE);
        tv_in_shareFragment_of_messageShare.setOnClickListener(this);
        tv_in_shareFragment_of_wechatShare.setOnClickListener(this);
        return view;
    }
    /**
     * Message body used by both share paths; it is a package-private instance field, built per
     * fragment instance.
     */
    String extraText="给您推荐新概念办公软件----脑伴，您的随身秘书，请到www.office-app.example或各大应用市场下载使用，安卓版也可直接点击http://short.example/app下载安装。";
    @Override
    public void onClick(View v) {
        switch (v.getId()){
            case R.id.tv_in_shareFragment_of_messageShare:
                // Both share methods ignore their argument and always send extraText.
                shareToMsg("");
                break;
            case R.id.tv_in_shareFragment_of_wechatShare:
                shareToWeChat("");
                break;
        }
    }
    /**
     * The "smsto:" URI has no number, so the compose screen opens with the body filled in from the
     * "sms_body" extra and the recipient left for the user to choose.
     */
    private void shareToMsg(String content) {
        Uri smsToUri = Uri.parse("smsto:");
        Intent sendIntent = new Intent(Intent.ACTION_SENDTO, smsToUri);
        sendIntent.putExtra("sms_body", extraText);
        startActivity(sendIntent);
    }
    /**
     * The intent names no target app: a plain-text ACTION_SEND wrapped in a chooser lists the apps
     * that accept plain text.
     */
    private void shareToWeChat(String url) {
        Intent share_intent = new Intent();
        share_intent.setAction(Intent.ACTION_SEND);//设置分享行为
        share_intent.setType("text/plain");//设置分享内容的类型
        //添加分享内容标题
        String subject = "标题";
        //添加分享内容
        share_intent.putExtra(Intent.EXTRA_TEXT,extraText);
        // The subject is a non-null literal, so this check always passes and the subject is always
        // added.
        if (subject != null) {
            share_intent.putExtra(Intent.EXTRA_SUBJECT, subject);
        }
        // Wrapping the intent in a chooser shows the picker every time, even if the user has set a
        // default app for sharing.
        share_intent = Intent.createChooser(share_intent, "分享一下");
        startActivity(share_intent);
    }


}
