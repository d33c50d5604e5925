/*
 * Signs in through the login screen, then checks MainActivity: the message service is started,
 * each tab shows its fragment, and the chosen tab survives a restart while an intent extra
 * switches to messages only once. It also checks that an IM message from a second account sets the
 * unread badge, that the update check shows a dialog only for a newer server version, and that a
 * code 2 reply logs out. The last test checks the cleared preferences, the IM user and the stop
 * broadcast.
 */
package com.gartavio.naoban.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v4.app.Fragment;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.fragment.ContactsFragment;
import com.gartavio.naoban.activity.fragment.ShareFragment;
import com.gartavio.naoban.activity.fragment.WorkspaceFragment;
import com.gartavio.naoban.im.MsgService;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.ui.EaseConversationListFragment;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

/**
 * The main screen (tabs, the message service, the unread badge, the update check), and the
 * rule that a code 2 reply logs out.
 */
public class MainActivityTest extends AppTestBase {

    @Test
    public void tabsSwitchAndTheGroupListStartsTheMessageService() throws Exception {
        MainActivity main = signIn("13912345678");
        waitFor("MsgService started", () -> {
            // getNextStartedService removes each intent it returns, so every poll looks only at
            // services started since the last one; other services are skipped until MsgService
            // turns up.
            for (Intent s; (s = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService()) != null; ) {
                if (s.getComponent().getClassName().equals(MsgService.class.getName())) {
                    return true;
                }
            }
            return false;
        });
        // A new account belongs to no groups, so the stored group id list is empty.
        assertTrue(SharedPreferencesManager.getInstance().getGroupIds().isEmpty());

        // The two arrays run in parallel: clicking tabs[i] must put a shown[i] fragment in the
        // content frame.
        int[] tabs = {R.id.rb_in_mainActivity_of_msg, R.id.rb_in_mainActivity_of_share,
                R.id.rb_in_mainActivity_of_contacts, R.id.rb_in_mainActivity_of_workSpace};
        Class<?>[] shown = {EaseConversationListFragment.class, ShareFragment.class,
                ContactsFragment.class, WorkspaceFragment.class};
        for (int i = 0; i < tabs.length; i++) {
            main.findViewById(tabs[i]).performClick();
            // The idle lets the fragment transaction from the click commit before the lookup.
            ShadowLooper.idleMainLooper();
            Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fl_in_mainActivity_of_content);
            assertEquals(shown[i], f.getClass());
            // isShown also needs every ancestor to be visible, so this fails if the fragment is
            // present but its frame is hidden.
            assertTrue(f.getView().isShown());
        }
    }

    @Test
    public void aResumeKeepsTheChosenTabAndANewIntentOpensTheMessagesOnce() throws Exception {
        signIn("13912345678");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        RadioGroup tabs = main.findViewById(R.id.rg_in_mainActivity_of_tabWidget);
        main.findViewById(R.id.rb_in_mainActivity_of_contacts).performClick();
        // Stopping and restarting must keep the contacts tab; a resume must not fall back to the
        // default tab.
        controller.pause().stop().restart().start().resume(); // another screen was opened and closed
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.rb_in_mainActivity_of_contacts, tabs.getCheckedRadioButtonId());

        // The showMessageFragment extra in the new intent must switch the checked tab to messages.
        controller.pause().newIntent(new Intent(main, MainActivity.class).putExtra("showMessageFragment", true)).resume();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.rb_in_mainActivity_of_msg, tabs.getCheckedRadioButtonId());
        main.findViewById(R.id.rb_in_mainActivity_of_contacts).performClick();
        // After the user picks contacts again, a plain pause and resume must not apply the extra a
        // second time, so contacts and its fragment stay.
        controller.pause().resume();
        ShadowLooper.idleMainLooper();
        assertEquals(R.id.rb_in_mainActivity_of_contacts, tabs.getCheckedRadioButtonId());
        assertEquals(ContactsFragment.class, main.getSupportFragmentManager().findFragmentById(R.id.fl_in_mainActivity_of_content).getClass());
    }

    @Test
    public void unreadBadgeFollowsTheImClient() throws Exception {
        MainActivity main = signIn("13912345678");
        RadioButton msgTab = main.findViewById(R.id.rb_in_mainActivity_of_msg);
        // Before any message arrives, the tab's top drawable is the plain message selector.
        assertEquals(R.drawable.selector_of_message_tab, shadowOf(msgTab.getCompoundDrawables()[1]).getCreatedFromResId());

        // another user, on a device of his own, writes to this one
        String[] other = signUp("13800000000");
        // The second account sends through the server's IM endpoint with the secret that signUp
        // returned, just as the other device would.
        serverGet("im/send?username=13800000000&password=" + other[1] + "&to=13912345678&chat_type=single&text=hi");
        waitFor("the new-message badge", () -> shadowOf(msgTab.getCompoundDrawables()[1]).getCreatedFromResId()
                == R.drawable.selector_of_new_message_tab);
        // The single message must count as exactly one unread.
        assertEquals(1, EMClient.getInstance().chatManager().getUnreadMessageCount());
    }

    @Test
    public void updateCheckOffersANewerVersionAndSaysNothingForTheSame() throws Exception {
        signIn("13912345678");
        // This moves the main looper's clock on by a second, so tasks posted with up to that
        // delay, such as a delayed update check, run.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        // Fifty rounds of 30 ms give about 1.5 s of real time for the reply to arrive before the
        // test concludes that no dialog came.
        for (int i = 0; i < 50; i++) { // the check's reply (the same version) has time to come
            ShadowLooper.idleMainLooper();
            Thread.sleep(30);
        }
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        // The server now reports version code 2 named "2.0", so a new check must find a newer
        // version.
        server.setVersion(2, "2.0", "新版本说明", "");
        // A fresh MainActivity starts its own update check against the changed version.
        Robolectric.buildActivity(MainActivity.class).setup();
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
        waitFor("the update dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(dialog.isShowing());
        // The title is the fixed prefix followed by the version name from the server.
        assertEquals("发现新版本 2.0", shadowOf(dialog).getTitle().toString());
        assertEquals("新版本说明", shadowOf(dialog).getMessage().toString());
    }

    @Test
    public void codeTwoLogsOutToTheLoginScreen() throws Exception {
        signIn("13912345678");
        server.reset(); // the session has ended on the server: its next reply is code 2
        // Building a new MainActivity sends requests with the stale session, so a reply with code
        // 2 comes back.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        waitFor("the logout", main::isFinishing);
        next(main, LoginActivity.class);
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        assertFalse(prefs.isLogin());
        // Logging out empties the stored secret as well as clearing the login flag.
        assertEquals("", prefs.getSecrete());
        assertNull(EMClient.getInstance().getCurrentUser());
        boolean stopSent = false;
        for (Intent i : shadowOf(RuntimeEnvironment.getApplication()).getBroadcastIntents()) {
            // Any one broadcast with the stop action is enough, so the flags are OR-ed together.
            stopSent |= MsgService.MsgServiceBroad.CLOSED_MSG_SERVICE.equals(i.getAction());
        }
        assertTrue(stopSent);
    }

}
