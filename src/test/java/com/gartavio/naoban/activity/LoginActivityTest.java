/*
 * Drives LoginActivity against the in-process server, reading each SMS code from the server's
 * outbox, and checks what a login stores in SharedPreferencesManager. It covers the validation
 * toasts, a wrong code, and an IM login refused for a disabled account. The two private helpers
 * reach the server's User record by reflection, so a test can read the stored secret and dates and
 * change fields that the next login returns.
 */
package com.gartavio.naoban.activity;

import android.widget.EditText;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.SimpleDateFormat;
import java.util.Calendar;

import server.AppServer;
import server.State;
import server.User;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * Logging in by phone number and SMS code.
 */
public class LoginActivityTest extends AppTestBase {

    @Test
    public void codeFromTheOutboxSignsInToTheMainScreen() throws Exception {
        MainActivity main = signIn("13912345678");
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        assertTrue(prefs.isLogin());
        // The fresh account is expected to get id "3" from the reset server, and its phone number
        // serves as both the user name and the IM user.
        assertEquals("3", prefs.getId());
        assertEquals("13912345678", prefs.getUserName());
        assertEquals("13912345678", EMClient.getInstance().getCurrentUser());
        assertTrue(main.findViewById(R.id.fl_in_mainActivity_of_content).isShown());
    }

    @Test
    public void loginStoresTheSecretTheMembershipEndAndTheProfile() throws Exception {
        signIn("13912345678");
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        User user = account("13912345678");
        // The secret kept on the device must equal the server account's password field.
        assertEquals(field("password").get(user), prefs.getSecrete());
        // no viptime: the membership ends three months after enjoytime
        SimpleDateFormat format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        Calendar end = Calendar.getInstance();
        end.setTime(format.parse((String) field("enjoytime").get(user)));
        end.add(Calendar.MONTH, 3);
        // Calendar.add clamps to the month's length, so an enjoytime on the 31st ends on the last
        // day of the month three months later; the app has to produce the same value.
        assertEquals(format.format(end.getTime()), prefs.getVIPTime());

        // a viptime, a level and a portrait on the server reach the next login (a later start)
        field("viptime").set(user, "2031-05-06 07:08:09");
        field("level").set(user, "manager");
        field("portrait").set(user, server.baseUrl() + "files/abc/me.png");
        // The fields are changed after signIn, so only a fresh login can carry them.
        // StartActivity's automatic login with the stored id and secret provides that login.
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        // StartActivity finishes once it has handled the login reply, so the preferences are up to
        // date after this wait.
        waitFor("the login of a later start", start::isFinishing);
        assertEquals("2031-05-06 07:08:09", prefs.getVIPTime());
        assertEquals("manager", prefs.getLevel());
        assertEquals(server.baseUrl() + "files/abc/me.png", prefs.getPortrait());
    }

    @Test
    public void refusesEmptyShortAndNonMobileNumbersAndAWrongCode() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.et_in_loginActivity_of_phoneNumber);
        // Each row pairs a phone number with the toast it must get: empty, too short (seven
        // digits), and eleven digits that do not start with 1.
        String[][] cases = {
                {"", login.getString(R.string.phoneNumber_is_null)},
                {"1391234", login.getString(R.string.phoneNumber_is_short)},
                {"23912345678", login.getString(R.string.phoneNumber_is_wrong)},
        };
        for (String[] c : cases) {
            phone.setText(c[0]);
            login.findViewById(R.id.btn_in_loginActivity_getVerifyCode).performClick();
            // The loop waits for each case's own toast text, so a toast left over from the
            // previous case cannot satisfy the check.
            waitFor("the toast for '" + c[0] + "'", () -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            // A refused number must never reach the server, so its outbox stays empty.
            assertTrue(server.outbox(c[0]).isEmpty());
        }
        // One toast per case and no others.
        assertEquals(3, ShadowToast.shownToastCount());

        phone.setText("13912345678");
        login.findViewById(R.id.btn_in_loginActivity_getVerifyCode).performClick();
        waitFor("an SMS code", () -> server.lastCode("13912345678") != null);
        // Adding one modulo 10000 and padding to four digits always gives a different four-digit
        // code: "9999" becomes "0000" and "0420" becomes "0421".
        String wrong = String.format("%04d", (Integer.parseInt(server.lastCode("13912345678")) + 1) % 10000);
        ((EditText) login.findViewById(R.id.et_in_loginActivity_of_verificationCode)).setText(wrong);
        login.findViewById(R.id.btn_in_loginActivity_of_login).performClick();
        // This toast text comes from the server's refusal.
        waitFor("the wrong code's toast", () -> "验证码错误".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(login.isFinishing());
        // A wrong code must leave the screen open and the user logged out.
        assertFalse(SharedPreferencesManager.getInstance().isLogin());
    }

    @Test
    public void aRefusedImLoginEndsTheWaitWithAMessage() throws Exception {
        signIn("13912345678");
        field("status").set(account("13912345678"), "disabled"); // the IM side refuses a disabled account
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_in_loginActivity_of_phoneNumber)).setText("13912345678");
        login.findViewById(R.id.btn_in_loginActivity_getVerifyCode).performClick();
        // The count is two because signIn already used one code for this phone.
        waitFor("a second SMS code", () -> server.outbox("13912345678").size() == 2);
        ((EditText) login.findViewById(R.id.et_in_loginActivity_of_verificationCode)).setText(server.lastCode("13912345678"));
        login.findViewById(R.id.btn_in_loginActivity_of_login).performClick();
        waitFor("the IM login's refusal", () -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("IM登录失败"));
        // One more idle runs any dismissal posted after the toast, before the dialog is checked.
        ShadowLooper.idleMainLooper();
        assertFalse(login.mWaitDialog.isShowing());
        assertFalse(login.isFinishing());
    }

    /** The server's account of a phone (its fields are package-private: the test reaches them by reflection). */
    private static User account(String phone) throws Exception {
        // state() is not public, so it is opened by reflection and the account is looked up by its
        // user name, which is the phone number.
        Method state = AppServer.class.getDeclaredMethod("state");
        state.setAccessible(true);
        return ((State) state.invoke(server)).userByName(phone);
    }

    /**
     * The field is read and written on the same User object the server keeps, so changes show up
     * in the server's next replies.
     */
    private static Field field(String name) throws Exception {
        Field f = User.class.getDeclaredField(name);
        f.setAccessible(true);
        return f;
    }
}
