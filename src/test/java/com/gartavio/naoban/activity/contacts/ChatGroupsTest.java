/*
 * Drives the group, member, conversation and one-to-one chat screens under Robolectric, while the
 * other users act through the server's HTTP calls. Activities are never started by the framework:
 * open pops the next intent the launching screen started, builds that activity and records its
 * controller and request code, and close ends its lifecycle and hands its result back. So every
 * tap that starts a screen must be followed by open, and every finished screen by close. rows and
 * texts measure and lay out the inner RecyclerView of a pull-to-refresh view and flatten each
 * row's visible TextViews into a string, which is what the assertions compare.
 */
package com.gartavio.naoban.activity.contacts;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.app.Fragment;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ExpandableListView;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.EditActivity;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.im.ChatNewActivity;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.chat.EMMessage;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;

import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Chat groups, group members, the conversation tab and one-to-one chat,
 * through the screens against the in-process server; the other users act over its HTTP API.
 */
public class ChatGroupsTest extends AppTestBase {

    /**
     * A is the user signed in on the app in every test; B and C exist only on the server unless a
     * test signs one of them in.
     */
    private static final String A = "13900000001", B = "13900000002", C = "13900000003";

    /** A user as the server knows him: phone, id, secret. */
    private static class Person {
        /**
         * api calls authenticate with id and password, and im calls with phone and password.
         */
        final String phone, id, password;

        Person(String phone, String id, String password) {
            this.phone = phone;
            this.id = id;
            this.password = password;
        }
    }

    /**
     * Keyed by the activity so that close can pause, stop and destroy a screen that open built.
     */
    private final Map<Activity, ActivityController<?>> controllers = new HashMap<>();
    /**
     * The request code the launching screen used; a negative code, as a plain startActivity
     * records, makes close skip delivering a result.
     */
    private final Map<Activity, Integer> requestCodes = new HashMap<>();

    @Test
    public void groupCreatedWithTwoMembersIsListedForThem() throws Exception {
        // me() reads A's credentials from the app's preferences, so it can only run after
        // signIn(A).
        Person b = register(B), c = register(C);
        MainActivity main = signIn(A);
        Person a = me();
        befriend(a, b);
        befriend(a, c);
        View contacts = tab(main, R.id.rb_in_mainActivity_of_contacts);
        contacts.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // popup() takes the latest popup window the app showed, so the title button that opens it
        // must be clicked first.
        popup().findViewById(R.id.btn_in_popuwindow_of_addGroup).performClick();
        CreateGroupActivity create = open(main, CreateGroupActivity.class);

        create.findViewById(R.id.ll_in_createGroupActivity_of_groupName).performClick();
        EditActivity edit = open(create, EditActivity.class);
        ((EditText) edit.findViewById(R.id.et_in_editActivity_of_content)).setText("项目群");
        edit.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // The edit screen's result goes to the create screen's onActivityResult, which is how the
        // group name reaches it.
        close(create, edit);
        // B is picked as the manager here and, in the next call, together with C as a member; the
        // server keeps administrators and members in separate lists.
        pick(create, R.id.ll_in_createGroupActivity_of_groupManager, B);
        pick(create, R.id.ll_in_createGroupActivity_of_groupMember, B, C);
        create.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // Creating the group waits on the server; the create screen finishing marks that it has
        // replied.
        waitFor("the group made", create::isFinishing);

        // Each member checks from his own side on the server, not through the app.
        for (Person p : new Person[]{b, c}) {
            JSONArray groups = api(p, "query_group_list").getJSONArray("data");
            assertEquals(1, groups.size());
            assertEquals("项目群", groups.getJSONObject(0).getString("name"));
            assertEquals(a.id, groups.getJSONObject(0).getString("owner"));
            assertEquals(B, groups.getJSONObject(0).getJSONArray("administrator").getJSONObject(0).getString("username"));
            assertEquals(C, groups.getJSONObject(0).getJSONArray("member").getJSONObject(0).getString("username"));
        }
    }

