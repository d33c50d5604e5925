/*
 * Shows one conversation, either with one peer or with a group, and lets the user send text, voice
 * clips and picked files. Stored messages are read page by page from local storage through
 * FileUtils into meList, and MessageAdapter draws that list as eight row kinds. Text goes straight
 * to sendMsg. Voice clips and files go first to FileUploader, whose uploadOver callback fixes the
 * message type and then calls sendMsg with a "hash/name" path. sendMsg saves the JSON locally,
 * broadcasts it inside this package and appends it to the list, while UpdateIMReceiver appends
 * incoming messages that belong to this conversation. The msgType and isVoice fields are shared by
 * the recording, picking, upload and send paths, and openChat is set only while the screen is in
 * the foreground.
 */
package com.gartavio.naoban.im;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.graphics.drawable.AnimationDrawable;
import android.media.MediaPlayer;
import android.os.Build;
import android.os.Bundle;
import android.os.Parcelable;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.Constant;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.activity.contacts.MemberActivity;
import com.gartavio.naoban.activity.workspace.user.FriendInfoActivity;
import com.gartavio.naoban.bean.MemberBean;
import com.gartavio.naoban.im.bean.MessageBean;
import com.gartavio.naoban.im.common.MediaManager;
import com.gartavio.naoban.im.view.AudioRecordButton;
import com.gartavio.naoban.im.view.xlistview.XListView;
import com.gartavio.naoban.listener.BaseCallBack;
import com.gartavio.naoban.utils.common.CircleImageLoader;
import com.gartavio.naoban.utils.common.CommonUtils;
import com.gartavio.naoban.utils.common.DateUtils;
import com.gartavio.naoban.utils.common.StringUtils;
import com.gartavio.naoban.utils.common.Toast;
import com.gartavio.naoban.utils.core.FileUploader;
import com.gartavio.naoban.utils.core.FileUtils;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.gartavio.naoban.widget.dialog.WaitDialog;
import com.yolanda.nohttp.Logger;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Random;

public class ChatActivity extends Activity implements OnClickListener, XListView.IXListViewListener, BaseCallBack, FileUploader.FileUploaderListener {
    private Button btn_in_chatActivity_of_back, btn_in_chatActivity_of_right,
            btn_in_chatActivity_of_sendMsg;
    private XListView lv_in_chatActivity_of_msgContent;
    /**
     * Rows in display order, oldest first. loadLocalData puts each older page in front of the
     * list, while sendMsg, callBack and UpdateIMReceiver add to the end; MessageAdapter reads it
     * directly.
     */
    private List<MessageBean> meList = null;
    public MessageAdapter messageAdapter = null;
    private ImageView iv_in_chatActivity_of_addAttachment;
    private ImageView iv_in_chatActivity_of_voiceInput_state;
    private EditText content;
    private AudioRecordButton btnYuYin;
    private boolean voiceInput = false;
    /**
     * requestPage is the next local page loadLocalData will read. It starts at 1 and advances only
     * after a full page comes back.
     */
    private int totalSize = 0, requestPage = 1;
    /**
     * Whether a pull-to-refresh may read another page. loadLocalData clears it once a page comes
     * back shorter than FileUtils.PAGE_SIZE.
     */
    private boolean loadMore = true;
    private String receiver, receiverPortrait, receiverName;
    /**
     * Set only from the "members" extra. Its presence alone switches the screen into group mode,
     * and it is passed on unchanged to MemberActivity.
     */
    private List<MemberBean> members;
    /**
     * Request code for MemberActivity. An OK result sends the group id back to this screen's
     * caller and closes the screen.
     */
    private static final int GROUP_INFO = 200;
    private UpdateIMReceiver updateIMReceiver;
    private boolean group;
    /**
     * These are read once, when the activity object is built, so a later change in
     * SharedPreferencesManager is not seen by this screen. receiverId comes from the intent in
     * onCreate.
     */
    private String user = SharedPreferencesManager.getInstance().getUserName(),
            userId = SharedPreferencesManager.getInstance().getId(), userPortrait = SharedPreferencesManager.getInstance().getPortrait(),
            receiverId;
    private String voicePath;
    /**
     * Set when a recording finishes, so that uploadOver keeps the voice type instead of choosing
     * one from the file extension. sendMsg sets it back to false.
     */
    private boolean isVoice;
    /**
     * 正在看的聊天："group" + 群 id 或对方 id，没有时为 null；它的新消息不再发通知（MsgBrodCastReceiver）
     */
    static String openChat;
    protected WaitDialog mWaitDialog;

    /**
     * Wire type strings stored in each MessageBean. Each group variant contains "group", which
     * UpdateIMReceiver tests with contains(), and each type maps to one row kind in
     * getItemViewType.
     */
    public class MessageType {
        public static final String IM_MSG = "im:msg";

        public static final String IM_IMG = "im:img";

        public static final String IM_GROUP_MSG = "im_group:msg";

        public static final String IM_GROUP_IMG = "im_group:img";

        public static final String IM_VOICE = "im:voice";

        public static final String IM_GROUP_VOICE = "im_group:voice";

        public static final String IM_ATTACHMENT = "im:attachment";

        public static final String IM_GROUP_ATTACHMENT = "im_group:attachment";
    }

