/*
 * Shows a single-choice list of provinces, or of the cities of one province, with the entry named
 * in the incoming extras preselected. On confirm it either hands the chosen value back to the
 * caller or sends it to the server as a user-info update. onCreate picks the list from the
 * editActivityTitle extra, and onItemClick moves the selection mark and keeps value in step with
 * it. onClick passes the shown title to submitUpdate, which picks returnForResult or
 * updateUserInfo. On a server reply with code 0, onSucceed returns value as the "info" extra with
 * RESULT_OK and closes the screen.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.content.Intent;
import android.os.Bundle;
import android.support.v7.widget.LinearLayoutManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.adapter.StringSelectListAdapter;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.view.pullrecyclerview.PtrRecyclerView;
import com.yolanda.nohttp.rest.Response;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * 省市地址选择
 */

public class SelectActivity extends BaseActivity {
    /**
     * Tag passed to CallServer by updateUserInfo and matched again in onSucceed, so only the reply
     * to that update returns a result.
     */
    private static final int UPDATE_USER_INFO = 1;
    TextView tv_in_selectActivity_of_title;
    Button btn_in_selectActivity_of_ensure;
    PtrRecyclerView rv_in_selectActivity;
    StringSelectListAdapter selecteListAdapter;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_selete);
        rv_in_selectActivity = (PtrRecyclerView)findViewById(R.id.rv_in_selectActivity);
        // The confirm button and the title are the right button and the title of the shared title
        // bar, so onClick matches on those bar ids.
        btn_in_selectActivity_of_ensure = (Button)findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        tv_in_selectActivity_of_title = (TextView)findViewById(R.id.tv_in_normalTitle_of_title);
        findViewById(R.id.btn_in_normalTitle_of_leftBtn).setOnClickListener(this);
        btn_in_selectActivity_of_ensure.setOnClickListener(this);
        btn_in_selectActivity_of_ensure.setText("确认");
        btn_in_selectActivity_of_ensure.setVisibility(View.VISIBLE);
        selecteListAdapter = new StringSelectListAdapter(this);
        // The activity itself takes row taps, which arrive in onItemClick.
        selecteListAdapter.setOnItemClickListener(this);
        LinearLayoutManager manager = new LinearLayoutManager(getApplicationContext());
        manager.setOrientation(LinearLayoutManager.VERTICAL);
        rv_in_selectActivity.setLayoutManager(manager);
        rv_in_selectActivity.setAdapter(selecteListAdapter);

        String[] provinces = getResources().getStringArray(R.array.province);

        // provinceIndex keeps its default 0 when the extra is missing, empty or not in the array.
        // An unknown province name therefore preselects the first province, and the city list is
        // built from that province.
        if (getIntent().hasExtra("province")){
            String province = getIntent().getStringExtra("province");
            if (!TextUtils.isEmpty(province)){
                for (int i=0;i<provinces.length;i++){
                    if (provinces[i].equals(province)) {
                        provinceIndex = i;
                        break;
                    }
                }
            }
        }
        String title;
        if (getIntent().hasExtra("editActivityTitle")){
            title = getIntent().getStringExtra("editActivityTitle");
            tv_in_selectActivity_of_title.setText(title);
            // Only the province-update title lists provinces; any other title lists the cities of
            // the province at provinceIndex.
            if (title.equals(getResources().getString(R.string.update_user_province))){
                datas = new ArrayList<>(Arrays.asList(provinces));
                selecteListAdapter.setSeletctPosition(provinceIndex);
            }else {
                // The city array is found by CommonUtils.getResId from the province name and
                // R.array, so each province entry must have a matching array resource.
                datas = new ArrayList<>(Arrays.asList(getResources().getStringArray(CommonUtils.getResId(provinces[provinceIndex],R.array.class))));
                if (getIntent().hasExtra("city")){
                    String city = getIntent().getStringExtra("city");
                    if (!TextUtils.isEmpty(city)){
                        for (int i=0;i<datas.size();i++){
                            if (datas.get(i).equals(city)) {
                                cityIndex = i;
                                break;
                            }
                        }
                    }
                }else {
                    // With no city extra the first city is preselected. An empty or unmatched city
                    // also leaves cityIndex at its default 0.
                    cityIndex= 0;
                }
                selecteListAdapter.setSeletctPosition(cityIndex);
            }
        }
        selecteListAdapter.addDatas(datas);
        // Seeds value from the preselected row, so confirming without a tap submits the current
        // choice.
        value = datas.get(selecteListAdapter.getSeletctPosition());
    }
    /**
     * The string that submitUpdate returns or sends; it is set in onCreate and replaced on each
     * tap.
     */
    String value;
    List<String> datas;
    /**
     * Both indexes are only read while onCreate builds the list.
     */
    int provinceIndex;
    int cityIndex;
    @Override
    public void onItemClick(int position, Object data) {
        super.onItemClick(position, data);
        // Reads the old position before it is overwritten, so both rows can be refreshed: the old
        // one loses its mark and the new one gains it, without redrawing the whole list.
        int lastPosition = selecteListAdapter.getSeletctPosition();
        selecteListAdapter.setSeletctPosition(position);
        selecteListAdapter.notifyItemChanged(lastPosition);
        selecteListAdapter.notifyItemChanged(position);
        value = data.toString();
    }

    @Override
    public void onClick(View view) {
        switch (view.getId()){
            case R.id.btn_in_normalTitle_of_rightBtn:
                // The title text is also the action key, because submitUpdate compares it with
                // known strings.
                String title = tv_in_selectActivity_of_title.getText().toString().trim();
                submitUpdate(title);
                break;
            case R.id.btn_in_normalTitle_of_leftBtn:
                finish();
                break;
        }
    }

    @Override
    public void onSucceed(int what, Response<BaseResultBean> response) {
        super.onSucceed(what, response);
        BaseResultBean bean = response.get();
        int code = bean.getCode();
        // On a non-zero code this method shows nothing and does not finish, so the screen stays
        // open.
        if (code == 0){
            Toast.show(bean.getInfo());
            switch (what){
                case UPDATE_USER_INFO:
                    Intent intent = new Intent();
                    intent.putExtra("info",value);
                    setResult(RESULT_OK,intent);
                    break;
            }
            finish();
        }
    }

    /**
     * Four titles (group name, superior department, the literal group-name text and department
     * name) only hand value back locally. Any other title, including the province and city ones,
     * goes to the server.
     */
    void submitUpdate(String title){
        if (title.equals(getResources().getString(R.string.group_name))){
            //群聊名称
            returnForResult();
        }else if (title.equals(getResources().getString(R.string.superior_department))){
            // 上级部门
            returnForResult();
        }else if (title.equals("分组名称")){
            // 分组名称
            returnForResult();
        }else if (title.equals(getResources().getString(R.string.department_name))){
            // 部门名称
            returnForResult();
        }else {
            updateUserInfo(title);
        }
    }

    /**
     * Hands value back as "info" with RESULT_OK and closes, without any request.
     */
    void returnForResult(){
        Intent intent = new Intent();
        intent.putExtra("info",value);
        setResult(RESULT_OK,intent);
        finish();
    }

    private BaseJsonRequest updateUserInfoRequest;
    //更新账号（若是更改用户信息等均在这里更新）
    private void updateUserInfo(String title) {
        // The request carries the stored user id and the value from getSecrete as user and
        // password, then the field key and its new value.
        updateUserInfoRequest = new BaseJsonRequest(URL.URL_GET_UPDATE_USER_INFO);
        updateUserInfoRequest.add("user", SharedPreferencesManager.getInstance().getId());
        updateUserInfoRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
        // key stays the empty string when the title matches neither the province nor the city
        // string, and the request is still sent.
        String key = "";
        if (title.equals(getResources().getString(R.string.update_user_province))){
            // 更新省份
            key = "sheng";
        } else if (title.equals(getResources().getString(R.string.update_user_city))){
            // 更新市
            key = "shi";
        }
        updateUserInfoRequest.add("key", key);
        updateUserInfoRequest.add("value", value);
        // Sent under the UPDATE_USER_INFO tag with this activity as callback, so the reply comes
        // back to onSucceed.
        CallServer.getRequestInstance().add(this, UPDATE_USER_INFO, updateUserInfoRequest, this, false, true);
    }

}
