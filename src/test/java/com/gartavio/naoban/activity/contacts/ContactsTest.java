/*
 * Tests the contacts tab, the contact list and its groups, friend requests by phone, a friend's
 * profile and the contact picker's modes. Each test first sets up users, friendships, profile
 * fields and organizations directly on the server through the fixture's static calls, which take
 * user ids. It then drives the app's screens and compares what they show, the intents they start
 * and the notices left on the server.
 */
package com.gartavio.naoban.activity.contacts;

import android.content.Intent;
import android.view.View;
import android.widget.ExpandableListAdapter;
import android.widget.ExpandableListView;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.workspace.notice.NoticeInfoActivity;
import com.gartavio.naoban.activity.workspace.user.FriendInfoActivity;
import com.gartavio.naoban.bean.ContactBean;
import com.gartavio.naoban.bean.ContactGroupBean;
import com.gartavio.naoban.im.ChatActivity;
import com.gartavio.naoban.im.ChatNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import server.State;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static server.ContactsFixture.befriend;
import static server.ContactsFixture.call;
import static server.ContactsFixture.friends;
import static server.ContactsFixture.notices;
import static server.ContactsFixture.register;
import static server.ContactsFixture.set;

/**
 * The contacts tab, the contact list and its groups, adding a friend by phone, a
 * friend's profile; then the contact picker's modes.
 */
public class ContactsTest extends ContactsTestBase {

    @Test
    public void contactsTabListsFriendsAndTheGateRefusesAnExpiredMembership() throws Exception {
        // register gives the new user's numeric id, which the fixture calls and intent extras use.
        int me = register(server, ME);
        int b = register(server, B);
        set(server, b, "realname", "李四");
        befriend(server, me, b);
        // a friend who never set a real name is listed by phone number
        befriend(server, me, register(server, C));
        // registered four months ago, never paid: the trial ended a month ago
        set(server, me, "enjoytime", State.date(System.currentTimeMillis() - 120L * 24 * 3600 * 1000));
        MainActivity main = contactsTab(ME);

        View friends = main.findViewById(R.id.rv_in_contactFragment_of_friends);
        // waitRows returns the row views once two have appeared; the first is B's row.
        View row = waitRows(friends, 2).get(0);
        // A friend with a real name shows it, and one without shows the phone number.
        assertEquals(Arrays.asList("李四", C), texts(friends));
        row.performClick();
        // Tapping a friend starts ChatActivity with B's id as receiverId and B's phone as
        // receiver.
        Intent chat = shadowOf(main).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(String.valueOf(b), chat.getStringExtra("receiverId"));
        assertEquals(B, chat.getStringExtra("receiver"));

        main.findViewById(R.id.ll_in_contactFragment_of_organization).performClick();
        // The expired membership gives a toast, and the organization screen is never started.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith("您的会员已过期"));
        assertNull(shadowOf(main).getNextStartedActivity());
    }

    @Test
    public void aContactGroupOfTwoFriendsListsThemUnderItsNameAndTheRestUngrouped() throws Exception {
        int me = register(server, ME);
        // Three friends with no contact group are all listed under 未分组 at first.
        for (String phone : new String[]{B, C, D}) {
            befriend(server, me, register(server, phone));
        }
        MainActivity main = contactsTab(ME);
        main.findViewById(R.id.ll_in_contactFragment_of_contact).performClick();
        ContactListActivity list = next(main, ContactListActivity.class);
        ExpandableListView groups = list.findViewById(R.id.elv_in_contactListActivity_of_contacts);
        // groups() prints each group as its name, a colon, then the names, so this is the one
        // ungrouped group of three.
        waitFor("the contacts", () -> groups(groups).equals("[未分组: " + B + " " + C + " " + D + "]"));

        list.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        AddContactGroupActivity add = next(list, AddContactGroupActivity.class);
        edit(add, R.id.ll_in_addContactGroupActivity_of_groupName, "同事");
        add.findViewById(R.id.ll_in_addContactGroupActivity_of_groupMember).performClick();
        choose(add, 4, 0, 2);
        add.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        waitFor("the group to be saved", add::isFinishing);
        // back delivers the add screen's result to the contact list.
        back(list, add);

        // After the save, B and D are under 同事 and only C stays ungrouped.
        waitFor("the group", () -> groups(groups).equals("[同事: " + B + " " + D + ", 未分组: " + C + "]"));
    }