    /**
     * Type given to the next sendMsg. It is overwritten by the send button, the recorder callback,
     * the file picker result and uploadOver, so whichever path sets it last decides the type.
     */
    private String msgType = MessageType.IM_MSG;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_chat);
        btn_in_chatActivity_of_back = (Button) findViewById(R.id.btn_in_normalTitle_of_leftBtn);
        btn_in_chatActivity_of_right = (Button) findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        lv_in_chatActivity_of_msgContent = (XListView) findViewById(R.id.lv_in_chatActivity_of_msgContent);
        btn_in_chatActivity_of_sendMsg = (Button) findViewById(R.id.btn_in_chatActivity_of_sendMsg);
        content = (EditText) findViewById(R.id.et_in_chatActivity_of_msgInput);
        btnYuYin = (AudioRecordButton) findViewById(R.id.btn_in_chatActivity_of_record);
        iv_in_chatActivity_of_voiceInput_state = (ImageView) findViewById(R.id.iv_in_chatActivity_of_voiceInput_state);
        meList = new ArrayList<MessageBean>();
        messageAdapter = new MessageAdapter(ChatActivity.this);
        // Each extra is optional; a missing one leaves its field null.
        if (getIntent().hasExtra("receiver")) {
            receiver = getIntent().getStringExtra("receiver");
        }
        if (getIntent().hasExtra("receiverPortrait")) {
            receiverPortrait = getIntent().getStringExtra("receiverPortrait");
        }
        if (getIntent().hasExtra("receiverName")) {
            receiverName = getIntent().getStringExtra("receiverName");
        }
        if (getIntent().hasExtra("receiverId")) {
            receiverId = getIntent().getStringExtra("receiverId");
        }
        // Group mode depends only on whether this extra is present, not on its contents.
        if (getIntent().hasExtra("members")) {
            members = getIntent().getParcelableArrayListExtra("members");
            group = true;
        }
        ((TextView) findViewById(R.id.tv_in_normalTitle_of_title)).setText(receiverName);
        lv_in_chatActivity_of_msgContent.setAdapter(messageAdapter);
        btn_in_chatActivity_of_sendMsg.setOnClickListener(this);
        iv_in_chatActivity_of_addAttachment = (ImageView) findViewById(R.id.iv_in_chatActivity_of_addAttachment);
        iv_in_chatActivity_of_addAttachment.setOnClickListener(this);
        iv_in_chatActivity_of_voiceInput_state.setOnClickListener(this);
        btn_in_chatActivity_of_back.setOnClickListener(this);
        btn_in_chatActivity_of_right.setOnClickListener(this);
        lv_in_chatActivity_of_msgContent.setPullRefreshEnable(true);
        lv_in_chatActivity_of_msgContent.setXListViewListener(this);
        btn_in_chatActivity_of_right.setVisibility(View.VISIBLE);
        btn_in_chatActivity_of_right.setText("详情");
        // When recording stops, the voice type and flag are set before the upload starts. When the
        // upload finishes, uploadOver keeps the voice type and sends the uploaded path instead of
        // the local file path.
        btnYuYin.setAudioFinishRecorderListener(new AudioRecordButton.AudioFinishRecorderListener() {
            @Override
            public void onFinished(float seconds, String filePath) {
                Logger.e(filePath);
                if (group) {
                    msgType = MessageType.IM_GROUP_VOICE;
                } else {
                    msgType = MessageType.IM_VOICE;
                }
                isVoice = true;
                voicePath = filePath;
                FileUploader.uploadFile(new File(filePath), ChatActivity.this);
            }
        });
        // The first page is loaded before the update receiver is registered, so the history is in
        // meList before any live message is added.
        loadLocalData();
        updateIMReceiver = new UpdateIMReceiver();
        IntentFilter filter = new IntentFilter(UpdateIMReceiver.UPDATE_IM_MESSAGE);
        // From API 33 the exported flag is passed. NOT_EXPORTED means only this app can deliver
        // the update action. Older releases take no flag; there a permission that only this app
        // holds does the same.
        if (Build.VERSION.SDK_INT >= 33) {
            registerReceiver(updateIMReceiver, filter, Context.RECEIVER_NOT_EXPORTED);
        } else {
            registerReceiver(updateIMReceiver, filter, getPackageName() + ".permission.CHAT", null);
        }
        // For the receiver id "1", the voice toggle and attachment button are hidden, leaving text
        // as the only way to send.
        if (receiverId.equals("1")) {
            iv_in_chatActivity_of_voiceInput_state.setVisibility(View.GONE);
            iv_in_chatActivity_of_addAttachment.setVisibility(View.GONE);
        }
    }

    /**
     * Reads page requestPage of the stored JSON lines for this conversation. Group chats use the
     * key ChatConstant.GROUP + id, the same key sendMsg saves under. Each call puts the page in
     * front of what is already shown.
     */
    private void loadLocalData() {
        List<String> list;
        if (group) {
            list = FileUtils.getMsg(this, SharedPreferencesManager.getInstance().getId(), ChatConstant.GROUP + receiverId, requestPage);
        } else {
            list = FileUtils.getMsg(this, SharedPreferencesManager.getInstance().getId(), receiverId, requestPage);
        }
        // Walking backwards and inserting at 0 keeps the page's own order. With list [a,b,c] and
        // meList [d], the steps give [c,d], then [b,c,d], then [a,b,c,d].
        for (int i = list.size() - 1; i >= 0; i--) {
            MessageBean msg = JSON.parseObject(list.get(i), MessageBean.class);
            meList.add(0, msg);
        }
        messageAdapter.notifyDataSetChanged();
        // The list jumps to the last row on every load, including the older pages loaded by a
        // pull-to-refresh.
        lv_in_chatActivity_of_msgContent.setSelection(lv_in_chatActivity_of_msgContent.getCount() - 1);
        // A full page means more may follow, so requestPage moves from 1 to 2 and so on. If the
        // total is an exact multiple of PAGE_SIZE, one more read returns nothing and only then
        // clears loadMore.
        if (list.size() == FileUtils.PAGE_SIZE) {
            loadMore = true;
            requestPage++;
        } else {
            loadMore = false;
        }
    }

    @Override
    public void onClick(View v) {
        if (v.getId() == R.id.btn_in_chatActivity_of_sendMsg) {
            // Only an exactly empty box is ignored; whitespace-only text is sent.
            if (!("").equals(content.getText().toString())) {
                // An upload still under way (a voice clip) keeps its type and voice flag.
                String uploadType = msgType;
                boolean uploadVoice = isVoice;
                if (group) {
                    msgType = MessageType.IM_GROUP_MSG;
                } else {
                    msgType = MessageType.IM_MSG;
                }
                sendMsg(content.getText().toString());
                // sendMsg resets isVoice to false, so both values are put back afterwards. A later
                // uploadOver then still sees the type and voice flag that were set before the
                // upload.
                msgType = uploadType;
                isVoice = uploadVoice;
                content.setText("");
            }
        } else if (v.getId() == R.id.iv_in_chatActivity_of_voiceInput_state) {
            // When true, the text box is showing and a click switches to the record button; when
            // false, a click switches back. The initial false means the first click takes the
            // text-box branch.
            if (voiceInput) {
                iv_in_chatActivity_of_voiceInput_state.setBackgroundResource(R.drawable.yunyin1);
                btnYuYin.setVisibility(View.VISIBLE);
                content.setVisibility(View.GONE);
                // The soft keyboard is hidden only when the window has no explicit soft-input
                // state set.
                if (getWindow().getAttributes().softInputMode == WindowManager.LayoutParams.SOFT_INPUT_STATE_UNSPECIFIED) {
                    getWindow().setSoftInputMode(
                            WindowManager.LayoutParams.SOFT_INPUT_STATE_HIDDEN);
                }
                voiceInput = false;
            } else {
                iv_in_chatActivity_of_voiceInput_state.setBackgroundResource(R.drawable.yuyin0);
                btnYuYin.setVisibility(View.GONE);
                content.setVisibility(View.VISIBLE);
                voiceInput = true;
            }
        } else if (v.getId() == R.id.btn_in_normalTitle_of_leftBtn) {
            finish();
        } else if (v.getId() == R.id.btn_in_normalTitle_of_rightBtn) {
            // The detail button opens the member list for a group, with the members and the
            // numeric group id, or the friend profile for a peer.
            if (group) {
                Intent intent = new Intent(this, MemberActivity.class);
                intent.putParcelableArrayListExtra("members", (ArrayList<? extends Parcelable>) members);
                intent.putExtra("groupId", Integer.parseInt(receiverId));
                startActivityForResult(intent, GROUP_INFO);
            } else {
                Intent intent = new Intent(this, FriendInfoActivity.class);
                intent.putExtra("friendId",receiverId);
                startActivity(intent);
            }
        } else if (v.getId() == R.id.iv_in_chatActivity_of_addAttachment) {
            // The chosen file comes back through onActivityResult under
            // CommonUtils.PICK_FILE_REQUEST.
            CommonUtils.pickFile(this);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Cancelled or failed results are ignored for both request codes.
        if (resultCode == RESULT_OK) {
            if (requestCode == CommonUtils.PICK_FILE_REQUEST) {
                File file;
                // From KITKAT on, the content Uri is resolved with the newer helper; earlier
                // releases use the older one.
                if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT) {
                    file = new File(CommonUtils.getPathFromUriNew(this, data.getData()));
                } else {
                    file = new File(CommonUtils.getPathFromUri(this, data.getData()));
                }
                // File.length() returns 0 both for an empty file and for a path that does not
                // exist, so both cases end in the toast instead of an upload.
                if (file.length() != 0) {
                    // The dialog is dismissed in uploadOver or onFailure. The attachment type set
                    // here may still become an image type in uploadOver, based on the file
                    // extension.
                    showWaitDialog();
                    if (group) {
                        msgType = MessageType.IM_GROUP_ATTACHMENT;
                    } else {
                        msgType = MessageType.IM_ATTACHMENT;
                    }
                    FileUploader.uploadFile(file, this);
                } else {
                    Toast.show("你选择的文件为空！请重新选择！");
                }
            } else if (requestCode == GROUP_INFO) {
                Intent intent = new Intent();
                intent.putExtra("groupId", Integer.parseInt(receiverId));
                setResult(RESULT_OK, intent);
                finish();
            }
        }
    }

    /**
     * A pull-down loads the next older page while more remain. Both list indicators are stopped
     * even when nothing was loaded.
     */
    @Override
    public void onRefresh() {
        if (loadMore) {
            loadLocalData();
        }
        lv_in_chatActivity_of_msgContent.stopLoadMore();
        lv_in_chatActivity_of_msgContent.stopRefresh();
    }

    @Override
    public void onLoadMore() {
    }

    /**
     * Parses the first argument as message JSON and appends it. Unlike sendMsg, it neither saves
     * the message nor scrolls to it.
     */
    @Override
    public void callBack(Object... objs) {
        MessageBean msg = JSON.parseObject(objs[0].toString(), MessageBean.class);
        meList.add(msg);
        messageAdapter.notifyDataSetChanged();
    }

    /**
     * Builds the list rows from meList: text, image, attachment or voice, each on the left for
     * others or on the right for the current user. ListView reuses a row only for the same view
     * type, so each reused row's tag holds the matching holder.
     */
    class MessageAdapter extends BaseAdapter {
        protected static final String TAG = "MessageAdapter";
        private Context context;
        private static final int LEFT_ITEM = 0;
        private static final int RIGHT_ITEM = 1;
        private static final int LEFT_IMG_ITEM = 2;
        private static final int RIGHT_IMG_ITEM = 3;
        private static final int LEFT_ATTACHMENT_ITEM = 4;
        private static final int RIGHT_ATTACHMENT_ITEM = 5;
        private static final int LEFT_VOICE_ITEM = 6;
        private static final int RIGHT_VOICE_ITEM = 7;
        /**
         * Limits for the voice bar width: 70% and 15% of the screen width. On a 1080 px wide
         * screen, these give 756 and 162.
         */
        private int mMaxItemWith;
        private int mMinItemWith;

        @Override
        public int getViewTypeCount() {
            // This count must cover every value getItemViewType returns, which are 0 to 7.
            return 8;
        }

        /**
         * Text, voice and image types are tested in that order, and any other type falls through
         * to an attachment row. The side depends on whether the sender id equals this user's id.
         */
        @Override
        public int getItemViewType(int position) {
            MessageBean message = meList.get(position);
            if (message.getType().equals(MessageType.IM_MSG) ||
                    message.getType().equals(MessageType.IM_GROUP_MSG)) {
                return message.getSenderId().equals(userId) ? RIGHT_ITEM : LEFT_ITEM;
            } else if (message.getType().equals(MessageType.IM_GROUP_VOICE) ||
                    message.getType().equals(MessageType.IM_VOICE)) {
                return message.getSenderId().equals(userId) ? RIGHT_VOICE_ITEM : LEFT_VOICE_ITEM;
            } else if (message.getType().equals(MessageType.IM_IMG) ||
                    message.getType().equals(MessageType.IM_GROUP_IMG)) {
                return message.getSenderId().equals(userId) ? RIGHT_IMG_ITEM : LEFT_IMG_ITEM;
            }
            return message.getSenderId().equals(userId) ? RIGHT_ATTACHMENT_ITEM : LEFT_ATTACHMENT_ITEM;
        }

        public MessageAdapter(Context context) {
            this.context = context;
            WindowManager wManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            DisplayMetrics outMetrics = new DisplayMetrics();

            wManager.getDefaultDisplay().getMetrics(outMetrics);

            mMaxItemWith = (int) (outMetrics.widthPixels * 0.7f);
            mMinItemWith = (int) (outMetrics.widthPixels * 0.15f);
        }

        @Override
        public int getCount() {
            return meList.size() != 0 ? meList.size() : 0;
        }

        @Override
        public Object getItem(int position) {
            return meList.get(position);
        }

        @Override
        public long getItemId(int position) {
            return position;
        }

        /**
         * A new row is inflated and its holder stored as the tag; a recycled row gets its holder
         * back from the tag. Both branches then bind the same data, so a change to one case has to
         * be made in both.
         */
        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            LeftItemViewHolder leftHolder = new LeftItemViewHolder();
            RightItemViewHolder rightHolder = new RightItemViewHolder();
            LeftImageViewHolder leftimgHolder = new LeftImageViewHolder();
            LeftAttachmentViewHolder leftAttachmentViewHolder = new LeftAttachmentViewHolder();
            RightImageViewHolder rightimgHolder = new RightImageViewHolder();
            RightAttachmentViewHolder rightAttachmentViewHolder = new RightAttachmentViewHolder();
            LeftVoiceViewHolder leftVoiceViewHolder = new LeftVoiceViewHolder();
            RightVoiceViewHolder rightVoiceViewHolder = new RightVoiceViewHolder();
            final MessageBean baseMessage = meList.get(position);
            if (convertView == null) {
                switch (getItemViewType(position)) {
                    case LEFT_IMG_ITEM:
                        convertView = LayoutInflater.from(this.context).inflate(
                                R.layout.left_img_item_in_im, null);
                        leftimgHolder.head_in_img_item = (ImageView) convertView.findViewById(R.id.im_userhead);
                        leftimgHolder.img_in_img_item = (ImageView) convertView.findViewById(R.id.img_in_img_item);
                        convertView.setTag(leftimgHolder);
                        setAttachmentItem(leftimgHolder.img_in_img_item, baseMessage.getContent());
                        // For the receiver id "2", incoming rows show a fixed icon instead of the
                        // sender's portrait.
                        if (receiverId.equals("2")) {
                            leftimgHolder.head_in_img_item.setBackgroundResource(R.mipmap.ic_of_service);
                        } else {
                            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(leftimgHolder.head_in_img_item,
                                    R.mipmap.icon_of_default_user_photo_in_message, baseMessage.getSenderPortrait());
                        }
                        // Image rows load the picture from URL.URL_FILE_PATH plus the rebuilt
                        // stored path.
                        CircleImageLoader.getInstance(getApplicationContext()).loadRect(leftimgHolder.img_in_img_item,
                                R.drawable.icon_of_picture_in_im, URL.URL_FILE_PATH + StringUtils.rebuildUrl(baseMessage.getContent()));
                        break;
                    case RIGHT_IMG_ITEM:
                        convertView = LayoutInflater.from(this.context).inflate(
                                R.layout.right_img_item_in_im, null);
                        rightimgHolder.head_in_img_item = (ImageView) convertView.findViewById(R.id.im_userhead);
                        rightimgHolder.img_in_img_item = (ImageView) convertView.findViewById(R.id.img_in_img_item);
                        convertView.setTag(rightimgHolder);
                        setAttachmentItem(rightimgHolder.img_in_img_item, baseMessage.getContent());
                        CircleImageLoader.getInstance(getApplicationContext()).loadCircle(rightimgHolder.head_in_img_item,
                                R.mipmap.icon_of_default_user_photo_in_message, userPortrait);
                        CircleImageLoader.getInstance(getApplicationContext()).loadRect(rightimgHolder.img_in_img_item,
                                R.drawable.icon_of_picture_in_im, URL.URL_FILE_PATH + StringUtils.rebuildUrl(baseMessage.getContent()));
                        break;
                    case LEFT_ATTACHMENT_ITEM:
                        convertView = LayoutInflater.from(this.context).inflate(
                                R.layout.left_attachment_item_in_im, null);
                        leftAttachmentViewHolder.head_in_img_item = (ImageView) convertView.findViewById(R.id.im_userhead);
                        leftAttachmentViewHolder.img_in_attachment_item = (ImageView) convertView.findViewById(R.id.img_in_attachment_item);
                        leftAttachmentViewHolder.tv_in_attachment_item = (TextView) convertView.findViewById(R.id.tv_in_attachment_item);
                        convertView.setTag(leftAttachmentViewHolder);
                        if (receiverId.equals("2")) {
                            leftAttachmentViewHolder.head_in_img_item.setBackgroundResource(R.mipmap.ic_of_service);
                        } else {
                            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(leftAttachmentViewHolder.head_in_img_item,
                                    R.mipmap.icon_of_default_user_photo_in_message, baseMessage.getSenderPortrait());
                        }
                        // The shown name is the second "/"-separated part of the "hash/name"
                        // content built in uploadOver. For "h/report.pdf", it shows "report.pdf".
                        leftAttachmentViewHolder.tv_in_attachment_item.setText(baseMessage.getContent().split("/")[1]);
                        setAttachmentItem(leftAttachmentViewHolder.img_in_attachment_item, baseMessage.getContent());
                        break;
                    case RIGHT_ATTACHMENT_ITEM:
                        convertView = LayoutInflater.from(this.context).inflate(
                                R.layout.right_attachment_item_in_im, null);
                        rightAttachmentViewHolder.head_in_img_item = (ImageView) convertView.findViewById(R.id.im_userhead);
                        rightAttachmentViewHolder.img_in_attachment_item = (ImageView) convertView.findViewById(R.id.img_in_attachment_item);
                        rightAttachmentViewHolder.tv_in_attachment_item = (TextView) convertView.findViewById(R.id.tv_in_attachment_item);
                        convertView.setTag(rightAttachmentViewHolder);
                        CircleImageLoader.getInstance(getApplicationContext()).loadCircle(rightAttachmentViewHolder.head_in_img_item,
                                R.mipmap.icon_of_default_user_photo_in_message, userPortrait);
                        rightAttachmentViewHolder.tv_in_attachment_item.setText(baseMessage.getContent().split("/")[1]);
                        setAttachmentItem(rightAttachmentViewHolder.img_in_attachment_item, baseMessage.getContent());
                        break;
                    case LEFT_ITEM:
                        convertView = LayoutInflater.from(this.context).inflate(
                                R.layout.left_msg_item_in_im, null);
                        leftHolder.content_in_left_item = (TextView) convertView
                                .findViewById(R.id.item_im_content);
                        leftHolder.head_in_left_item = (ImageView) convertView
                                .findViewById(R.id.im_userhead);
                        convertView.setTag(leftHolder);
                        leftHolder.content_in_left_item.setVisibility(View.VISIBLE);
                        leftHolder.content_in_left_item.setText(baseMessage.getContent());
                        if (receiverId.equals("2")) {
                            leftHolder.head_in_left_item.setBackgroundResource(R.mipmap.ic_of_service);
                        } else {
                            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(leftHolder.head_in_left_item,
                                    R.mipmap.icon_of_default_user_photo_in_message, baseMessage.getSenderPortrait());
                        }
                        break;
                    case RIGHT_ITEM:
                        convertView = LayoutInflater.from(this.context).inflate(
                                R.layout.right_msg_item_in_im, null);
                        rightHolder.content_in_right_item = (TextView) convertView
                                .findViewById(R.id.item_im_content);
                        rightHolder.head_in_right_item = (ImageView) convertView
                                .findViewById(R.id.im_userhead);
                        convertView.setTag(rightHolder);
                        rightHolder.content_in_right_item.setVisibility(View.VISIBLE);
                        rightHolder.content_in_right_item.setText(baseMessage.getContent());
                        CircleImageLoader.getInstance(getApplicationContext()).loadCircle(rightHolder.head_in_right_item,
                                R.mipmap.icon_of_default_user_photo_in_message, userPortrait);
                        break;
                    case LEFT_VOICE_ITEM:
                        convertView = LayoutInflater.from(this.context).inflate(
                                R.layout.left_voice_item_in_im, null);
                        leftVoiceViewHolder.head_in_voice_item = (ImageView) convertView
                                .findViewById(R.id.im_userhead);
                        leftVoiceViewHolder.voice_bar_in_left_item = (RelativeLayout) convertView
                                .findViewById(R.id.recorder_length);
                        leftVoiceViewHolder.voice_in_left_item = convertView.findViewById(R.id.id_recorder_anim);
                        convertView.setTag(leftVoiceViewHolder);
                        if (receiverId.equals("2")) {
                            leftVoiceViewHolder.head_in_voice_item.setBackgroundResource(R.mipmap.ic_of_service);
                        } else {
                            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(leftVoiceViewHolder.head_in_voice_item,
                                    R.mipmap.icon_of_default_user_photo_in_message, baseMessage.getSenderPortrait());
                        }
                        // Incoming voice rows use sound3 when idle and play while playing;
                        // outgoing rows use sound6 and play1.
                        setVoiceItem(leftVoiceViewHolder.voice_bar_in_left_item, leftVoiceViewHolder.voice_in_left_item, R.drawable.sound3, R.drawable.play, baseMessage);
                        break;
                    case RIGHT_VOICE_ITEM:
                        convertView = LayoutInflater.from(this.context).inflate(
                                R.layout.right_voice_item_in_im, null);
                        rightVoiceViewHolder.head_in_voice_item = (ImageView) convertView
                                .findViewById(R.id.im_userhead);
                        rightVoiceViewHolder.voice_bar_in_right_item = (RelativeLayout) convertView
                                .findViewById(R.id.recorder_length);
                        rightVoiceViewHolder.voice_in_right_item = convertView.findViewById(R.id.id_recorder_anim);
                        convertView.setTag(rightVoiceViewHolder);
                        CircleImageLoader.getInstance(getApplicationContext()).loadCircle(rightVoiceViewHolder.head_in_voice_item,
                                R.mipmap.icon_of_default_user_photo_in_message, userPortrait);
                        setVoiceItem(rightVoiceViewHolder.voice_bar_in_right_item, rightVoiceViewHolder.voice_in_right_item, R.drawable.sound6, R.drawable.play1, baseMessage);
                        break;
                }
            } else {
                switch (getItemViewType(position)) {
                    case LEFT_ITEM:
                        leftHolder = (LeftItemViewHolder) convertView.getTag();
                        if (receiverId.equals("2")) {
                            leftHolder.head_in_left_item.setBackgroundResource(R.mipmap.ic_of_service);
                        } else {
                            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(leftHolder.head_in_left_item,
                                    R.mipmap.icon_of_default_user_photo_in_message, baseMessage.getSenderPortrait());
                        }
                        leftHolder.content_in_left_item.setVisibility(View.VISIBLE);
                        leftHolder.content_in_left_item.setText(baseMessage.getContent());
                        break;
                    case RIGHT_ITEM:
                        rightHolder = (RightItemViewHolder) convertView.getTag();
                        CircleImageLoader.getInstance(getApplicationContext()).loadCircle(rightHolder.head_in_right_item,
                                R.mipmap.icon_of_default_user_photo_in_message, userPortrait);
                        rightHolder.content_in_right_item.setVisibility(View.VISIBLE);
                        rightHolder.content_in_right_item.setText(baseMessage.getContent());
                        break;
                    case LEFT_IMG_ITEM:
                        leftimgHolder = (LeftImageViewHolder) convertView.getTag();
                        if (receiverId.equals("2")) {
                            leftimgHolder.head_in_img_item.setBackgroundResource(R.mipmap.ic_of_service);
                        } else {
                            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(leftimgHolder.head_in_img_item,
                                    R.mipmap.icon_of_default_user_photo_in_message, baseMessage.getSenderPortrait());
                        }
                        CircleImageLoader.getInstance(getApplicationContext()).loadRect(leftimgHolder.img_in_img_item,
                                R.drawable.icon_of_picture_in_im, URL.URL_FILE_PATH +
                                        StringUtils.rebuildUrl(baseMessage.getContent()));
                        setAttachmentItem(leftimgHolder.img_in_img_item, baseMessage.getContent());
                        break;
                    case RIGHT_IMG_ITEM:
                        rightimgHolder = (RightImageViewHolder) convertView.getTag();
                        CircleImageLoader.getInstance(getApplicationContext()).loadCircle(rightimgHolder.head_in_img_item,
                                R.mipmap.icon_of_default_user_photo_in_message, userPortrait);
                        CircleImageLoader.getInstance(getApplicationContext()).loadRect(rightimgHolder.img_in_img_item,
                                R.drawable.icon_of_picture_in_im, URL.URL_FILE_PATH +
                                        StringUtils.rebuildUrl(baseMessage.getContent()));
                        setAttachmentItem(rightimgHolder.img_in_img_item, baseMessage.getContent());
                        break;
                    case LEFT_ATTACHMENT_ITEM:
                        leftAttachmentViewHolder = (LeftAttachmentViewHolder) convertView.getTag();
                        if (receiverId.equals("2")) {
                            leftAttachmentViewHolder.head_in_img_item.setBackgroundResource(R.mipmap.ic_of_service);
                        } else {
                            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(leftAttachmentViewHolder.head_in_img_item,
                                    R.mipmap.icon_of_default_user_photo_in_message, baseMessage.getSenderPortrait());
                        }
                        leftAttachmentViewHolder.tv_in_attachment_item.setText(baseMessage.getContent().split("/")[1]);
                        setAttachmentItem(leftAttachmentViewHolder.img_in_attachment_item, baseMessage.getContent());
                        break;
                    case RIGHT_ATTACHMENT_ITEM:
                        rightAttachmentViewHolder = (RightAttachmentViewHolder) convertView.getTag();
                        CircleImageLoader.getInstance(getApplicationContext()).loadCircle(rightAttachmentViewHolder.head_in_img_item,
                                R.mipmap.icon_of_default_user_photo_in_message, userPortrait);
                        rightAttachmentViewHolder.tv_in_attachment_item.setText(baseMessage.getContent().split("/")[1]);
                        setAttachmentItem(rightAttachmentViewHolder.img_in_attachment_item, baseMessage.getContent());
                        break;
                    case LEFT_VOICE_ITEM:
                        leftVoiceViewHolder = (LeftVoiceViewHolder) convertView.getTag();
                        if (receiverId.equals("2")) {
                            leftVoiceViewHolder.head_in_voice_item.setBackgroundResource(R.mipmap.ic_of_service);
                        } else {
                            CircleImageLoader.getInstance(getApplicationContext()).loadCircle(leftVoiceViewHolder.head_in_voice_item,
                                    R.mipmap.icon_of_default_user_photo_in_message, baseMessage.getSenderPortrait());
                        }
                        setVoiceItem(leftVoiceViewHolder.voice_bar_in_left_item, leftVoiceViewHolder.voice_in_left_item, R.drawable.sound3, R.drawable.play, baseMessage);
                        break;
                    case RIGHT_VOICE_ITEM:
                        rightVoiceViewHolder = (RightVoiceViewHolder) convertView.getTag();
                        CircleImageLoader.getInstance(getApplicationContext()).loadCircle(rightVoiceViewHolder.head_in_voice_item,
                                R.mipmap.icon_of_default_user_photo_in_message, userPortrait);
                        setVoiceItem(rightVoiceViewHolder.voice_bar_in_right_item, rightVoiceViewHolder.voice_in_right_item, R.drawable.sound6, R.drawable.play1, baseMessage);
                        break;
                }
            }
            return convertView;
        }

        /**
         * Shared by every voice row: the animation now running, the view it runs on, and that
         * view's resting drawable.
         */
        private AnimationDrawable anim;
        private View viewanim;
        private int viewanimResId;

        /**
         * Sets the bar width, shows the resting drawable, and adds a click handler that plays the
         * clip from the server while the row's icon is animated.
         */
        private void setVoiceItem(RelativeLayout voice_bar_in_left_item, final View view, final int resId, final int playId, MessageBean msg) {
            final String voice = msg.getContent();
            ViewGroup.LayoutParams params = voice_bar_in_left_item
                    .getLayoutParams();

            Random random = new Random();
            // The width comes from a random value, not from the clip length, so it changes each
            // time the row is bound. With n = 30 on a 1080 px screen, it is 162 + 756 / 60 * 30 =
            // 540.
            int simulateWid = random.nextInt(60);

            params.width = (int) (mMinItemWith + (mMaxItemWith / 60f) * simulateWid);
            voice_bar_in_left_item.setLayoutParams(params);

            view.setBackgroundResource(resId);
            voice_bar_in_left_item.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {

                    // Only one clip animates at a time. The view that was playing is reset and its
                    // animation stopped before this one starts. anim and viewanim (with its resting
                    // drawable) are shared by all rows.
                    if (anim != null) {
                        viewanim.setBackgroundResource(viewanimResId);
                        anim.stop();
                    }

                    viewanim = view;
                    viewanimResId = resId;
                    // The playing drawable has to be an AnimationDrawable, because the next line
                    // casts the background to one.
                    viewanim.setBackgroundResource(playId);
                    anim = (AnimationDrawable) viewanim.getBackground();

                    // Any clip already playing is paused before the new one starts.
                    MediaManager.pause();
                    MediaManager.playSound(URL.URL_FILE_PATH + StringUtils.rebuildUrl(voice),
                            new MediaPlayer.OnCompletionListener() {
                                @Override
                                public void onCompletion(MediaPlayer mp) {
                                    // When playback completes, the shared view gets this row's
                                    // resting drawable back and the shared animation stops.
                                    viewanim.setBackgroundResource(resId);
                                    anim.stop();
                                }
                            });
                    anim.start();
                }
            });
        }

        /**
         * Tapping the view opens the full file URL built from the stored path through
         * CommonUtils.startActionView.
         */
        public void setAttachmentItem(View view, final String path) {
            view.setOnClickListener(new OnClickListener() {

                @Override
                public void onClick(View v) {
                    CommonUtils.startActionView(ChatActivity.this, URL.URL_FILE_PATH + StringUtils.rebuildUrl(path));
                }
            });
        }

        /**
         * The holders keep each inflated row's child views, so that reuse does not call
         * findViewById again.
         */
        class LeftItemViewHolder {
            TextView content_in_left_item;
            ImageView head_in_left_item;
        }

        class LeftImageViewHolder {
            ImageView head_in_img_item;
            ImageView img_in_img_item;
        }

        class LeftVoiceViewHolder {
            ImageView head_in_voice_item;
            RelativeLayout voice_bar_in_left_item;
            View voice_in_left_item;
        }

        class LeftAttachmentViewHolder {
            ImageView head_in_img_item;
            ImageView img_in_attachment_item;
            TextView tv_in_attachment_item;
        }

        class RightImageViewHolder {
            ImageView head_in_img_item;
            ImageView img_in_img_item;
        }

        class RightVoiceViewHolder {
            ImageView head_in_voice_item;
            RelativeLayout voice_bar_in_right_item;
            View voice_in_right_item;
        }

        class RightAttachmentViewHolder {
            ImageView head_in_img_item;
            ImageView img_in_attachment_item;
            TextView tv_in_attachment_item;
        }

        class RightItemViewHolder {
            TextView content_in_right_item;
            ImageView head_in_right_item;
        }

    }

    /**
     * Builds a MessageBean from this screen's fields, the current msgType and the local time as
     * "yyyy-MM-dd HH:mm:ss". It stores the bean, hands it to the sender broadcast and shows it.
     * content is plain text or a "hash/name" upload path.
     */
    public void sendMsg(String content) {
        MessageBean msg = new MessageBean();
        msg.setSenderPortrait(userPortrait);
        msg.setReceiverPortrait(receiverPortrait);
        msg.setContent(content);
        msg.setReceiverUserName(receiver);
        msg.setReceiverName(receiverName);
        msg.setType(msgType);
        msg.setSenderRealName(SharedPreferencesManager.getInstance().getRealName());
        msg.setSenderUserName(user);
        msg.setSenderId(SharedPreferencesManager.getInstance().getId());
        msg.setTime(DateUtils.getNowDateStr("yyyy-MM-dd HH:mm:ss"));
        msg.setReceiverId(receiverId);
        // This second call overwrites the sender id set a few lines above, and both values come
        // from SharedPreferencesManager.
        msg.setSenderId(userId);
        Intent intent = new Intent("com.gartavio.naoban.im.sendMsg");
        // setPackage limits delivery of the send request to receivers in this app.
        intent.setPackage(getPackageName());
        // The target account is "naoban/<id>/group" or "naoban/<id>/peer". For example, group 15
        // gives "naoban/15/group".
        if (group) {
            intent.putExtra("targetAccount", "naoban/" + receiverId + "/group");
        } else {
            intent.putExtra("targetAccount", "naoban/" + receiverId + "/peer");
        }
        String jsonStr = JSON.toJSONString(msg);
        // The message is saved under the same key that loadLocalData reads, before it is
        // broadcast, so it shows up in history the next time the screen opens.
        if (group) {
            FileUtils.saveMsg(this, SharedPreferencesManager.getInstance().getId(), ChatConstant.GROUP + receiverId, jsonStr);
        } else {
            FileUtils.saveMsg(this, SharedPreferencesManager.getInstance().getId(), receiverId, jsonStr);
        }
        intent.putExtra("content", jsonStr);
        sendBroadcast(intent);
        meList.add(msg);
        messageAdapter.notifyDataSetChanged();
        lv_in_chatActivity_of_msgContent.setSelection(lv_in_chatActivity_of_msgContent.getCount() - 1);
        // Clearing the flag makes the next non-voice upload choose its type from the file
        // extension.
        isVoice = false;
    }

    /**
     * Adds pushed messages for this conversation and scrolls to them. In group mode, a message
     * must be of a group type, come from someone other than this user, and have this group as its
     * receiver. In peer mode, it must come from the other party and not be of a group type.
     */
    public class UpdateIMReceiver extends BroadcastReceiver {
        public final static String UPDATE_IM_MESSAGE = "com.gartavio.naoban.updateMsg";

        @Override
        public void onReceive(Context context, Intent intent) {
            if (UPDATE_IM_MESSAGE.equals(intent.getAction())) {
                if (intent.hasExtra("im_msg")) {
                    // The extra is read as a Parcelable MessageBean. Messages added here are not
                    // written to local storage by this screen.
                    MessageBean msg = intent.getParcelableExtra("im_msg");
                    if (group) {
                        if (!msg.getSenderId().equals(userId) && msg.getType().contains("group") &&
                                msg.getReceiverId().equals(receiverId)) {
                            meList.add(msg);
                            messageAdapter.notifyDataSetChanged();
                            lv_in_chatActivity_of_msgContent.setSelection(lv_in_chatActivity_of_msgContent.getCount() - 1);
                        }
                    } else {
                        if (msg.getSenderId().equals(receiverId) && !msg.getType().contains("group")) {
                            meList.add(msg);
                            messageAdapter.notifyDataSetChanged();
                            lv_in_chatActivity_of_msgContent.setSelection(lv_in_chatActivity_of_msgContent.getCount() - 1);
                        }
                    }
                } else {
                    // Reached when the update action arrives without an "im_msg" extra; the
                    // message is only logged.
                    Logger.e("没有正确接收到更新的消息");
                }
            }
        }
    }

    /**
     * The dialog is created on first use and then reused for later uploads.
     */
    protected void showWaitDialog() {
        if (mWaitDialog == null) {
            mWaitDialog = new WaitDialog(this);
        }
        mWaitDialog.show();
    }

    @Override
    public void uploadProgress(int progress) {

    }

    @Override
    public void uploadOver(String file_url, String file_name, String file_hash) {
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
        }
        if (TextUtils.isEmpty(file_url)) {
            Logger.e("upload file failed! file_url is null!");
        } else {
            String attachmentPath = file_hash + "/" + file_name;
            // The part after the last dot is checked against Constant.PICTURES with exact string
            // matching. "photo.jpg" splits into [photo, jpg]; a name with no dot, such as
            // "README", gives one part and becomes an attachment.
            String[] fileNameParts = file_name.split("\\.");
            if (!isVoice) {
                if (fileNameParts.length >= 2) {
                    if (Arrays.asList(Constant.PICTURES).contains(fileNameParts[fileNameParts.length - 1])) {
                        if (group) {
                            msgType = MessageType.IM_GROUP_IMG;
                        } else {
                            msgType = MessageType.IM_IMG;
                        }
                    } else {
                        if (group) {
                            msgType = MessageType.IM_GROUP_ATTACHMENT;
                        } else {
                            msgType = MessageType.IM_ATTACHMENT;
                        }
                    }
                } else {
                    if (group) {
                        msgType = MessageType.IM_GROUP_ATTACHMENT;
                    } else {
                        msgType = MessageType.IM_ATTACHMENT;
                    }
                }

            }
            // sendMsg changes the adapter and the list view, so it runs on the UI thread. Only
            // attachments and pictures get a toast; voice clips are sent without one.
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    if (msgType.equals(MessageType.IM_ATTACHMENT) || msgType.equals(MessageType.IM_GROUP_ATTACHMENT)) {
                        Toast.show("附件发送成功！");
                    } else if (msgType.equals(MessageType.IM_IMG) || msgType.equals(MessageType.IM_GROUP_IMG)) {
                        Toast.show("照片发送成功！");
                    }
                    sendMsg(attachmentPath);
                }
            });
            Logger.e(file_url);
            Logger.e(file_hash);
        }
    }

    /**
     * The wait dialog is dismissed and a toast is shown on the UI thread. msgType and isVoice keep
     * their values, so the next send starts from whatever they hold.
     */
    @Override
    public void onFailure(int responseCode) {
        if (mWaitDialog != null) {
            if (mWaitDialog.isShowing()) {
                mWaitDialog.dismiss();
            }
        }
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                Toast.show("加载附件失败！");
            }
        });
    }

    @Override
    protected void onPause() {
        super.onPause();
        // Cleared whenever the screen leaves the foreground, so this chat's messages produce
        // notifications again.
        openChat = null;
    }

    @Override
    protected void onResume() {
        super.onResume();
        // Uses the same key format as the local storage key: the group prefix plus the id, or the
        // bare peer id.
        openChat = group ? ChatConstant.GROUP + receiverId : receiverId;
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Pairs with the registration in onCreate; the receiver stays active until the activity is
        // destroyed.
        unregisterReceiver(updateIMReceiver);
    }
}
