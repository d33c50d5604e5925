/*
 * Robolectric tests that drive the organization screens against a test server seeded through the
 * fixture calls, then check both the screens and the server's stored state. Each test signs in as
 * one of the shared phone numbers and reaches organization 1 either through the UI or directly
 * through open. Management follows one pattern: manage opens the title's popup and taps an item,
 * which puts the list into a picking mode, and select taps a row and confirms. Rows are read only
 * once shown, which filters them down to those laid out on the fixed-size screen, reports them,
 * and waitTexts waits for their count.
 */
package com.gartavio.naoban.activity.contacts;

import android.app.AlertDialog;
import android.content.Intent;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.RadioButton;
import android.widget.TextView;

import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.workspace.schedule.AddGroupScheduleActivity;
import com.gartavio.naoban.im.ChatNewActivity;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static server.ContactsFixture.befriend;
import static server.ContactsFixture.call;
import static server.ContactsFixture.get;
import static server.ContactsFixture.organization;
import static server.ContactsFixture.register;

/**
 * The organization tree, applying for an organization and creating a department,
 * managing an organization; then the manage menu by role. The screens are laid out at a phone's size.
 */
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class OrganizationsTest extends ContactsTestBase {

    @Test
    public void anApplicationMakesTheApplicantOwnerOfAListedRootOrganization() throws Exception {
        // In a fresh test the first organization created is expected under id 1, and its fixture
        // text reads name, owner id, then two bracketed id lists.
        int me = register(server, ME);
        MainActivity main = contactsTab(ME);
        tabView(main, R.id.btn_in_normalTitle_of_rightBtn).performClick();
        popup(R.id.btn_in_popuwindow_of_applyDepartment).performClick();
        ApplyOrganizationActivity apply = next(main, ApplyOrganizationActivity.class);
        type(apply, R.id.et_of_name, "总部");
        type(apply, R.id.et_of_industry, "软件");
        type(apply, R.id.et_of_member_number, "50");
        type(apply, R.id.et_of_position, "总经理");
        apply.findViewById(R.id.cb_of_yes).performClick();
        apply.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // Submitting is asynchronous, so the test polls until the screen finishes before reading
        // the server.
        waitFor("the application", apply::isFinishing);
        assertEquals("总部 " + me + " [] []", organization(server, 1));
        assertEquals("manager", get(server, me, "level"));
        assertEquals("总经理", get(server, me, "appointment"));

        main.findViewById(R.id.ll_in_contactFragment_of_organization).performClick();
        RootOrganizationListActivity roots = next(main, RootOrganizationListActivity.class);
        View root = waitRows(roots.findViewById(R.id.rv_in_rootOrganizationListActivity_of_group), 1).get(0);
        assertEquals("总部", text(root));
        root.performClick();
        OrganizationListActivity org = next(roots, OrganizationListActivity.class);
        // The owner's row is expected to read the phone followed by the 创建者 tag.
        assertEquals(Arrays.asList(ME + " 创建者"), waitTexts(org, 1));
        assertEquals("总部", path(org));
        assertTrue(org.findViewById(R.id.btn_in_normalTitle_of_rightBtn).isShown());
        assertARefusedPullEnds(roots, roots.findViewById(R.id.rv_in_rootOrganizationListActivity_of_group));
    }

    /**
     * The root organization is made by a direct server call so only the department flow runs
     * through the screens; submitting before a superior is picked must be refused with a toast.
     */
    @Test
    public void aDepartmentCreatedUnderItShowsAsASubOrganizationOneLevelDown() throws Exception {
        int me = register(server, ME);
        int b = register(server, B);
        befriend(server, me, b);
        call(server, me, "apply_organization", "name", "总部");
        MainActivity main = contactsTab(ME);
        tabView(main, R.id.btn_in_normalTitle_of_rightBtn).performClick();
        popup(R.id.btn_in_popuwindow_of_addDepartment).performClick();
        CreateOrganizationActivity create = next(main, CreateOrganizationActivity.class);
        create.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        // The toast is read right after the tap with no wait, so the empty superior must be caught
        // before any request is sent.
        assertEquals("上级部门不能为空！", ShadowToast.getTextOfLatestToast());

        create.findViewById(R.id.ll_in_createOrganizationActivity_of_superior).performClick();
        SuperiorOrganizationListActivity superior = next(create, SuperiorOrganizationListActivity.class);
        // The superior list is expected to hold one row, the root organization, which is picked.
        waitRows(superior.findViewById(R.id.rv_in_superiorOrganizationListActivity_of_group), 1).get(0).performClick();
        back(create, superior);
        edit(create, R.id.ll_in_createOrganizationActivity_of_departmentName, "研发部");
        create.findViewById(R.id.ll_in_createOrganizationActivity_of_member).performClick();
        // The picker must show 2 rows and row 0 is picked; the stored department below lists only
        // b as a member.
        choose(create, 2, 0);
        create.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        waitFor("the department", create::isFinishing);
        assertEquals("研发部 " + me + " [] [" + b + "]", organization(server, 2));

        // Opened directly by intent, so this relies on the earlier sign-in for the account it acts
        // as.
        OrganizationListActivity org = open(1);
        // The sub-department row comes before the people rows.
        assertEquals(Arrays.asList("研发部", ME + " 创建者"), waitTexts(org, 2));
        shown(org).get(0).performClick();
        OrganizationListActivity department = next(org, OrganizationListActivity.class);
        assertEquals(Arrays.asList(ME + " 创建者", B), waitTexts(department, 2));
        // The path joins the ancestor names with "->".
        assertEquals("总部->研发部", path(department));
        shown(department).get(1).performClick();
        // Tapping a person row starts a chat whose userId extra is that person's phone.
        assertEquals(B, next(department, ChatNewActivity.class).getIntent().getStringExtra("userId"));

        // picking a member to remove, a tap on the department picks nobody
        manage(org, R.id.btn_in_popuwindow_of_delete_member);
        // Row 0 is the department, so the confirm finds no member picked.
        select(org, 0);
        assertEquals("请选择一个成员！", ShadowToast.getTextOfLatestToast());
        assertARefusedPullEnds(org, org.findViewById(R.id.rv_in_organizationListActivity_of_group));
    }

    /**
     * C is added by a direct server call and B through the picker; the owner then makes B a
     * manager, and B removes C.
     */
    @Test
    public void aMemberAddedIsListedAndAManagerSetRemovesAMember() throws Exception {
        int me = register(server, ME);
        int b = register(server, B);
        int c = register(server, C);
        befriend(server, me, b);
        call(server, me, "apply_organization", "name", "总部");
        call(server, me, "manager_organization", "operate", "addmember", "id", "1", "userid", String.valueOf(c));
        signIn(ME);
        OrganizationListActivity org = open(1);
        waitTexts(org, 2);

        manage(org, R.id.btn_in_popuwindow_of_add_member);
        choose(org, 2, 0);
        org.findViewById(R.id.btn_in_organizationListActivity_of_delete).performClick();
        // The same bottom button confirms each picking mode, here the additions made in the
        // picker.
        assertEquals(Arrays.asList(ME + " 创建者", C, B), waitTexts(org, 3));

        manage(org, R.id.btn_in_popuwindow_of_add_manger);
        shown(org).get(1).performClick(); // first C, then B instead: only B stays picked
        // Polled, since the checked state of the row's radio button may update after the click
        // returns.
        waitFor("C picked", () -> picked(org, 1));
        shown(org).get(2).performClick();
        waitFor("only B picked", () -> !picked(org, 1) && picked(org, 2));
        select(org, 2);
        // waitTexts is polled inside waitFor because the list reloads after the change; the
        // manager row is expected before the plain member.
        waitFor("the manager", () -> waitTexts(org, 3).equals(Arrays.asList(ME + " 创建者", B + " 负责人", C)));

        signIn(B);
        OrganizationListActivity managed = open(1);
        waitTexts(managed, 3);
        manage(managed, R.id.btn_in_popuwindow_of_delete_member);
        // Row 2 is C once B is listed as the manager.
        select(managed, 2);
        waitFor("the member gone", () -> waitTexts(managed, 2).equals(Arrays.asList(ME + " 创建者", B + " 负责人")));
        // b now sits in the first bracketed list and nobody is left in the second.
        assertEquals("总部 " + me + " [" + b + "] []", organization(server, 1));

        // a group schedule's members are the organization's people
        manage(managed, R.id.btn_in_popuwindow_of_group_schedule);
        AddGroupScheduleActivity schedule = next(managed, AddGroupScheduleActivity.class);
        schedule.findViewById(R.id.ll_in_addScheduleActivity_of_member).performClick();
        ChooseMemberActivity members = next(schedule, ChooseMemberActivity.class);
        View people = members.findViewById(R.id.rv_in_chooseMemberActivity_of_member);
        waitRows(people, 2);
        // The member chooser tags the same people 群主 and 管理员 instead of the list's tags.
        assertEquals(Arrays.asList(ME + " 群主", B + " 管理员"), texts(people));

        // removed from the organization meanwhile, a pull is refused and its spinner ends
        call(server, me, "manager_organization", "operate", "cancelmember", "id", "1", "userid", String.valueOf(b));
        pull(people);
        waitToast("你不在这个组织里");
        // The progress bar inside the pull-to-refresh view must be hidden again after the refusal.
        assertEquals(View.GONE, people.findViewById(R.id.pb_in_pullToRefresh_of_progress).getVisibility());
    }

    /**
     * Nine manage items are compared by role: a plain member gets no manage button, a manager gets
     * all but the first item, and the owner gets all nine.
     */
    @Test
    public void theManageMenuFollowsTheRoleAndTheOwnerDeletesTheOrganization() throws Exception {
        int me = register(server, ME);
        int b = register(server, B);
        int c = register(server, C);
        call(server, me, "apply_organization", "name", "总部");
        // Several users are added in one call by joining their ids with commas.
        call(server, me, "manager_organization", "operate", "addmember", "id", "1", "userid", b + "," + c);
        call(server, me, "manager_organization", "operate", "setadmin", "id", "1", "userid", String.valueOf(b));
        int[] items = {R.id.btn_in_popuwindow_of_delete, R.id.btn_in_popuwindow_of_delete_manger,
                R.id.btn_in_popuwindow_of_add_manger, R.id.btn_in_popuwindow_of_delete_member,
                R.id.btn_in_popuwindow_of_add_member, R.id.btn_in_popuwindow_of_wrokticket,
                R.id.btn_in_popuwindow_of_memberTask, R.id.btn_in_popuwindow_of_group_schedule,
                R.id.btn_in_popuwindow_of_group_task};
        assertEquals("", menu(C, items));
        assertEquals("011111111", menu(B, items));
        // a manager who steps down loses the manage menu once the list is reloaded
        signIn(B);
        OrganizationListActivity stepsDown = open(1);
        waitTexts(stepsDown, 3);
        manage(stepsDown, R.id.btn_in_popuwindow_of_delete_manger);
        // In the remove-manager mode row 1 is B, so B removes their own manager role.
        select(stepsDown, 1);
        waitFor("the menu gone", () -> !stepsDown.findViewById(R.id.btn_in_normalTitle_of_rightBtn).isShown());
        // menu leaves the owner's popup open, so the next line taps delete in that same popup.
        assertEquals("111111111", menu(ME, items));

        popup(R.id.btn_in_popuwindow_of_delete).performClick();
        // Deleting needs the positive button of the confirmation dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        waitFor("the deletion", () -> organization(server, 1) == null);
        // Once the organization is gone both the owner's and the former manager's level read as
        // empty.
        assertEquals("", get(server, me, "level"));
        assertEquals("", get(server, b, "level"));
    }

    // ---------------------------------------------------------------- helpers

    private static OrganizationListActivity open(int id) {
        // Built and set up straight from an intent carrying organizationId, without the roots
        // screen in between.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), OrganizationListActivity.class).putExtra("organizationId", id);
        return Robolectric.buildActivity(OrganizationListActivity.class, intent).setup().get();
    }

    /** Waits until the organization's list shows {@code n} rows on the screen and returns their texts. */
    private static List<String> waitTexts(OrganizationListActivity org, int n) throws Exception {
        // The condition recomputes the shown rows on each poll, and the texts are read afresh once
        // the count matches.
        waitFor(n + " rows on the screen", () -> shown(org).size() == n);
        List<String> texts = new ArrayList<>();
        for (View row : shown(org)) {
            texts.add(text(row));
        }
        return texts;
    }

    /** The rows of the organization's list that the laid-out screen shows: inside the list, with a height. */
    private static List<View> shown(OrganizationListActivity org) {
        // The view under the list id is the pull-to-refresh container, and its first child is
        // taken as the RecyclerView.
        ViewGroup ptr = org.findViewById(R.id.rv_in_organizationListActivity_of_group);
        RecyclerView list = (RecyclerView) ptr.getChildAt(0);
        List<View> rows = new ArrayList<>();
        for (int i = 0; i < list.getChildCount(); i++) {
            View row = list.getChildAt(i);
            // A row counts as shown only with a height and a top above the container's bottom;
            // with a container 1000 px high, a row whose top is 1000 is dropped. The fixed screen
            // qualifiers keep this split the same from run to run.
            if (row.getHeight() > 0 && row.getTop() < ptr.getHeight()) {
                rows.add(row);
            }
        }
        return rows;
    }

    private static boolean picked(OrganizationListActivity org, int row) {
        // The row index counts only shown rows, as in select.
        return ((RadioButton) shown(org).get(row).findViewById(R.id.rBtn_in_memberListActivity_of_check_state)).isChecked();
    }

    private static String path(OrganizationListActivity org) {
        return ((TextView) org.findViewById(R.id.tv_of_organization_path)).getText().toString();
    }

    private static void manage(OrganizationListActivity org, int item) {
        // The item is read from the latest popup window, so it must be tapped right after the
        // button opens it.
        org.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        popup(item).performClick();
    }

    /** Taps a row in the edit mode and confirms. */
    private static void select(OrganizationListActivity org, int row) {
        shown(org).get(row).performClick();
        org.findViewById(R.id.btn_in_organizationListActivity_of_delete).performClick();
    }

    /** Signs in and opens organization 1: its manage menu's items, 1 shown and 0 not; "" without the menu. */
    private static String menu(String phone, int[] items) throws Exception {
        signIn(phone);
        OrganizationListActivity org = open(1);
        waitTexts(org, 3);
        View manage = org.findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        // A hidden manage button gives "" so a missing menu differs from a shown menu with every
        // item hidden.
        if (!manage.isShown()) {
            return "";
        }
        manage.performClick();
        StringBuilder sb = new StringBuilder();
        for (int item : items) {
            // For a manager this yields "011111111": only the first item, delete, is hidden.
            sb.append(popup(item).getVisibility() == View.VISIBLE ? 1 : 0);
        }
        return sb.toString();
    }
}
