/*
 * Drives the workspace tab of the main screen: its banner loads a page from the test server, its
 * buttons start their screens, and the title's buttons reach the user centre and the notice
 * centre. The more page and the about page reached from the user centre are checked for their
 * title and content. The notice icon is checked before and after the notice centre hands back a
 * result, with the stored unread count changed in between, so the icon must follow the stored
 * count when the result arrives.
 */
package com.gartavio.naoban.activity.fragment;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.TextView;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.activity.workspace.MoreActivity;
import com.gartavio.naoban.activity.workspace.ShowInfoActivity;
import com.gartavio.naoban.activity.workspace.notice.NoticeCenterActivity;
import com.gartavio.naoban.activity.workspace.schedule.ScheduleListActivity;
import com.gartavio.naoban.activity.workspace.statistics.CountActivity;
import com.gartavio.naoban.activity.workspace.task.TaskListActivity;
import com.gartavio.naoban.activity.workspace.user.UserCenterActivity;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import org.junit.Test;

import java.util.Arrays;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

/**
 * The workspace home, and the more and about pages reached from it.
 */
public class WorkspaceFragmentTest extends AppTestBase {

    @Test
    public void buttonsOpenTheirScreensAndTheNoticeIconFollowsTheStoredCount() throws Exception {
        MainActivity main = signIn("13912345678");
        // The banner URL is built from the test server's base URL, so it changes with the server's
        // address.
        assertEquals(server.baseUrl() + "ad/main.html",
                shadowOf((WebView) main.findViewById(R.id.wb_in_workspaceFragment_of_img)).getLastLoadedUrl());

        int[] buttons = {R.id.btn_in_workspaceFragment_of_task, R.id.btn_in_workspaceFragment_of_statistics,
                R.id.btn_in_workspaceFragment_of_schedule};
        List<Class<? extends Activity>> screens = Arrays.asList(TaskListActivity.class, CountActivity.class,
                ScheduleListActivity.class);
        // Buttons and screens are paired by their index in the two arrays.
        for (int i = 0; i < buttons.length; i++) {
            main.findViewById(buttons[i]).performClick();
            next(main, screens.get(i));
        }
        main.findViewById(R.id.btn_in_workspaceFragment_of_addModule).performClick();
        MoreActivity more = next(main, MoreActivity.class);
        assertEquals("更多", title(more));
        assertEquals("更多功能，敬请期待", ((TextView) more.findViewById(R.id.tv_in_moreActivity_of_content)).getText().toString());

        // The title's left button opens the user centre, from which the about page is reached.
        main.findViewById(R.id.btn_in_normalTitle_of_leftBtn).performClick();
        UserCenterActivity center = next(main, UserCenterActivity.class);
        center.findViewById(R.id.ll_in_userCenterActivity_of_aboutUs).performClick();
        ShowInfoActivity about = next(center, ShowInfoActivity.class);
        assertEquals("关于我们", title(about));
        assertFalse(((TextView) about.findViewById(R.id.tv_in_showInfoActivity_of_content)).getText().toString().isEmpty());

        Button notices = main.findViewById(R.id.btn_in_normalTitle_of_rightBtn);
        // Index 2 of getCompoundDrawables is the right-hand drawable, where the notice icon sits.
        assertEquals(R.mipmap.icon_of_white_notice, shadowOf(notices.getCompoundDrawables()[2]).getCreatedFromResId());
        notices.performClick();
        // The notice centre is started for a result, which is what lets the icon refresh on
        // return.
        Intent toNotices = shadowOf(main).getNextStartedActivityForResult().intent;
        assertEquals(NoticeCenterActivity.class.getName(), toNotices.getComponent().getClassName());
        // The stored count is changed before the result is delivered, so the handler sees 2 unread
        // notices and swaps in the new-notice icon.
        SharedPreferencesManager.getInstance().setUnreadNoticeCount(2);
        shadowOf(main).receiveResult(toNotices, Activity.RESULT_OK, null);
        assertEquals(R.mipmap.icon_of_new_notice, shadowOf(notices.getCompoundDrawables()[2]).getCreatedFromResId());
    }

    private static String title(Activity activity) {
        return ((TextView) activity.findViewById(R.id.tv_in_normalTitle_of_title)).getText().toString();
    }
}
