/*
 * Runs the user-centre screens under Robolectric against the test server held by the base class,
 * and checks both what the screens show and what the server stores. Robolectric starts no activity
 * on its own, so each step clicks a view, builds the recorded next screen with open or next, and
 * hands results back with answer. Server replies arrive asynchronously, so the tests poll with
 * waitFor instead of asserting at once. Most tests sign in first, and they read session values
 * through the shared SharedPreferencesManager singleton. Server data that no HTTP path exposes is
 * read by reflection through serverState and serverField.
 */
package com.gartavio.naoban.activity.workspace.user;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.provider.MediaStore;
import android.support.v7.widget.RecyclerView;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.EditActivity;
import com.gartavio.naoban.activity.LoginActivity;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.contacts.ChooseContactActivity;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.im.ChatNewActivity;
import com.gartavio.naoban.im.bean.MessageBean;
import com.gartavio.naoban.im.MsgService;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;
import com.hyphenate.EMCallBack;
import com.hyphenate.chat.EMClient;
import com.hyphenate.chat.EMConversation;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowNotificationManager;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;

import javax.imageio.ImageIO;

import server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.ContactsFixture.call;
import static server.ContactsFixture.register;

/**
 * From the user centre: the profile, the renewal order, changing the phone and
 * logging out, a login approved by QR scan; then the renewal price and the days left.
 */
public class UserCenterActivityTest extends AppTestBase {

    /**
     * Phone used to sign in; the phone-change test later shows that this number can no longer log
     * into the chat client.
     */
    private static final String PHONE = "13912345678";

    @Test
    public void profileEditsAndThePhotoStickAndShowInTheCentre() throws Exception {
        signIn(PHONE);
        UserCenterActivity centre = centre();
        centre.findViewById(R.id.ll_in_userCenterActivity_of_userInfo).performClick();
        // The controller is kept, not just the activity, so that the screen can be recreated later
        // while the album pick is pending.
        ActivityController<UserInfoActivity> screen = Robolectric.buildActivity(UserInfoActivity.class,
                shadowOf(centre).getNextStartedActivity()).setup();
        UserInfoActivity info = screen.get();
        int[] rows = {R.id.ll_in_userInfoActivity_of_name, R.id.ll_in_userInfoActivity_of_province,
                R.id.ll_in_userInfoActivity_of_city, R.id.ll_in_userInfoActivity_of_userDescription};
        String[] values = {"张三", "广东", "深圳", "今日事今日毕"};
        // Each of the four rows opens an edit screen, enters the value and confirms; the order of
        // rows must match values, because the server fields are compared in that order further
        // down.
        for (int i = 0; i < rows.length; i++) {
            EditActivity edit = open(info, rows[i], EditActivity.class);
            ((EditText) edit.findViewById(R.id.et_in_editActivity_of_content)).setText(values[i]);
            edit.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
            // The edit screen's result is read only after it has finished itself, so it is handed
            // back only once it is set.
            waitFor("the edit of " + values[i], edit::isFinishing);
            answer(edit, info);
        }
        // the album's answer: a picture written where the app asked for it
        info.findViewById(R.id.ll_in_userInfoActivity_of_userInfo).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_in_choicePhotoDialog_of_album).performClick();
        // The album button starts a pick for a result; the intent it recorded carries the path
        // where the picture is to be written.
        Intent pick = shadowOf(info).getNextStartedActivityForResult().intent;
        Uri output = pick.getParcelableExtra(MediaStore.EXTRA_OUTPUT);
        // Writes an 8×8 PNG, black because TYPE_INT_RGB pixels start at zero, so the file exists
        // at the asked path when the result arrives.
        ImageIO.write(new BufferedImage(8, 8, BufferedImage.TYPE_INT_RGB), "png", new File(output.getPath()));
        // the system recreates the screen while the album is open: the picture and the edits stay
        info = screen.recreate().get();
        // The result intent is empty because the picture is already at EXTRA_OUTPUT.
        shadowOf(info).receiveResult(pick, Activity.RESULT_OK, new Intent());
        // The portrait upload is asynchronous; an empty portrait field means the server has not
        // stored it yet.
        waitFor("the portrait on the server", () -> !profile().getString("portrait").isEmpty());
        JSONObject stored = profile();
        assertEquals(Arrays.asList(values), Arrays.asList(stored.getString("realname"), stored.getString("province"),
                stored.getString("city"), stored.getString("intro")));