    @Test
    public void ownerRemovesAMemberThenDeletesTheGroup() throws Exception {
        Person a = register(A), b = register(B), c = register(C);
        // A makes the group over im before signing in, so the group list already has it when it
        // first loads.
        String id = im(a, "create_group", "name", "项目群", "members", B + "," + C).getJSONObject("data").getString("groupId");
        MainActivity main = signIn(A);
        tab(main, R.id.rb_in_mainActivity_of_contacts).findViewById(R.id.ll_in_contactFragment_of_group).performClick();
        GroupListNewActivity list = open(main, GroupListNewActivity.class);
        View groups = list.findViewById(R.id.rv_in_groupListActivity_of_group);
        tapRow(groups, "项目群");
        ChatNewActivity chat = open(list, ChatNewActivity.class);
        // a member's message shows who wrote it
        im(b, "send", "to", id, "chat_type", "group", "text", "收到");
        ListView messages = chat.findViewById(R.id.lv_in_chatNewActivity_of_messages);
        // B's message comes through the server, so the chat screen has to pick it up by itself;
        // the wait polls until its first row appears.
        waitFor("B's message", () -> messages.getChildCount() == 1);
        // texts joins each visible TextView with a trailing space, so the row reads sender phone,
        // a space, then the text.
        assertEquals(B + " 收到", texts(messages.getChildAt(0)).trim());

        MemberNewActivity members = members(chat);
        // popup(members) waits for the member list first, then opens the title bar's menu.
        popup(members).findViewById(R.id.btn_in_popuwindow_of_delete_member).performClick();
        tapRow(members.findViewById(R.id.rv_in_memberActivity_of_members), C);
        members.findViewById(R.id.btn_in_memberActivity_of_delete).performClick();
        waitFor("the member removed", members::isFinishing);
        close(chat, members);
        // The server drops C's membership but B keeps the group: C's list is empty and B's still
        // holds one.
        assertTrue(api(c, "query_group_list").getJSONArray("data").isEmpty());
        assertEquals(1, api(b, "query_group_list").getJSONArray("data").size());

        // A second member screen from the same chat; after the group is deleted the chat itself
        // must finish too.
        members = members(chat);
        popup(members).findViewById(R.id.btn_in_popuwindow_of_delete).performClick();
        // Deleting the group asks for confirmation; the positive button of the latest AlertDialog
        // confirms it.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the group deleted", members::isFinishing);
        close(chat, members);
        assertTrue(chat.isFinishing());
        close(list, chat);
        // Back on the group list, which must have dropped the deleted group's row.
        assertTrue(rows(groups).isEmpty());
        assertTrue(api(b, "query_group_list").getJSONArray("data").isEmpty());
    }

    @Test
    public void receiverSeesTheUnreadCountWhichOpeningTheChatClears() throws Exception {
        Person b = register(B);
        MainActivity main = signIn(A);
        // Befriending before the contacts open gives the expandable list exactly one group.
        befriend(me(), b);
        tab(main, R.id.rb_in_mainActivity_of_contacts).findViewById(R.id.ll_in_contactFragment_of_contact).performClick();
        ContactListActivity contacts = open(main, ContactListActivity.class);
        ExpandableListView friends = contacts.findViewById(R.id.elv_in_contactListActivity_of_contacts);
        waitFor("the contacts", () -> friends.getExpandableListAdapter().getGroupCount() == 1);
        friends.expandGroup(0);
        // Flat position 0 is the group header, so position 1 is the first friend under the
        // expanded group.
        friends.performItemClick(null, 1, 0);
        ChatNewActivity chat = open(contacts, ChatNewActivity.class);
        ((EditText) chat.findViewById(R.id.et_in_chatNewActivity_of_msgInput)).setText("你好");
        chat.findViewById(R.id.btn_in_chatNewActivity_of_sendMsg).performClick();
        // The wait is on the server's copy of B's conversation with A, not on the app.
        waitFor("B to get it", () -> conversationOf(b, A).getIntValue("unread") == 1);
        chat.findViewById(R.id.btn_in_normalTitle_of_leftBtn).performClick();
        close(contacts, chat);

        im(b, "send", "to", A, "chat_type", "single", "text", "在");
        im(b, "send", "to", A, "chat_type", "single", "text", "什么事");
        ListView conversations = tab(main, R.id.rb_in_mainActivity_of_msg).findViewById(R.id.lv_in_easeConversationList_of_conversations);
        // The value is the unread badge and the last message; here there is one conversation, two
        // unread, and the latest text 什么事.
        waitFor("two unread", () -> conversations.getCount() == 1 && "2 什么事".equals(unreadAndLast(conversations)));
        // Index 1 of getCompoundDrawables is the top drawable; the message tab switches it to the
        // new-message selector while anything is unread.
        assertEquals(R.drawable.selector_of_new_message_tab, shadowOf(((TextView) main.findViewById(R.id.rb_in_mainActivity_of_msg))
                .getCompoundDrawables()[1]).getCreatedFromResId());

        conversations.performItemClick(null, 0, 0);
        chat = open(main, ChatNewActivity.class);
        ListView messages = chat.findViewById(R.id.lv_in_chatNewActivity_of_messages);
        List<String> texts = new ArrayList<>();
        // The chat's items are EMMessage objects; the list must hold A's own message and B's two,
        // in that order.
        for (int i = 0; i < messages.getCount(); i++) {
            texts.add(((EMMessage) messages.getItemAtPosition(i)).getBody().getMessage());
        }
        assertEquals(Arrays.asList("你好", "在", "什么事"), texts);
        chat.findViewById(R.id.btn_in_normalTitle_of_leftBtn).performClick();
        close(main, chat);
        // After the chat is left, a new message must show 1 unread, not 3, which proves that
        // opening the chat cleared the earlier two.
        im(b, "send", "to", A, "chat_type", "single", "text", "还在吗");
        waitFor("one unread", () -> "1 还在吗".equals(unreadAndLast(conversations)));
        // The server must count the same single unread message for A's conversation with B.
        waitFor("read on the server", () -> conversationOf(me(), B).getIntValue("unread") == 1);
    }

