package com.gartavio.naoban.activity;

import android.widget.EditText;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.chat.EMClient;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

/**
 * Job 2: logging in by phone number and SMS code.
 */
public class LoginActivityTest extends AppTestBase {

    @Test
    public void codeFromTheOutboxSignsInToTheMainScreen() throws Exception {
        MainActivity main = signIn("13912345678");
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        assertTrue(prefs.isLogin());
        assertEquals("3", prefs.getId());
        assertEquals("13912345678", prefs.getUserName());
        assertEquals("13912345678", EMClient.getInstance().getCurrentUser());
        assertTrue(main.findViewById(R.id.fl_in_mainActivity_of_content).isShown());
    }

    @Test
    public void getCodeRefusesEmptyShortAndNonMobileNumbers() throws Exception {
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        EditText phone = login.findViewById(R.id.et_in_loginActivity_of_phoneNumber);
        String[][] cases = {
                {"", login.getString(R.string.phoneNumber_is_null)},
                {"1391234", login.getString(R.string.phoneNumber_is_short)},
                {"23912345678", login.getString(R.string.phoneNumber_is_wrong)},
        };
        for (String[] c : cases) {
            phone.setText(c[0]);
            login.findViewById(R.id.btn_in_loginActivity_getVerifyCode).performClick();
            waitFor("the toast for '" + c[0] + "'", () -> c[1].equals(ShadowToast.getTextOfLatestToast()));
            assertTrue(server.outbox(c[0]).isEmpty());
        }
        assertEquals(3, ShadowToast.shownToastCount());
    }
}
