/*
 * Lets the user fill in a new task and posts it to the server. The contact picker and the priority
 * screen send their choices back through onActivityResult, which stores them in fields. Picked
 * files are uploaded one at a time through FileUploader, and each finished upload is appended to
 * attachemntPath. Submitting runs verifyParameter and then addTask, which reads every field and
 * the form at that moment, so only uploads that have already finished are sent. When the server
 * accepts the task and the leader is the current user, onSucceed adds it to the cached task set
 * and broadcasts a widget update, then finishes with RESULT_OK.
 */
package com.gartavio.naoban.activity.workspace.task;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.BaseActivity;
import com.gartavio.naoban.activity.contacts.ChooseContactActivity;
import com.gartavio.naoban.bean.AddTaskBean;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.FileUploader;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.dialog.DateTimePickDialogUtil;
import com.yolanda.nohttp.Logger;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/**
 * 新建任务
 *
 */
public class AddTaskActivity extends BaseActivity implements RadioGroup.OnCheckedChangeListener, FileUploader.FileUploaderListener {

	/**
	 * The "what" code passed to CallServer, which tells onSucceed which request answered. The
	 * request codes 11, 12 and 13 below pick the branch in onActivityResult. If one of them
	 * equalled CommonUtils.PICK_FILE_REQUEST, an earlier branch would take the file result
	 * instead.
	 */
	private static final int ADD_TASK_INFO = 0; // 新建任务
	// 任务负责人
	public static int ADD_TASK_PERSON_MEMBER = 11;
	// 任务抄送人员
	public static int ADD_TASK_COPY_MEMBER = 12;
	// 任务优先级
	public static int CHOOSE_TASK_PRIORITY = 13;

	private LinearLayout ll_in_addTaskActivity_of_responsibility_person, ll_in_addTaskActivity_of_carbon_copy, ll_in_addTaskActivity_of_priority,
	ll_in_addTaskActivity_of_startTime, ll_in_addTaskActivity_of_endTime;

	private ImageButton btn_in_addTaskActivity_of_addFile,
	btn_in_addTaskActivity_of_addPicture;

	private EditText et_in_addTaskActivity_of_taskName,
	et_in_addTaskActivity_of_workTicket_number,
	et_in_addTaskActivity_of_taskContent;

	private TextView tv_in_addTaskActivity_of_startTime,
	tv_in_addTaskActivity_of_endTime,
	tv_in_addTaskActivity_of_responsibility_person,
	tv_in_addTaskActivity_of_carbon_copy, tv_in_addTaskActivity_of_priority,
	tv_in_addTaskActivity_of_title;

	private Button btn_in_addTaskActivity_of_submit,
	btn_in_addTaskActivity_of_cancel;

	private RadioGroup rg_in_addTaskActivity_of_recycle;

	private RadioButton rBtn_in_addTaskActivity_of_none_recycle,
	rBtn_in_addTaskActivity_of_day_recycle,
	rBtn_in_addTaskActivity_of_week_recycle,
	rBtn_in_addTaskActivity_of_month_recycle,
	rBtn_in_addTaskActivity_of_year_recycle;

	/**
	 * priorityState starts as "普通", is shown in the priority row and is sent unchanged. loop
	 * follows the radio group. attachemntPath grows by one "hash/name," entry per successful
	 * upload, and an empty string means no attachments.
	 */
	private String priorityState = "普通", nowDateStr, loop = "none", attachemntPath = "",
	initTime, initDate;// loop: 重复事件状态