    @Test
    public void memberScreenOffersManagementToTheOwnerAndAdminsOnly() throws Exception {
        signIn(A);
        Person b = register(B);
        // owned is A's own group; managed is B's group with A made an admin; joined is B's group
        // with A as a plain member.
        String owned = group(me()), managed = group(b), joined = group(b);
        im(b, "add_admin", "group", managed, "admin", A);
        im(b, "add_members", "group", joined, "members", A);
        // the server is slow with the members: the menu opens before them, and "delete member" waits
        MemberNewActivity early;
        synchronized (server) {
            // Both synchronized blocks on server bracket the moments when, as the note above says,
            // the members must not have been shown yet: the screen is opened here and the menu is
            // tapped in the second block.
            early = Robolectric.buildActivity(MemberNewActivity.class, new Intent().putExtra("groupId", owned)).setup().get();
        }
        View manageEarly = early.findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        // Polls every 10 ms for up to 10 seconds until the main looper has work queued, which
        // means a reply has been posted but not yet run.
        for (long end = System.currentTimeMillis() + 10000; shadowOf(Looper.getMainLooper()).isIdle() && System.currentTimeMillis() < end; ) {
            Thread.sleep(10); // until the group has come, not yet shown
        }
        synchronized (server) {
            // Runs the posted reply, then opens the menu and taps delete member while the lock is
            // still held.
            ShadowLooper.idleMainLooper();
            manageEarly.performClick();
            popup().findViewById(R.id.btn_in_popuwindow_of_delete_member).performClick();
        }
        // Each case holds the group id, the member rows as rows() prints them (phone plus role
        // label), and which menu entries A gets: for owned, A alone as 群主 and every entry.
        String[][] cases = {{owned, "[13900000001 群主]", "all"}, {managed, "[13900000002 群主, 13900000001 管理员]", "all but delete"},
                {joined, "[13900000002 群主, 13900000001]", "none"}};
        for (String[] c : cases) {
            MemberNewActivity members = Robolectric.buildActivity(MemberNewActivity.class,
                    new Intent().putExtra("groupId", c[0])).setup().get();
            View list = members.findViewById(R.id.rv_in_memberActivity_of_members);
            waitFor("the members", () -> c[1].equals(rows(list).toString()));
            View manage = members.findViewById(R.id.btn_in_normalTitle_of_rightBtn);
            // No visible manage button means "none"; otherwise a visible delete entry in the popup
            // means "all", and a hidden one means "all but delete".
            assertEquals(c[2], !manage.isShown() ? "none"
                    : popup(members).findViewById(R.id.btn_in_popuwindow_of_delete).getVisibility() == View.VISIBLE ? "all" : "all but delete");
        }
    }

    @Test
    public void theGroupListEndsAPullTheServerRefuses() throws Exception {
        signIn(A);
        group(me());
        // Built directly rather than through open, because no screen of the test starts it.
        GroupListActivity list = Robolectric.buildActivity(GroupListActivity.class).setup().get();
        View groups = list.findViewById(R.id.rv_in_groupListActivity_of_group);
        waitFor("the group", () -> rows(groups).size() == 1);
        // The check that a refused pull ends is shared by the test classes and is given the screen
        // and its pull-to-refresh view.
        assertARefusedPullEnds(list, groups);
    }