    @Test
    public void aFriendFoundByPhoneAcceptsTheRequestWhileARefusedOneMakesNone() throws Exception {
        int me = register(server, ME);
        int b = register(server, B);
        int c = register(server, C);
        MainActivity main = contactsTab(ME);
        tabView(main, R.id.btn_in_normalTitle_of_rightBtn).performClick();
        popup(R.id.btn_in_popuwindow_of_addFriend).performClick();
        AddFriendsActivity add = next(main, AddFriendsActivity.class);
        // One label shows the search result, and each search below overwrites it.
        TextView found = add.findViewById(R.id.btn_in_addFriendActivity_of_contactInfo);

        type(add, R.id.et_in_addFriendActivity_of_phone, ME);
        add.findViewById(R.id.btn_in_addFriendActivity_of_search).performClick();
        // Searching one's own number still finds the user, but the ensure button refuses with a
        // toast.
        waitFor("oneself found", () -> found.isShown() && found.getText().toString().equals(ME));
        add.findViewById(R.id.btn_in_addFriendActivity_of_ensure).performClick();
        assertEquals("你不能添加自己为好友！", ShadowToast.getTextOfLatestToast());

        type(add, R.id.et_in_addFriendActivity_of_phone, B);
        add.findViewById(R.id.btn_in_addFriendActivity_of_search).performClick();
        waitFor("the friend found", () -> found.getText().toString().equals(B));
        add.findViewById(R.id.btn_in_addFriendActivity_of_ensure).performClick();
        waitToast("好友请求已发送");
        // Adding B leaves B exactly one notice: an invitation from ME's id.
        assertEquals(Arrays.asList("invite " + me), notices(server, b));
        // C also sends B a request, through the fixture rather than the app.
        assertEquals(0, call(server, c, "add_contact", "id", String.valueOf(b)).getIntValue("code"));

        signIn(B);
        // B accepts ME's request and then refuses C's, each from a separate notice screen.
        answer(ME, me, R.id.btn_in_noticeInfoActivity_of_accept);
        answer(C, c, R.id.btn_in_noticeInfoActivity_of_refused);
        assertTrue(friends(server, me, b));
        assertFalse(friends(server, c, b));
        // Answering consumes B's notices; an acceptance sends ME an accept notice, while a refusal
        // sends C nothing.
        assertEquals(Collections.emptyList(), notices(server, b));
        assertEquals(Arrays.asList("accept " + b), notices(server, me));
        assertEquals(Collections.emptyList(), notices(server, c));
    }