	/**
	 * These hold comma-separated uid lists built by updateForResult. They stay null until a
	 * contact picker returns RESULT_OK.
	 */
	private String responsibilityId, memberIds;
	private StringBuilder name;
	private String tempPath;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		//在oncreate里面就设置
		setTheme(android.R.style.Theme_Holo_Light_NoActionBar);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_add_task);
		// Cancel and submit are the left and right buttons of the shared title bar, so onClick
		// matches them by the title bar ids.
		btn_in_addTaskActivity_of_cancel = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
		btn_in_addTaskActivity_of_submit = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
		tv_in_addTaskActivity_of_title = (TextView) findViewById(R.id.tv_in_normalTitle_of_title);

		rg_in_addTaskActivity_of_recycle = (RadioGroup) findViewById(R.id.rg_in_addTaskActivity_of_recycle);

		ll_in_addTaskActivity_of_responsibility_person = (LinearLayout) findViewById(R.id.ll_in_addTaskActivity_of_responsibility_person);
		ll_in_addTaskActivity_of_carbon_copy = (LinearLayout) findViewById(R.id.ll_in_addTaskActivity_of_carbon_copy);
		ll_in_addTaskActivity_of_priority = (LinearLayout) findViewById(R.id.ll_in_addTaskActivity_of_priority);
		ll_in_addTaskActivity_of_startTime = (LinearLayout) findViewById(R.id.ll_in_addTaskActivity_of_startTime);
		ll_in_addTaskActivity_of_endTime = (LinearLayout) findViewById(R.id.ll_in_addTaskActivity_of_endTime);

		et_in_addTaskActivity_of_taskName = (EditText) findViewById(R.id.et_in_addTaskActivity_of_taskName);
		et_in_addTaskActivity_of_workTicket_number = (EditText) findViewById(R.id.et_in_addTaskActivity_of_workTicket_number);
		et_in_addTaskActivity_of_taskContent = (EditText) findViewById(R.id.et_in_addTaskActivity_of_taskContent);
		tv_in_addTaskActivity_of_startTime = (TextView) findViewById(R.id.tv_in_addTaskActivity_of_startTime);
		tv_in_addTaskActivity_of_endTime = (TextView) findViewById(R.id.tv_in_addTaskActivity_of_endTime);
		btn_in_addTaskActivity_of_addFile = (ImageButton) findViewById(R.id.btn_in_addTaskActivity_of_addFile);
		btn_in_addTaskActivity_of_addPicture = (ImageButton) findViewById(R.id.btn_in_addTaskActivity_of_addPicture);
		tv_in_addTaskActivity_of_responsibility_person = (TextView) findViewById(R.id.tv_in_addTaskActivity_of_responsibility_person);
		tv_in_addTaskActivity_of_carbon_copy = (TextView) findViewById(R.id.tv_in_addTaskActivity_of_carbon_copy);
		tv_in_addTaskActivity_of_priority = (TextView) findViewById(R.id.tv_in_addTaskActivity_of_priority);

		tv_in_addTaskActivity_of_title.setText(R.string.buildTask);
		btn_in_addTaskActivity_of_submit.setText(R.string.submit);
		btn_in_addTaskActivity_of_submit.setVisibility(View.VISIBLE);

		btn_in_addTaskActivity_of_cancel.setOnClickListener(this);
		btn_in_addTaskActivity_of_submit.setOnClickListener(this);


		rg_in_addTaskActivity_of_recycle.setOnCheckedChangeListener(this);
		// The listener is registered before this call, so checking "none" runs onCheckedChanged
		// and sets loop to "none" again.
		rg_in_addTaskActivity_of_recycle.check(R.id.rBtn_in_addTaskActivity_of_none_recycle);
		ll_in_addTaskActivity_of_responsibility_person.setOnClickListener(this);
		ll_in_addTaskActivity_of_carbon_copy.setOnClickListener(this);
		ll_in_addTaskActivity_of_priority.setOnClickListener(this);
		btn_in_addTaskActivity_of_addFile.setOnClickListener(this);
		btn_in_addTaskActivity_of_addPicture.setOnClickListener(this);

		tv_in_addTaskActivity_of_priority.setText(priorityState);

		// Start and end both default to the current time in yyyy-MM-dd HH:mm:ss. Because of this,
		// the time checks in verifyParameter pass unless the fields are later emptied.
		nowDateStr = DateUtils.getNowDateStr("yyyy-MM-dd HH:mm:ss");
		tv_in_addTaskActivity_of_startTime.setText(nowDateStr);
		tv_in_addTaskActivity_of_endTime.setText(nowDateStr);

		//	设置开始时间
		ll_in_addTaskActivity_of_startTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				// The dialog writes the chosen date and time back into the TextView passed to it,
				// and addTask later reads the value from that view.
				DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(
						AddTaskActivity.this, initTime);
				dateTimePickDialogUtil.dateTimePicKDialog(tv_in_addTaskActivity_of_startTime);
			}
		});

		//	设置结束时间
		ll_in_addTaskActivity_of_endTime.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				DateTimePickDialogUtil dateTimePickDialogUtil = new DateTimePickDialogUtil(
						AddTaskActivity.this, initDate);
				dateTimePickDialogUtil.dateTimePicKDialog(tv_in_addTaskActivity_of_endTime);
			}
		});
	}


	@Override
	public void onClick(View v) {
		// One handler serves every view registered with this activity. Screens opened here return
		// through onActivityResult under the request code given.
		switch (v.getId()) {
		// 任务负责人
		case R.id.ll_in_addTaskActivity_of_responsibility_person:
			Intent responsiblePersonIntent = new Intent(AddTaskActivity.this,
					ChooseContactActivity.class);
			// 设置活动标题
			responsiblePersonIntent.putExtra("chooseContactActivityTitle", "选择负责人");
			// 设置联系人查询模式
			responsiblePersonIntent.putExtra("queryMode", ChooseContactActivity.QueryMode.RESPONSIBILITY);
			startActivityForResult(responsiblePersonIntent,
					ADD_TASK_PERSON_MEMBER);
			break;

			//		选择优先级
		case R.id.ll_in_addTaskActivity_of_priority:
			Intent intent = new Intent(this, PriorityActivity.class);
			intent.putExtra("priority", priorityState);
			startActivityForResult(intent, CHOOSE_TASK_PRIORITY);
			break;

		// The picture and file buttons open the same picker, and both results arrive under
		// CommonUtils.PICK_FILE_REQUEST.
		case R.id.btn_in_addTaskActivity_of_addPicture:
			//选择图片
			CommonUtils.pickFile(this);  // 选择图片 
			break;

		case R.id.btn_in_addTaskActivity_of_addFile:
			//选择文件
			CommonUtils.pickFile(this);  // 选择文件
			break;

		case R.id.ll_in_addTaskActivity_of_carbon_copy:
			Intent copyIntent = new Intent(AddTaskActivity.this,
					ChooseContactActivity.class);
			// 设置活动标题
			copyIntent.putExtra("chooseContactActivityTitle", "选择抄送");
			// 设置联系人查询模式
			copyIntent.putExtra("queryMode", ChooseContactActivity.QueryMode.EMPLOYEE);
			startActivityForResult(copyIntent, ADD_TASK_COPY_MEMBER);
			break;

			//取消
		case R.id.btn_in_normalTitle_of_leftBtn:
			finish();
			break;

			//提交
		case R.id.btn_in_normalTitle_of_rightBtn:
			// Nothing is sent unless verifyParameter passes.
			if (verifyParameter()) {
				addTask();
			}
			break;

		default:
			break;
		}
	}

	/**
	 * 非空验证
	 * 
	 * @return
	 */
	private boolean verifyParameter() {
		// The fields are checked in order and only the first empty one is toasted. Trimming means
		// whitespace-only text counts as empty.
		boolean result = false;
		if (TextUtils.isEmpty(et_in_addTaskActivity_of_taskName.getText()
				.toString().trim())) {
			Toast.show("任务名称不能为空！");
		} else if (TextUtils
				.isEmpty(tv_in_addTaskActivity_of_responsibility_person.getText()
						.toString().trim())) {
			Toast.show("负责人不能为空！");
		} else if (TextUtils.isEmpty(tv_in_addTaskActivity_of_startTime.getText()
				.toString().trim())) {
			Toast.show("开始时间不能为空！");
		} else if (TextUtils.isEmpty(tv_in_addTaskActivity_of_endTime.getText()
				.toString().trim())) {
			Toast.show("结束时间不能为空！");
		} else {

			result = true;
		}

		return result;
	}

	// 重复事件的选择
	@Override
	public void onCheckedChanged(RadioGroup group, int checkedId) {
		// The chosen string is sent as the "loop" parameter. Any other id leaves loop unchanged.
		switch (checkedId) {
		case R.id.rBtn_in_addTaskActivity_of_none_recycle:
			loop = "none";
			break;
		case R.id.rBtn_in_addTaskActivity_of_day_recycle:
			loop = "day";
			break;
		case R.id.rBtn_in_addTaskActivity_of_week_recycle:
			loop = "week";
			break;
		case R.id.rBtn_in_addTaskActivity_of_month_recycle:
			loop = "month";
			break;
		case R.id.rBtn_in_addTaskActivity_of_year_recycle:
			loop = "year";
			break;

		default:
			break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Cancelled results are ignored, so earlier selections are kept.
		if (resultCode == RESULT_OK) {
			// 选择负责人处理逻辑
			if (requestCode == ADD_TASK_PERSON_MEMBER) {
				// A new pick replaces the earlier id list completely; the two are not merged.
				responsibilityId = updateForResult(data, tv_in_addTaskActivity_of_responsibility_person);
			} else if (requestCode == ADD_TASK_COPY_MEMBER) {
				memberIds = updateForResult(data, tv_in_addTaskActivity_of_carbon_copy);
			} else if (requestCode == CHOOSE_TASK_PRIORITY) {
				// 选择优先级处理逻辑
				if (data.hasExtra("priorityKey")) {
					priorityState = data.getStringExtra("priorityKey");
					tv_in_addTaskActivity_of_priority.setText(priorityState);
				}
			} else if (requestCode == CommonUtils.PICK_FILE_REQUEST) {
				// 下面是选择一个文件后需要执行的代码
				File file = null;
				// From API 19 (KITKAT) on, the path is resolved with getPathFromUriNew; older
				// versions use getPathFromUri.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
					file = new File(CommonUtils.getPathFromUriNew(this,
							data.getData()));
				} else {
					file = new File(CommonUtils.getPathFromUri(this,
							data.getData()));
				}
				// available() gives the size test. If opening or reading fails, fileSize stays 0
				// and the file is rejected as empty.
				FileInputStream fis = null;
				int fileSize = 0;
				try {
					fis = new FileInputStream(file);
					fileSize = fis.available();
				} catch (FileNotFoundException e) {
					e.printStackTrace();
				} catch (IOException e) {
					e.printStackTrace();
				} finally {
					if (fis != null) {
						try {
							fis.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
				}

				if (fileSize > 0) {
					// The wait dialog shown here is dismissed in uploadOver or onFailure.
					showWaitDialog();
					FileUploader.uploadFile(file, this);
				} else {
					Toast.show("不能选择空文件！");
				}
			}
		}
	}

	/**
	 * 处理选择结果
	 * @param data
	 * @param tv
	 * @return
	 */
	String updateForResult(Intent data, TextView tv) {
		// Builds the uids joined by commas with no trailing comma and shows the matching names in
		// tv. For example, contacts with uids 5, 7 and 9 give "5,7,9", and a contact with an empty
		// real name is shown by its username.
		StringBuilder uids = new StringBuilder();
		// Without the extra, tv is left as it is but an empty string is returned, and the caller
		// stores it over the earlier ids.
		if (data.hasExtra("selectedUsers")) {
			List<ContactBean> arr = data.getParcelableArrayListExtra("selectedUsers");
			StringBuilder name = new StringBuilder();
			for (int i = 0; i < arr.size(); i++) {
				String showName = "";
				if (TextUtils.isEmpty(arr.get(i).getRealname())) {
					// 无真实姓名使用用户名
					showName = arr.get(i).getUsername();
				} else {
					// 使用真实姓名
					showName = arr.get(i).getRealname();
				}
				// The last contact is appended without a separator.
				if (i != arr.size() - 1) {
					uids.append(arr.get(i).getUid() + ",");
					name.append(showName + ",");
				} else {
					uids.append(arr.get(i).getUid());
					name.append(showName);
				}
			}
			tv.setText(name);
		}
		return uids.toString();
	}


	@Override
	public void uploadProgress(int progress) {

	}

	@Override
	public void uploadOver(String file_url, String file_name, String file_hash) {
		// The dialog is dismissed before the result is checked, whether or not the upload worked.
		// The toast is posted through runOnUiThread so that it runs on the main thread.
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
		// An empty url is only logged; no toast is shown and nothing is added to the attachments.
		if (TextUtils.isEmpty(file_url)) {
			Logger.e("upload file failed! file_url is null!");
		} else {
			// Each entry is hash/name followed by a comma. After two uploads the value reads
			// "h1/a.pdf,h2/b.jpg,", and the trailing comma is sent as it is.
			attachemntPath = attachemntPath + file_hash + "/" + file_name + ",";
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					Toast.show("加载附件成功！");
				}
			});
			Logger.e(file_url);
			Logger.e(file_hash);
		}
	}

	@Override
	public void onFailure(int error) {
		// Failure leaves attachemntPath unchanged, so the task can still be submitted without this
		// file.
		if (mWaitDialog != null && mWaitDialog.isShowing()) {
			mWaitDialog.dismiss();
		}
		runOnUiThread(new Runnable() {
			@Override
			public void run() {
				Toast.show("加载附件失败！");
			}
		});
	}

	@Override
	public void onSucceed(int what, Response<BaseResultBean> response) {
		super.onSucceed(what, response);
		// 新建任务
		if (response.get().getCode() == 0) {
			Toast.show(response.get().getInfo());
			// 更改缓存的任务列表
			if (SharedPreferencesManager.getInstance().getId().equals(responsibilityId)) {
				updateWidget(response);
			}
			Intent intent = new Intent();
			setResult(RESULT_OK, intent);
			finish();
		}
	}

	private void updateWidget(Response<BaseResultBean> response) {
		// The response data is parsed to get the new task's id. The cached entry is
		// "id:title:content", for example "42:Inspect:Check line", built from the form as it is
		// now.
		AddTaskBean addTaskBean = JSON.parseObject(response.get().getData(), AddTaskBean.class);
		StringBuffer sB = new StringBuffer();
		sB.append(addTaskBean.getId()).append(":")
		.append(et_in_addTaskActivity_of_taskName.getText().toString().trim()).append(":")
		.append(et_in_addTaskActivity_of_taskContent.getText().toString().trim());
		// The set from getTasks is copied before the new entry is added, and the copy is written
		// back. An identical string already in the set is not added twice.
		Set<String> tasks = new HashSet<>(SharedPreferencesManager.getInstance().getTasks());
		tasks.add(sB.toString());
		SharedPreferencesManager.getInstance().setTasks(tasks);
		// Receivers registered for this action can reload the cached task set that was just saved.
		Intent intent = new Intent("com.gartavio.action.widget.content_update");
		sendBroadcast(intent);
	}

	// 新建任务请求
	private RestRequest<BaseResultBean> addTaskRequest;

	private void addTask() {
		// Every parameter is read at submit time. leader and member may be null if no picker
		// result was received, and attachment contains only uploads that have finished.
		addTaskRequest = new BaseJsonRequest(URL.URL_GET_ADD_TASK_INFO);
		addTaskRequest.add("user", SharedPreferencesManager.getInstance().getId());
		addTaskRequest.add("password", SharedPreferencesManager.getInstance().getSecrete());
		addTaskRequest.add("title", et_in_addTaskActivity_of_taskName.getText().toString().trim());
		addTaskRequest.add("content", et_in_addTaskActivity_of_taskContent.getText().toString().trim());
		addTaskRequest.add("ticket", et_in_addTaskActivity_of_workTicket_number.getText().toString().trim());
		addTaskRequest.add("starttime", tv_in_addTaskActivity_of_startTime.getText().toString().trim());
		addTaskRequest.add("endtime", tv_in_addTaskActivity_of_endTime.getText().toString().trim());
		addTaskRequest.add("leader", responsibilityId);
		addTaskRequest.add("member", memberIds);
		addTaskRequest.add("loop", loop);
		addTaskRequest.add("priority", priorityState);
		addTaskRequest.add("attachment", attachemntPath);
		// Sent with ADD_TASK_INFO as its what code; the response arrives in onSucceed.
		CallServer.getRequestInstance().add(this, ADD_TASK_INFO, addTaskRequest, this, false, true);
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		// A request still in flight is cancelled when the activity is destroyed.
		if (addTaskRequest != null) {
			addTaskRequest.cancel(true);
		}
	}
}