    // ---------------------------------------------------------------- the screens

    /** Checks a tab of the main screen; the view of the fragment it shows. */
    private static View tab(MainActivity main, int tab) throws Exception {
        // The fragment's view is attached only after the transaction runs, so the wait polls for
        // it; the fragment is then looked up again because the lambda keeps nothing.
        main.findViewById(tab).performClick();
        waitFor("the tab", () -> main.getSupportFragmentManager().findFragmentById(R.id.fl_in_mainActivity_of_content).getView() != null);
        Fragment f = main.getSupportFragmentManager().findFragmentById(R.id.fl_in_mainActivity_of_content);
        return f.getView();
    }

    private static View popup() {
        // The latest popup window the application's shadow recorded; it must still be showing.
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        assertTrue(popup.isShowing());
        return popup.getContentView();
    }

    /** The "管理" popup of a member screen whose list has come. */
    private static View popup(MemberNewActivity members) throws Exception {
        // The manage menu is opened only after some member row is shown, since its entries depend
        // on the members' roles.
        waitFor("the members", () -> !rows(members.findViewById(R.id.rv_in_memberActivity_of_members)).isEmpty());
        members.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        return popup();
    }

    /** The chat's member screen, opened from its title bar. */
    private MemberNewActivity members(ChatNewActivity chat) {
        // The chat's right title button opens its member screen; open then checks that this is the
        // screen that was started.
        chat.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        return open(chat, MemberNewActivity.class);
    }

    /** Opens a contact picker from {@code row} of the create screen and picks those users. */
    private void pick(CreateGroupActivity create, int row, String... users) throws Exception {
        // The picker is started from the given row of the create screen, and the selected users
        // come back through close.
        create.findViewById(row).performClick();
        ChooseContactActivity pick = open(create, ChooseContactActivity.class);
        View list = pick.findViewById(R.id.rv_in_chooseContactActivity_of_contact);
        // Waits for exactly three rows, so each caller's picker must list three contacts.
        waitFor("the contacts", () -> rows(list).size() == 3);
        for (String user : users) {
            // tapRow clicks the first row whose text contains the user's phone number.
            tapRow(list, user);
        }
        pick.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        close(create, pick);
    }

    /** The activity {@code from} started, created and resumed. */
    private <T extends Activity> T open(Activity from, Class<T> cls) {
        // Pops the next intent that from started, together with its request code; the assertion
        // ensures the expected screen was the one started.
        ShadowActivity.IntentForResult started = shadowOf(from).getNextStartedActivityForResult();
        assertEquals(cls.getName(), started.intent.getComponent().getClassName());
        // setup takes the activity through create, start and resume so that its views can be found
        // and clicked.
        ActivityController<T> controller = Robolectric.buildActivity(cls, started.intent).setup();
        controllers.put(controller.get(), controller);
        requestCodes.put(controller.get(), started.requestCode);
        return controller.get();
    }

    /** A finished activity goes away; its result goes back to {@code to} when it was asked for. */
    private void close(Activity to, Activity finished) {
        // close only applies to a screen that called finish; the test fails otherwise.
        assertTrue(finished.isFinishing());
        controllers.get(finished).pause().stop().destroy();
        if (requestCodes.get(finished) >= 0) {
            // The result code and result intent the finished screen set go to the launcher's
            // onActivityResult.
            shadowOf(to).callOnActivityResult(requestCodes.get(finished), shadowOf(finished).getResultCode(),
                    shadowOf(finished).getResultIntent());
        }
    }

    /** The visible texts of each row of a PtrRecyclerView, joined by spaces. */
    private static List<String> rows(View ptr) {
        // The pull-to-refresh view's first child is the RecyclerView. It is measured at an exact
        // 1080 by 1920 and laid out, because nothing in the test lays out views and without it
        // there would be no children; only the rows that fit in that area are read.
        RecyclerView rv = (RecyclerView) ((ViewGroup) ptr).getChildAt(0);
        rv.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        rv.layout(0, 0, 1080, 1920);
        List<String> rows = new ArrayList<>();
        for (int i = 0; i < rv.getChildCount(); i++) {
            rows.add(texts(rv.getChildAt(i)).trim());
        }
        return rows;
    }

