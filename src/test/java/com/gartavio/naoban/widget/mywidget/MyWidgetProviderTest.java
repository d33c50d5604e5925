/*
 * Starts WidgetService and checks that its foreground notification counts the stored unread
 * notices. It then places the widget and stores one task. A content_update broadcast must show the
 * task count and title in black text. Picking white on DesktopActivity and confirming with the
 * title bar's right button must recolour the same widget.
 */
package com.gartavio.naoban.widget.mywidget;

import android.app.Application;
import android.app.Notification;
import android.appwidget.AppWidgetManager;
import android.content.Intent;
import android.graphics.Color;
import android.widget.TextView;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.workspace.user.DesktopActivity;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAppWidgetManager;
import org.robolectric.shadows.ShadowLooper;

import java.util.Collections;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

/**
 * While WidgetService runs, the widget shows what it stored, in the colour chosen on the
 * desktop settings screen; the ongoing notification counts the unread notices.
 */
public class MyWidgetProviderTest extends AppTestBase {

    @Test
    public void theWidgetShowsTheStoredTasksAfterContentUpdateInTheChosenColour() {
        Application app = RuntimeEnvironment.getApplication();
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // Stored before the service is created, so its first foreground notification already reads
        // 2.
        prefs.setUnreadNoticeCount(2);
        ServiceController<WidgetService> service = Robolectric.buildService(WidgetService.class).create();
        Notification ongoing = shadowOf(service.get()).getLastForegroundNotification();
        // Unread notices 2, today's tasks 0, schedule 0.
        assertEquals("未读通知2，今日任务0，日程0", ongoing.extras.getCharSequence(Notification.EXTRA_TEXT).toString());

        ShadowAppWidgetManager widgets = shadowOf(AppWidgetManager.getInstance(app));
        int widget = widgets.createWidget(MyWidgetProvider.class, R.layout.layout_of_widget);
        // The stored task has three colon-separated fields; the widget is expected to show only
        // the title, 写周报.
        prefs.setTasks(Collections.singleton("7:写周报:本周的工作"));
        app.sendBroadcast(new Intent("com.gartavio.action.widget.content_update"));
        // Runs the main looper so the broadcast reaches the provider before the view is read.
        ShadowLooper.idleMainLooper();
        TextView tasks = widgets.getViewFor(widget).findViewById(R.id.tv_in_widget_of_tasks);
        // The count line, then one line per task title.
        assertEquals("今日任务 1\n写周报", tasks.getText().toString());
        assertEquals(Color.BLACK, tasks.getCurrentTextColor());

        DesktopActivity desktop = Robolectric.buildActivity(DesktopActivity.class).setup().get();
        desktop.findViewById(R.id.rb_desktop_white).performClick();
        // The choice takes effect only on confirming with the right title button.
        desktop.findViewById(R.id.btn_in_normalTitle_of_rightBtn).performClick();
        ShadowLooper.idleMainLooper();
        tasks = widgets.getViewFor(widget).findViewById(R.id.tv_in_widget_of_tasks);
        assertEquals(Color.WHITE, tasks.getCurrentTextColor());
        // Stops the foreground service so it does not outlive the test.
        service.destroy();
    }
}