    @Test
    public void aFriendsProfileOpensFromTheChatDetails() throws Exception {
        int me = register(server, ME);
        int b = register(server, B);
        set(server, b, "realname", "李四");
        set(server, b, "appointment", "工程师");
        set(server, b, "province", "浙江");
        set(server, b, "city", "杭州");
        set(server, b, "intro", "你好");
        befriend(server, me, b);
        // company and department come from the organizations the friend is in
        call(server, me, "apply_organization", "name", "总部");
        // B is made a member of a department under the organization ME applied for; the profile
        // takes the company and department from these.
        call(server, me, "add_organization", "name", "研发部", "superior", "1", "member", String.valueOf(b));
        MainActivity main = contactsTab(ME);
        main.findViewById(R.id.ll_in_contactFragment_of_contact).performClick();
        ContactListActivity list = next(main, ContactListActivity.class);
        ExpandableListView groups = list.findViewById(R.id.elv_in_contactListActivity_of_contacts);
        waitFor("the contacts", () -> groups(groups).equals("[未分组: 李四]"));
        groups.expandGroup(0);
        // The list is measured and laid out at an exact 720 by 2000 so that the friend's row
        // exists as child 1 and can be passed to performItemClick.
        groups.measure(View.MeasureSpec.makeMeasureSpec(720, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(2000, View.MeasureSpec.EXACTLY));
        groups.layout(0, 0, 720, 2000);
        groups.performItemClick(groups.getChildAt(1), 1, 0);
        ChatNewActivity chat = next(list, ChatNewActivity.class);
        chat.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();

        FriendInfoActivity info = next(chat, FriendInfoActivity.class);
        // The profile loads from the server, so the wait is on the name before the other fields
        // are read.
        waitFor("the profile", () -> "李四".equals(shown(info, R.id.tv_in_friendInfoActivity_of_friendName)));
        assertEquals(Arrays.asList(B, "总部", "研发部", "工程师", "杭州", "浙江", "你好"), Arrays.asList(
                shown(info, R.id.tv_in_friendInfoActivity_of_phone), shown(info, R.id.tv_in_friendInfoActivity_of_company),
                shown(info, R.id.tv_in_friendInfoActivity_of_department), shown(info, R.id.tv_in_friendInfoActivity_of_position),
                shown(info, R.id.tv_in_friendInfoActivity_of_city), shown(info, R.id.tv_in_friendInfoActivity_of_province),
                shown(info, R.id.tv_in_friendInfoActivity_of_description)));

        // the older chat screen passes the user id
        FriendInfoActivity byId = Robolectric.buildActivity(FriendInfoActivity.class,
                new Intent().putExtra("friendId", String.valueOf(b))).setup().get();
        // Opened with only the friendId extra, the profile must load the same friend.
        waitFor("the profile by id", () -> "李四".equals(shown(byId, R.id.tv_in_friendInfoActivity_of_friendName)));
    }

    @Test
    public void thePickerTakesOneInMode1ManyOtherwiseAndThePeopleOfTheOrganizationsInMode2() throws Exception {
        int me = register(server, ME);
        befriend(server, me, register(server, B));
        befriend(server, me, register(server, C));
        int d = register(server, D);
        call(server, me, "apply_organization", "name", "总部");
        call(server, me, "manager_organization", "operate", "addmember", "id", "1", "userid", String.valueOf(d));
        signIn(ME);

        // In mode 1, tapping rows 0 and then 1 returns only C, so a later tap replaces the earlier
        // choice; mode 0 keeps both, giving B and C.
        assertEquals(Arrays.asList(C), pick(1, 0, 1));
        assertEquals(Arrays.asList(B, C), pick(0, 0, 1));
        ChooseContactActivity employees = picker(2);
        // Mode 2 lists the organization's people, D and ME, rather than ME's friends.
        waitFor("the employees", () -> texts(employees.findViewById(R.id.rv_in_chooseContactActivity_of_contact))
                .equals(Arrays.asList(D, ME)));

        // a pull the server refuses (the session has ended) ends the spinner
        ChooseContactActivity refused = picker(0);
        View list = refused.findViewById(R.id.rv_in_chooseContactActivity_of_contact);
        // The three rows must be shown before the refused pull, so the pull starts from a loaded
        // list.
        waitRows(list, 3);
        assertARefusedPullEnds(refused, list);
    }

    // ---------------------------------------------------------------- helpers

    /** The contact list as shown: "[group: name name, group: name]". */
    private static String groups(ExpandableListView view) {
        // Builds the printout from the adapter's group beans, not from views, so collapsed groups
        // are included too.
        ExpandableListAdapter adapter = view.getExpandableListAdapter();
        List<String> groups = new ArrayList<>();
        for (int i = 0; i < adapter.getGroupCount(); i++) {
            ContactGroupBean group = (ContactGroupBean) adapter.getGroup(i);
            StringBuilder sb = new StringBuilder(group.getGroupName() + ":");
            for (ContactBean contact : group.getContacts()) {
                // An empty real name falls back to the username, so contacts without one print as
                // their phone number.
                sb.append(' ').append(contact.getRealname().isEmpty() ? contact.getUsername() : contact.getRealname());
            }
            groups.add(sb.toString());
        }
        return groups.toString();
    }

    /** Answers the friend request of {@code from} as the notice centre opens it. */
    private static void answer(String name, int from, int button) throws Exception {
        // The notice screen is built with the extras the notice centre passes: the requester's
        // name and, as a string, the requester's id.
        NoticeInfoActivity notice = Robolectric.buildActivity(NoticeInfoActivity.class, new Intent()
                .putExtra("addRequestAccountName", name).putExtra("addRequestAccount", String.valueOf(from))).setup().get();
        notice.findViewById(button).performClick();
        // The answer goes to the server first; the screen finishing marks that it is done.
        waitFor("the answer to " + name, notice::isFinishing);
    }

    private static String shown(android.app.Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static ChooseContactActivity picker(int queryMode) {
        // queryMode selects the picker's mode, which the tests above show: 1 picks one, 0 picks
        // many, 2 lists the organization's people.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ChooseContactActivity.class).putExtra("queryMode", queryMode);
        return Robolectric.buildActivity(ChooseContactActivity.class, intent).setup().get();
    }

    /** Taps the rows given in the picker of that mode; the usernames it returns. */
    private static List<String> pick(int queryMode, int... rows) throws Exception {
        ChooseContactActivity choose = picker(queryMode);
        // Every mode used with pick must show at least three rows, and taps refer to positions in
        // this list.
        List<View> views = waitRows(choose.findViewById(R.id.rv_in_chooseContactActivity_of_contact), 3);
        for (int row : rows) {
            views.get(row).performClick();
        }
        // The right title button confirms the choice and sets the result read below.
        choose.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        List<String> names = new ArrayList<>();
        // The picked contacts come back as the parcelable list selectedUsers on the result intent;
        // only their usernames are compared.
        for (Object o : shadowOf(choose).getResultIntent().getParcelableArrayListExtra("selectedUsers")) {
            names.add(((ContactBean) o).getUsername());
        }
        return names;
    }
}
