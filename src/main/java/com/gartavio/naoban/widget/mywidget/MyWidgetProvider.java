/*
 * Redraws every instance of the home-screen widget from values kept in SharedPreferencesManager:
 * an unread count, task and schedule titles, and one text color. onReceive passes each broadcast
 * to the base class first, then forces a full onUpdate for any of the four listed actions; filter
 * builds an IntentFilter with the same actions for runtime registration.
 */
package com.gartavio.naoban.widget.mywidget;

import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.widget.RemoteViews;

import com.gartavio.naoban.R;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import java.util.Arrays;
import java.util.List;
import java.util.Set;

/**
 * 桌面小部件：未读通知数、今日任务和日程（WidgetService 存下的 "id:title:content"），文字颜色按桌面设置。
 * 收到 refresh、content_update、msg_count_update、update_text_color 时重画；这些广播是隐式的，
 * 所以 WidgetService 运行时用 filter() 另外注册一个
 */
public class MyWidgetProvider extends AppWidgetProvider {

    private static final List<String> ACTIONS = Arrays.asList(
            "com.gartavio.action.widget.refresh",
            "com.gartavio.action.widget.content_update",
            "com.gartavio.action.widget.msg_count_update",
            "com.gartavio.action.widget.update_text_color");

    public static IntentFilter filter() {
        IntentFilter filter = new IntentFilter();
        for (String action : ACTIONS) {
            filter.addAction(action);
        }
        return filter;
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        super.onReceive(context, intent);
        // Broadcasts with other actions, including the system widget update, are left to
        // super.onReceive, which calls onUpdate itself for APPWIDGET_UPDATE.
        if (ACTIONS.contains(intent.getAction())) {
            AppWidgetManager manager = AppWidgetManager.getInstance(context);
            onUpdate(context, manager, manager.getAppWidgetIds(new ComponentName(context, MyWidgetProvider.class)));
        }
    }

    @Override
    public void onUpdate(Context context, AppWidgetManager manager, int[] appWidgetIds) {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        // One RemoteViews is built and pushed to all widget ids at once, so every instance shows
        // the same content.
        RemoteViews views = new RemoteViews(context.getPackageName(), R.layout.layout_of_widget);
        views.setTextViewText(R.id.tv_in_widget_of_count, "未读通知 " + prefs.getUnreadNoticeCount());
        views.setTextViewText(R.id.tv_in_widget_of_tasks, titles("今日任务", prefs.getTasks()));
        views.setTextViewText(R.id.tv_in_widget_of_schedules, titles("日程", prefs.getSchedules()));
        for (int id : new int[]{R.id.tv_in_widget_of_count, R.id.tv_in_widget_of_tasks, R.id.tv_in_widget_of_schedules}) {
            views.setTextColor(id, prefs.getWidgetTextColor());
        }
        manager.updateAppWidget(appWidgetIds, views);
    }

    /**
     * 标题行加条数，下面每行一条的标题
     */
    private static String titles(String name, Set<String> items) {
        StringBuilder sb = new StringBuilder(name).append(' ').append(items.size());
        for (String item : items) {
            // The limit of 3 keeps any colons inside the content in the third part; e.g.
            // "7:Meeting:room 2: 3pm" shows "Meeting", and an item with no colon is shown whole.
            String[] parts = item.split(":", 3);
            sb.append('\n').append(parts.length > 1 ? parts[1] : item);
        }
        return sb.toString();
    }
}