    private static String texts(View v) {
        // Hidden or gone views add nothing, so labels a row hides are left out of its text.
        if (v.getVisibility() != View.VISIBLE) {
            return "";
        }
        if (v instanceof TextView) {
            // Each TextView adds its text plus one space; rows() trims the trailing space of the
            // whole row.
            return ((TextView) v).getText() + " ";
        }
        StringBuilder sb = new StringBuilder();
        // The loop condition checks for a ViewGroup, so a view that is neither text nor a group
        // adds nothing.
        for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
            sb.append(texts(((ViewGroup) v).getChildAt(i)));
        }
        return sb.toString();
    }

    private static void tapRow(View ptr, String text) {
        List<String> rows = rows(ptr);
        for (int i = 0; i < rows.size(); i++) {
            if (rows.get(i).contains(text)) {
                ((ViewGroup) ((ViewGroup) ptr).getChildAt(0)).getChildAt(i).performClick();
                return;
            }
        }
        // Fails with every row's text in the message when nothing matches.
        fail("no row shows " + text + " in " + rows);
    }

    /** The first conversation row's unread count (when shown) and last message. */
    private static String unreadAndLast(ListView conversations) {
        // Asks the adapter to build a fresh row for position 0 rather than reading a laid-out
        // child.
        View row = conversations.getAdapter().getView(0, null, conversations);
        TextView unread = row.findViewById(R.id.tv_in_easeConversationRow_of_unread);
        // A hidden badge reads as "0", so a row with two unread messages ending in 什么事 gives "2
        // 什么事".
        return (unread.getVisibility() == View.VISIBLE ? unread.getText() : "0") + " "
                + ((TextView) row.findViewById(R.id.tv_in_easeConversationRow_of_message)).getText();
    }

    // ---------------------------------------------------------------- the server, over HTTP

    private static Person register(String phone) throws Exception {
        // signUp gives the new user's id first and password second.
        String[] secret = signUp(phone);
        return new Person(phone, secret[0], secret[1]);
    }

    /** The user signed in on the app. */
    private static Person me() {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // The preferences hold the account that signIn stored.
        return new Person(prefs.getUserName(), prefs.getId(), prefs.getSecrete());
    }

    private static void befriend(Person a, Person b) throws Exception {
        // B requests as A and then accepts as B, each call carrying its own user's credentials.
        api(a, "add_contact", "id", b.id);
        api(b, "accept_add_request", "id", a.id);
    }

    private static JSONObject api(Person p, String name, String... params) throws Exception {
        // The caller's parameters come first and the credentials are appended after them.
        return call("api/" + name, with(params, "user", p.id, "password", p.password));
    }

    private static JSONObject im(Person p, String name, String... params) throws Exception {
        return call("im/" + name, with(params, "username", p.phone, "password", p.password));
    }

    /** A group {@code owner} makes with no one else in it; its id. */
    private static String group(Person owner) throws Exception {
        return im(owner, "create_group", "name", "群").getJSONObject("data").getString("groupId");
    }

    /** {@code p}'s conversation with {@code other}, as the server has it. */
    private static JSONObject conversationOf(Person p, String other) throws Exception {
        // When p has no conversation with other, an empty object comes back; getIntValue("unread")
        // then gives 0, so the waits keep polling.
        JSONArray list = im(p, "conversations").getJSONObject("data").getJSONArray("conversations");
        for (int i = 0; i < list.size(); i++) {
            if (other.equals(list.getJSONObject(i).getString("id"))) {
                return list.getJSONObject(i);
            }
        }
        return new JSONObject();
    }

    private static String[] with(String[] params, String... more) {
        // copyOf pads the new array with nulls after the caller's parameters, and arraycopy fills
        // those slots with the extra pairs.
        String[] all = Arrays.copyOf(params, params.length + more.length);
        System.arraycopy(more, 0, all, params.length, more.length);
        return all;
    }

    /** GET a path with its params (key, value, ...); the reply, which must have code 0. */
    private static JSONObject call(String path, String... params) throws Exception {
        StringBuilder url = new StringBuilder(path).append('?');
        // Parameters go in key, value pairs, so an odd count would index past the end; only the
        // values are URL-encoded in UTF-8, which covers Chinese names.
        for (int i = 0; i < params.length; i += 2) {
            url.append(params[i]).append('=').append(URLEncoder.encode(params[i + 1], "UTF-8")).append('&');
        }
        // The URL keeps a trailing '&': for example, api/x with id 5 becomes
        // "api/x?id=5&user=…&password=…&".
        return serverGet(url.toString());
    }
}