        info.findViewById(R.id.btn_in_normalTitle_of_leftBtn).performClick();
        // Hands the profile screen's result to the centre, which must then show the new name and
        // photo.
        answer(info, centre);
        assertEquals("张三", text(centre, R.id.tv_in_userCenterActivity_of_userName));
        // The photo view's tag holds "circle:" followed by the stored portrait URL.
        assertEquals("circle:" + stored.getString("portrait"),
                centre.findViewById(R.id.iv_in_userCenterActivity_of_userPhoto).getTag(R.id.tag_of_image_url));
        assertEquals("今日事今日毕", text(open(centre, R.id.ll_in_userCenterActivity_of_userInfo, UserInfoActivity.class),
                R.id.tv_in_userInfoActivity_of_description));
    }

    @Test
    public void aRenewalOrderIsRecordedUnpaidAndTheMembershipEndStays() throws Exception {
        signIn(PHONE);
        // The membership end before the order, compared again after it.
        String end = SharedPreferencesManager.getInstance().getVIPTime();
        // the order renews a colleague of the user's organization who is not his friend
        int me = Integer.parseInt(SharedPreferencesManager.getInstance().getId());
        int colleague = register(server, "13912345679");
        call(server, me, "apply_organization", "name", "总部");
        // The new organization is addressed as id 1 when the colleague is added to it.
        call(server, me, "manager_organization", "operate", "addmember", "id", "1", "userid", String.valueOf(colleague));
        UserCenterActivity centre = centre();
        VIPIExpiryActivity vip = open(centre, R.id.ll_in_userCenterActivity_of_vip, VIPIExpiryActivity.class);
        ChooseContactActivity choose = open(vip, R.id.btn_in_normalTitle_of_rightBtn, ChooseContactActivity.class);
        // The contact list's RecyclerView is the first child of the container view.
        RecyclerView people = (RecyclerView) ((ViewGroup) choose.findViewById(R.id.rv_in_chooseContactActivity_of_contact)).getChildAt(0);
        waitFor("the organization's people", () -> people.getChildCount() > 0);
        people.getChildAt(0).performClick();
        choose.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        answer(choose, vip);
        ((EditText) vip.findViewById(R.id.et_in_VIPExpiryActivity_of_month)).setText("3");
        ((EditText) vip.findViewById(R.id.et_in_VIPExpiryActivity_of_head)).setText("某某公司");
        vip.findViewById(R.id.btn_in_VIPExpiryActivity_of_sure).performClick();
        // The pay screen starts only after the order's reply, so its start is polled for.
        waitFor("the pay screen", () -> shadowOf(vip).peekNextStartedActivity() != null);
        next(vip, PayActivity.class);

        // The orders sit in the server's store under a nested class that is loaded by name.
        Object orders = ((State) serverState()).store(Class.forName("server.PaymentApi$Orders"));
        JSONObject order = (JSONObject) ((List<?>) serverField(orders, "list")).get(0);
        // Amount traced: 3 months × 10 a month × 1 member = 30; member is the JSON array text of
        // the colleague's id, and status stays unpaid because nothing is paid.
        assertEquals(Arrays.asList(3, "[" + colleague + "]", 30, "某某公司", "unpaid"), Arrays.asList(order.get("month"),
                order.getString("member"), order.get("amount"), order.get("name"), order.get("status")));
        // Reopening the centre queries the server again; neither the local nor the server end date
        // may change for an unpaid order.
        centre();
        assertEquals(end, SharedPreferencesManager.getInstance().getVIPTime());
        assertEquals("", profile().getString("viptime"));
    }

    @Test
    public void aNewPhoneSignsInAndTheOldOneNoLonger() throws Exception {
        signIn(PHONE);
        SettingActivity setting = setting();
        // a change screen opened and closed before takes its SMS handler with it: one toast for the code
        Robolectric.buildActivity(ChangeNumberActivity.class).setup().pause().stop().destroy();
        ChangeNumberActivity change = open(setting, R.id.rl_account_safe, ChangeNumberActivity.class);
        ((EditText) change.findViewById(R.id.et_in_changeNumberActivity_of_phone)).setText("13800001111");
        // Baseline for counting toasts, so that toasts from earlier steps don't count.
        int toasts = ShadowToast.shownToastCount();
        change.findViewById(R.id.btn_in_changeNumberActivity_getVerifyCode).performClick();
        // The server records the last code sent to each phone; the test reads it from there rather
        // than from an SMS.
        waitFor("a code for the new phone", () -> server.lastCode("13800001111") != null);
        ((EditText) change.findViewById(R.id.et_in_changeNumberActivity_of_verificationCode)).setText(server.lastCode("13800001111"));
        change.findViewById(R.id.btn_in_changeNumberActivity_ok).performClick();
        waitFor("the phone change", change::isFinishing);
        assertEquals("13800001111", SharedPreferencesManager.getInstance().getUserName());
        // A third toast would mean that the screen destroyed above still reacted to the SMS reply.
        assertEquals("the code's toast and the change's", toasts + 2, ShadowToast.shownToastCount());

        CompletableFuture<Integer> oldLogin = new CompletableFuture<>();
        // Logs into the chat client with the old phone and the current secret; the callback
        // completes the future with 0 on success or with the error code.
        EMClient.getInstance().login(PHONE, SharedPreferencesManager.getInstance().getSecrete(), new EMCallBack() {
            public void onSuccess() {
                oldLogin.complete(0);
            }

            public void onError(int code, String message) {
                oldLogin.complete(code);
            }

            public void onProgress(int progress, String status) {
            }
        });
        // The old name must fail with the expected error code within ten seconds; a success would
        // give 0.
        assertEquals(2, (int) oldLogin.get(10, TimeUnit.SECONDS));
        signIn("13800001111");
        // Id 3 is the id the scan test finds for the account signed in as PHONE, so the new number
        // reaches that same account.
        assertEquals("3", SharedPreferencesManager.getInstance().getId());
        assertEquals("13800001111", EMClient.getInstance().getCurrentUser());
    }

    @Test
    public void loggingOutReturnsToLoginWithTheSessionCleared() throws Exception {
        MainActivity main = signIn(PHONE);
        SettingActivity setting = setting();
        setting.findViewById(R.id.btn_setting_back_login).performClick();
        // The logout asks for confirmation in a dialog; its positive button carries the logout
        // out.
        ShadowDialog.getLatestDialog().findViewById(R.id.btn_in_customDialog_of_positive).performClick();
        next(setting, LoginActivity.class);
        // Both the main screen and the settings screen must have finished, so back cannot return
        // into the old session.
        assertTrue(main.isFinishing() && setting.isFinishing());
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // Login flag, id and secret are all reset, to false and two empty strings.
        assertEquals(Arrays.asList(false, "", ""), Arrays.asList(prefs.isLogin(), prefs.getId(), prefs.getSecrete()));
        assertNull(EMClient.getInstance().getCurrentUser());
        // The app must also have broadcast the action that closes the message service.
        assertTrue(shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents().stream()
                .anyMatch(i -> MsgService.MsgServiceBroad.CLOSED_MSG_SERVICE.equals(i.getAction())));
    }

    @Test
    public void doNotDisturbSilencesNoticesAndTheSoundFollowsItsSwitch() throws Exception {
        signIn(PHONE);
        NotifyActivity notify = Robolectric.buildActivity(NotifyActivity.class).setup().get();
        ShadowNotificationManager notifications = shadowOf((NotificationManager)
                RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE));
        // The first click turns do-not-disturb on, so the notice below must post nothing.
        notify.findViewById(R.id.tb_notify_disturb).performClick();
        pushNotice();
        assertEquals(0, notifications.size());

        notify.findViewById(R.id.tb_notify_disturb).performClick();
        // Do-not-disturb is off again; one click on the voice switch is expected to turn sound
        // off.
        notify.findViewById(R.id.tb_notify_voice).performClick();
        pushNotice();
        assertEquals(1, notifications.size());
        // The single notification's defaults must not contain the DEFAULT_SOUND bit.
        assertEquals(0, notifications.getAllNotifications().get(0).defaults & Notification.DEFAULT_SOUND);
    }

    /** A friend request notice as MsgService hands it on. */
    private static void pushNotice() {
        MessageBean msg = new MessageBean();
        msg.setType("invite");
        msg.setContent("4");
        // The broadcast is limited to the app's own package and carries the message as the "data"
        // extra.
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent("com.gartavio.naoban.msgBrodCastReceiver")
                .setPackage(RuntimeEnvironment.getApplication().getPackageName()).putExtra("data", msg));
        // Idling the main looper delivers the broadcast to registered receivers before the caller
        // asserts.
        ShadowLooper.idleMainLooper();
    }

    @Test
    public void helpListsQuestionsFeedbackReachesCustomerServiceAndTheVersionShows() throws Exception {
        signIn(PHONE);
        HelpAndFeedbackActivity help = Robolectric.buildActivity(HelpAndFeedbackActivity.class).setup().get();
        help.findViewById(R.id.ll_in_helpAndFeedbackActivity_of_question).performClick();
        RecyclerView questions = next(help, HelpActivity.class).findViewById(R.id.rv_in_helpActivity_of_questions);
        // The help screen's adapter is expected to hold ten questions.
        assertEquals(10, questions.getAdapter().getItemCount());

        help.findViewById(R.id.ll_in_helpAndFeedbackActivity_of_version).performClick();
        VersionInfoActivity version = next(help, VersionInfoActivity.class);
        assertEquals("当前版本：1.0", ((TextView) version.findViewById(R.id.tv_in_versionInfoActivity_of_version)).getText().toString());

        help.findViewById(R.id.ll_in_helpAndFeedbackActivity_of_retroaction).performClick();
        ChatNewActivity chat = next(help, ChatNewActivity.class);
        assertEquals("客服", ((TextView) chat.findViewById(R.id.tv_in_normalTitle_of_title)).getText().toString());
        ((EditText) chat.findViewById(R.id.et_in_chatNewActivity_of_msgInput)).setText("无法上传附件");
        chat.findViewById(R.id.btn_in_chatNewActivity_of_sendMsg).performClick();
        // the server keeps it for the customer service: the conversation comes back from it
        waitFor("the feedback to reach the server", () -> {
            // Conversations are reloaded on each poll, because the sent message only counts once
            // it comes back from the server under the conversation id kefu.
            EMClient.getInstance().chatManager().loadAllConversations();
            EMConversation kefu = EMClient.getInstance().chatManager().getAllConversations().get("kefu");
            return kefu != null && "无法上传附件".equals(kefu.getLastMessage().getBody().getMessage());
        });
    }

    @Test
    public void aScannedLoginCodeIsApprovedAndAnUnknownOneRefused() throws Exception {
        signIn(PHONE);
        UserCenterActivity centre = centre();
        // The server issues a fresh web-login code, which the scan has to approve.
        String code = serverGet("weblogin/new_code").getJSONObject("data").getString("code");
        BitMatrix matrix = new QRCodeWriter().encode(code, BarcodeFormat.QR_CODE, 200, 200);
        BufferedImage image = new BufferedImage(200, 200, BufferedImage.TYPE_INT_RGB);
        // Draws the QR matrix pixel by pixel, black where a module is set and white elsewhere.
        for (int x = 0; x < 200; x++) {
            for (int y = 0; y < 200; y++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0 : 0xFFFFFF);
            }
        }
        File frame = File.createTempFile("qrcode", ".png");
        ImageIO.write(image, "png", frame);
        // The property names the file used as the scan screen's camera frame; finally clears it
        // and deletes the file, so later tests see no frame even if an assertion fails.
        System.setProperty("naoban.camera.frame", frame.getPath());
        try {
        CommonScanActivity scan = open(centre, R.id.ll_in_userCenterActivity_of_scan, CommonScanActivity.class);
            // The scan screen finishes once it has decoded the code and started the approval
            // screen.
            waitFor("the decoded code", scan::isFinishing);
            assertEquals("授权成功！", accept(next(scan, AcceptLoginActivity.class)));
        } finally {
            System.clearProperty("naoban.camera.frame");
            frame.delete();
        }
        JSONObject status = serverGet("weblogin/status?code=" + code).getJSONObject("data");
        // The server must mark the code approved for user 3, the signed-in account.
        assertEquals(Arrays.asList("approved", "3"), Arrays.asList(status.getString("status"), status.getString("user")));
        // A code the server never issued must be refused with the failure toast.
        Intent unknown = new Intent().putExtra("code", "weblogin:0");
        assertEquals("授权失败！", accept(Robolectric.buildActivity(AcceptLoginActivity.class, unknown).setup().get()));
    }

    @Test
    public void thePriceFollowsTheMonthsWithTwoFreeMonthsAYearAndThePayers() throws Exception {
        // No sign-in is needed here, because the price is computed on the screen.
        VIPIExpiryActivity vip = Robolectric.buildActivity(VIPIExpiryActivity.class).setup().get();
        EditText month = vip.findViewById(R.id.et_in_VIPExpiryActivity_of_month);
        // Price cases: 10 per month, with 12 months costing 100 (two months free); 11 months also
        // costs 100, 13 adds 10, and 23 = 12 + 11 costs 100 + 100 = 200.
        String[][] cases = {{"1", "10"}, {"10", "100"}, {"11", "100"}, {"12", "100"}, {"13", "110"}, {"23", "200"}};
        for (String[] c : cases) {
            month.setText(c[0]);
            assertEquals(c[0] + " months", "费用 " + c[1] + " 元", text(vip, R.id.tv_in_VIPExpiryActivity_of_money));
        }
        // 23 months for two friends picked to pay for
        vip.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        Intent choose = shadowOf(vip).getNextStartedActivityForResult().intent;
        // The contact pick is asked for with queryMode 2.
        assertEquals(2, choose.getIntExtra("queryMode", 0));
        // The two friends carry only a uid, which is all the price needs.
        ArrayList<ContactBean> friends = new ArrayList<>();
        for (String uid : new String[]{"4", "5"}) {
            ContactBean friend = new ContactBean();
            friend.setUid(uid);
            friends.add(friend);
        }
        shadowOf(vip).receiveResult(choose, Activity.RESULT_OK, new Intent().putParcelableArrayListExtra("selectedUsers", friends));
        // 23 months cost 200 per person; two picked friends make 400, so the user is not counted
        // among the payers.
        assertEquals("费用 400 元", text(vip, R.id.tv_in_VIPExpiryActivity_of_money));
    }

    @Test
    public void daysLeftCountWholeDaysUntilTheEndThenItHasEnded() {
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        long hour = 3600_000L;
        // 241 hours is 10 days and 1 hour, so only whole days count and 10 is shown; one hour in
        // the past counts as ended.
        long[] ends = {System.currentTimeMillis() + 241 * hour, System.currentTimeMillis() - hour};
        String[] shown = {"会员到期还有10天", "会员已到期"};
        for (int i = 0; i < ends.length; i++) {
            // The end date is stored as local time text, and each freshly built screen reads it in
            // setup.
            SharedPreferencesManager.getInstance().setVIPTime(format.format(new Date(ends[i])));
            VIPIExpiryActivity vip = Robolectric.buildActivity(VIPIExpiryActivity.class).setup().get();
            assertEquals(shown[i], text(vip, R.id.tv_in_VIPExpiryActivity_of_expiry));
        }
    }

    /** The user centre, as the workspace's title button opens it, once its query has answered. */
    private static UserCenterActivity centre() throws Exception {
        UserCenterActivity centre = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        // The work-ticket total gains its label only when the query has answered, so that text
        // marks the screen as ready.
        waitFor("the user centre's query", () -> text(centre, R.id.tv_in_userCenterActivity_of_total_workTicket).startsWith("工作券总数"));
        return centre;
    }

    private static SettingActivity setting() throws Exception {
        // Each call builds a new user centre before opening the settings row.
        return open(centre(), R.id.ll_in_userCenterActivity_of_setting, SettingActivity.class);
    }

    /** Confirms on the approval screen; the toast it ends with. */
    private static String accept(AcceptLoginActivity accept) throws Exception {
        accept.findViewById(R.id.btn_in_acceptActivity_of_ensure).performClick();
        // The toast is read only after the screen has finished, so it is the reply's toast and not
        // an earlier one.
        waitFor("the approval's reply", accept::isFinishing);
        return ShadowToast.getTextOfLatestToast();
    }

    /** Taps a row and builds the screen it starts. */
    private static <T extends Activity> T open(Activity from, int row, Class<T> cls) {
        from.findViewById(row).performClick();
        return next(from, cls);
    }

    /** Hands a finished screen's result to the screen that started it for one. */
    private static void answer(Activity finished, Activity starter) {
        // receiveResult finds the request code through the intent the starter recorded, so the
        // finished screen's own starting intent is passed, with its result code and data.
        shadowOf(starter).receiveResult(finished.getIntent(), shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    }

    private static String text(Activity activity, int id) {
        // Throws ClassCastException if the view is not a TextView.
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The signed-in user's profile as the server has it. */
    private static JSONObject profile() throws Exception {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // Queries with the stored id and secret as the password; the profile is the first element
        // of the data array.
        return serverGet("api/query_user_center_info?user=" + prefs.getId() + "&password=" + prefs.getSecrete())
                .getJSONArray("data").getJSONObject(0);
    }

    /** The server's state; no path shows the orders (billing is not part of the app). */
    private static Object serverState() throws Exception {
        // state is not public on the server object, so it is made accessible and invoked by
        // reflection.
        Method state = server.getClass().getDeclaredMethod("state");
        state.setAccessible(true);
        return state.invoke(server);
    }

    private static Object serverField(Object target, String name) throws Exception {
        // getDeclaredField looks only at the target's exact class, not at its superclasses, so the
        // field must be declared there.
        Field field = target.getClass().getDeclaredField(name);
        field.setAccessible(true);
        return field.get(target);
    }
}
