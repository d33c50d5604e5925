/*
 * Membership renewal screen that shows the days left until VIP expiry and prices the renewal from
 * the month count typed in by the user. The price is multiplied by the number of paying members,
 * who can be chosen through ChooseContactActivity. afterTextChanged keeps month and amount
 * current, and onActivityResult resets the member count and the ids, then reprices. payment()
 * posts those values together with the invoice head and address, and onSucceed opens PayActivity
 * when the server code is 0. Until a month count is entered, month and amount are 0, and memberIds
 * is the user's own id.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.contacts.ChooseContactActivity;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.rest.Response;

import java.util.List;

public class VIPIExpiryActivity extends BaseActivity implements TextWatcher {
    private Button btn_in_userCenterActivity_of_right;

    /**
     * Multiplier for the fee: 1 until contacts are chosen, then the size of the chosen list.
     */
    private int members = 1;
    private TextView tv_in_VIPExpiryActivity_of_expiry;
    private EditText et_in_VIPExpiryActivity_of_month;
    private EditText et_in_VIPExpiryActivity_of_head;
    private EditText et_in_VIPExpiryActivity_of_address;
    private TextView tv_in_VIPExpiryActivity_of_money;
    private TextView tv_of_members;

    /**
     * Days until expiry from caculateVIPDay; a negative value means the membership has expired.
     */
    private long VIPTime;
    private String VIPAddr;
    private String VIPTitle;

    int month;
    private int amount;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_pay_mode);
        ( (TextView)findViewById(R.id.tv_in_normalTitle_of_title)).setText("会员续费");
        btn_in_userCenterActivity_of_right = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_VIPExpiryActivity_of_expiry = (TextView) findViewById(R.id.tv_in_VIPExpiryActivity_of_expiry);
        tv_in_VIPExpiryActivity_of_money = (TextView) findViewById(R.id.tv_in_VIPExpiryActivity_of_money);
        tv_of_members = (TextView) findViewById(R.id.tv_of_members);

        et_in_VIPExpiryActivity_of_month = (EditText) findViewById(R.id.et_in_VIPExpiryActivity_of_month);
        et_in_VIPExpiryActivity_of_head = (EditText) findViewById(R.id.et_in_VIPExpiryActivity_of_head);
        et_in_VIPExpiryActivity_of_address = (EditText) findViewById(R.id.et_in_VIPExpiryActivity_of_address);

        btn_in_userCenterActivity_of_right.setText("代付");
        btn_in_userCenterActivity_of_right.setVisibility(View.VISIBLE);
        btn_in_userCenterActivity_of_right.setOnClickListener(this);
        findViewById(R.id.btn_in_VIPExpiryActivity_of_sure).setOnClickListener(this);
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);

        et_in_VIPExpiryActivity_of_month.addTextChangedListener(this);

        //计算距离会员到期多少天
        VIPTime = caculateVIPDay();
        if (getIntent().hasExtra("VIPAddr")){
            VIPAddr = getIntent().getStringExtra("VIPAddr");
        }

        if (getIntent().hasExtra("VIPTitle")){
            VIPTitle = getIntent().getStringExtra("VIPTitle");
        }

        // 0 reads as "0 days left"; only a negative value reads as expired.
        if (VIPTime >= 0){
            tv_in_VIPExpiryActivity_of_expiry.setText("会员到期还有" + VIPTime + "天");
        }else {
            tv_in_VIPExpiryActivity_of_expiry.setText("会员已到期");
        }

        if (!TextUtils.isEmpty(VIPAddr)){
            et_in_VIPExpiryActivity_of_address.setText(VIPAddr);
        }
        if (!TextUtils.isEmpty(VIPTitle)){
            et_in_VIPExpiryActivity_of_head.setText(VIPTitle);
        }

        // Until contacts are picked, the payment is for the user's own id only.
        memberIds = SharedPreferencesManager.getInstance().getId();
    }

    /**
     * ADD_FIREND is the contact chooser's request code, and PAYMENT_WHAT is the CallServer what
     * for payment().
     */
    private static final int ADD_FIREND = 2;
    private static final int PAYMENT_WHAT = 3;

    @Override
    public void onClick(View v) {
        super.onClick(v);
        Intent intent;
        switch (v.getId()){
            case R.id.btn_in_VIPExpiryActivity_of_sure:
                payment();
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
            case R.id.btn_in_normalTitle_of_rightBtn:
                intent = new Intent(this, ChooseContactActivity.class);
                intent.putExtra("chooseContactActivityTitle", "选择代付好友");
                intent.putExtra("queryMode", 2);
                startActivityForResult(intent, ADD_FIREND);
                break;
        }
    }

    /**
     * Opened from onSucceed once the payment request returns code 0.
     */
    void toPayActivity(){
        Intent intent = new Intent(this, PayActivity.class);
        startActivity(intent);
    }

    @Override
    public void beforeTextChanged(CharSequence s, int start, int count, int after) {

    }

    @Override
    public void onTextChanged(CharSequence s, int start, int before, int count) {

    }

    @Override
    public void afterTextChanged(Editable s) {
        if (!TextUtils.isEmpty(et_in_VIPExpiryActivity_of_month.getText().toString().trim())){
            month = Integer.parseInt(et_in_VIPExpiryActivity_of_month.getText().toString().trim());
            // Two months are taken off per full year, and the 11th month of a partial year is also
            // free. Example: 11 → 11−0=11, then 11%12=11>10 gives 10; 12 → 12−2=10; 24 → 20; 5 →
            // 5.
            int a = month - (month / 12) * 2;
            if (month % 12 > 10){
                a = a - (month % 12 - 10);
            }
            // 10 yuan per charged month per member; for example, 12 months with 2 members gives
            // 10×10×2=200.
            amount = a * 10 * members;
            tv_in_VIPExpiryActivity_of_money.setText("费用 " + amount + " 元");
            tv_in_VIPExpiryActivity_of_money.invalidate();
        }else{
            tv_in_VIPExpiryActivity_of_money.setText("费用 0 元");
        }
    }

    /**
     * Comma-joined uids sent as "member" in payment().
     */
    private String memberIds;

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == RESULT_OK){
            switch (requestCode){
                case ADD_FIREND:
                    memberIds = updateForResult(data, tv_of_members);
                    // 代付人数变了，费用跟着重算
                    afterTextChanged(et_in_VIPExpiryActivity_of_month.getText());
                    break;
            }
        }
    }


    /**
     * Joins the chosen uids with commas and no trailing comma, e.g. uids 7 and 9 give "7,9". It
     * sets members and the "代付人数" label to the list size. Without a "selectedUsers" extra, it
     * returns "" and leaves members unchanged.
     */
    String updateForResult(Intent data, TextView textView) {
        StringBuilder sbModifyUserIds = new StringBuilder();
        if (data.hasExtra("selectedUsers")) {
            List<ContactBean> selectedUsers = data.getParcelableArrayListExtra("selectedUsers");
            StringBuilder sbSelectedUsers = new StringBuilder();
            for (int i = 0; i < selectedUsers.size(); i++) {
                String username;
                // The display name prefers the realname and falls back to the username.
                if (TextUtils.isEmpty(selectedUsers.get(i).getRealname())) {
                    username = selectedUsers.get(i).getUsername();
                } else {
                    username = selectedUsers.get(i).getRealname();
                }
                if (i != selectedUsers.size() - 1) {
                    sbModifyUserIds.append(selectedUsers.get(i).getUid() + ",");
                    sbSelectedUsers.append(username + ",");
                } else {
                    sbModifyUserIds.append(selectedUsers.get(i).getUid());
                    sbSelectedUsers.append(username);
                }
            }
            members = selectedUsers.size();
            textView.setText("代付人数：" + selectedUsers.size());
        }
        return sbModifyUserIds.toString();
    }

    /**
     * Passes the current time, formatted as "yyyy-MM-dd HH:mm:ss", together with the VIP time
     * string stored in SharedPreferences to DateUtils.
     */
    public long caculateVIPDay(){
        String dataStr = SharedPreferencesManager.getInstance().getVIPTime();
        long day = DateUtils.getDayFromTwoDate(DateUtils.getFormatDate("yyyy-MM-dd HH:mm:ss"), dataStr);
        return day;
    }

    private BaseJsonRequest request;

    /**
     * Sends month, memberIds and amount as last set by afterTextChanged and onActivityResult, plus
     * the trimmed head and address text.
     */
    public void payment(){
        request = new BaseJsonRequest(URL.URL_GET_ADD_PAYMENT);
        request.add("user",
                SharedPreferencesManager.getInstance().getId());
        request.add("password",
                SharedPreferencesManager.getInstance().getSecrete());
        request.add("month", month);
        request.add("member", memberIds);
        request.add("amount", amount);
        request.add("name", et_in_VIPExpiryActivity_of_head.getText().toString().trim());
        request.add("address", et_in_VIPExpiryActivity_of_address.getText().toString().trim());
        CallServer.getRequestInstance().add(this,
                PAYMENT_WHAT,
                request,
                this,
                true,
                true);
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        // A server code of 0 moves on to PayActivity; any other code stays on this screen.
        if (response.get().getCode() == 0){
            toPayActivity();
        }
    }
}
