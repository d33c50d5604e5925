/*
 * Reuses the new-task screen for an organisation or a group. It retitles the screen, reads type
 * and id from the intent, and opens ChooseMemberActivity with them for both member pickers. Picked
 * MemberBean lists are rewritten in place as ContactBean lists before the parent's result handling
 * runs, so the parent only ever sees contacts.
 */
package com.gartavio.naoban.activity.workspace.task;

import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.contacts.ChooseMemberActivity;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.MemberBean;

import java.util.ArrayList;
import java.util.List;

/**
 * 群发任务：组织（type 1）或群组（type 2）的任务，负责人和抄送从该组织或群组的成员中选择，
 * 其余与新建任务相同
 */
public class AddGroupTaskActivity extends AddTaskActivity {

    private int type;
    private String id;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        ((TextView) findViewById(R.id.tv_in_normalTitle_of_title)).setText("群发任务");
        // Without a type extra the id is treated as a group's.
        type = getIntent().getIntExtra("type", 2);
        // 调用者传入的 id 可能是 int 也可能是 String
        id = String.valueOf(getIntent().getExtras().get("id"));
    }

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_in_addTaskActivity_of_responsibility_person:
                // Both pickers reuse the parent's request codes, so the parent's result handling
                // still applies to them.
                chooseMember("选择负责人", ChooseMemberActivity.QueryMode.RESPONSIBILITY, ADD_TASK_PERSON_MEMBER);
                break;
            case R.id.ll_in_addTaskActivity_of_carbon_copy:
                chooseMember("选择抄送", ChooseMemberActivity.QueryMode.ALL_USER, ADD_TASK_COPY_MEMBER);
                break;
            default:
                // Every other click falls through to the new-task behaviour.
                super.onClick(v);
                break;
        }
    }

    private void chooseMember(String title, int queryMode, int requestCode) {
        Intent intent = new Intent(this, ChooseMemberActivity.class);
        intent.putExtra("chooseContactActivityTitle", title);
        intent.putExtra("queryMode", queryMode);
        intent.putExtra("type", type);
        intent.putExtra("id", id);
        startActivityForResult(intent, requestCode);
    }

    /**
     * 选中的成员转成新建任务使用的联系人，再按新建任务处理
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the two pickers' results are converted. A cancel, another request code or a missing
        // selectedUsers extra reaches the parent unchanged.
        if (resultCode == RESULT_OK && data != null && data.hasExtra("selectedUsers")
                && (requestCode == ADD_TASK_PERSON_MEMBER || requestCode == ADD_TASK_COPY_MEMBER)) {
            List<MemberBean> members = data.getParcelableArrayListExtra("selectedUsers");
            ArrayList<ContactBean> contacts = new ArrayList<>();
            for (MemberBean member : members) {
                ContactBean contact = new ContactBean();
                // Member ids are ints while contact uids are text, so id 42 becomes uid "42".
                // portrait and content stay null.
                contact.setUid(String.valueOf(member.getId()));
                contact.setUsername(member.getUsername());
                contact.setRealname(member.getRealname());
                contacts.add(contact);
            }
            // Replaces the extra under the same key, so the parent reads ContactBean objects where
            // the picker put MemberBean ones.
            data.putParcelableArrayListExtra("selectedUsers", contacts);
        }
        super.onActivityResult(requestCode, resultCode, data);
    }
}
