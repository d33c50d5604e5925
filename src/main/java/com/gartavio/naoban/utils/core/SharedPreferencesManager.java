/*
 * Keeps the logged-in user's profile, settings, daily task and schedule sets, unread counters and
 * per-friend names and photos in one private SharedPreferences file. Each value has a getter that
 * supplies a default when the key is absent and a setter that saves through apply(). A shared
 * instance is created lazily and reached through getInstance. clear() puts the login state and
 * many stored values back to defaults.
 */
package com.gartavio.naoban.utils.core;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Color;

import com.gartavio.naoban.BaseApplication;

import java.util.HashSet;
import java.util.Set;

public class SharedPreferencesManager {
    /**
     * Handle to the private preferences file, opened once per instance.
     */
    private SharedPreferences sp;
    private static SharedPreferencesManager instance;

    /**
     * Opens KEY.SP_NAME in private mode through the application object, so the stored values do
     * not depend on which screen asks for them first.
     */
    public SharedPreferencesManager() {
        sp = BaseApplication.getInstance().getSharedPreferences(KEY.SP_NAME, Context.MODE_PRIVATE);
    }


    /**
     * Creates the shared instance on the first call and returns that same instance afterwards. The
     * constructor is also public, and every instance reads and writes the same file.
     */
    public static SharedPreferencesManager getInstance() {
        if (instance == null) instance = new SharedPreferencesManager();
        return instance;
    }

    /**
     * Stored key names. Changing a value leaves data saved under the old name unreachable, and the
     * getters then fall back to their defaults.
     */
    public static class KEY {

        public static final String SP_NAME = "com.gartavio.naoban.sp";


        public static final String KEY_OF_LOGIN_PORTRAIT = "com.gartavio.naoban.login_portrait";

        public static final String KEY_OF_LOGIN_ID = "com.gartavio.naoban.login_id";

        public static final String KEY_OF_LOGIN_STATE = "com.gartavio.naoban.loginState";

        public static final String KEY_OF_SECRET = "com.gartavio.naoban.secret";

        public static final String KEY_OF_LOGIN_USERNAME = "com.gartavio.naoban.login_userName";

        public static final String KEY_OF_LOGIN_REAL_NAME = "com.gartavio.naoban.login_realName";

        public static final String KEY_OF_VIP_ADDRESS = "com.gartavio.naoban.vip_address";

        public static final String KEY_OF_VIP_TITLE = "com.gartavio.naoban.vip_title";

        public static final String KEY_OF_LOGIN_LEVEL = "com.gartavio.naoban.login_level";

        public static final String KEY_OF_NOTIFY_VOICE = "com.gartavio.naoban.notify_voice";

        public static final String KEY_OF_DISTURB = "com.gartavio.naoban.disturb";

        public static final String KEY_OF_GROUP_IDS = "com.gartavio.naoban.group_ids";

        public static final String KEY_OF_REGISTER_TIME = "com.gartavio.naoban.vip_time";

        public static final String KEY_OF_START_IM_TIME = "com.gartavio.naoban.start_im_time";

        public static final String KEY_OF_WIDGET_TEXT_COLOR = "com.gartavio.naoban.widget_text_color";

        public static final String KEY_OF_TODAY_TASK_SET = "com.gartavio.naoban.today_task";

        public static final String KEY_OF_TODAY_SCHEDULE_SET = "com.gartavio.naoban.today_schedule";

        public static final String KEY_OF_UNREAD_MSG = "com.gartavio.naoban.unread_msg";

        public static final String KEY_OF_UNREAD_NOTICE = "com.gartavio.naoban.unread_notice";

        public static final String KEY_OF_VIP_DAY = "com.gartavio.naoban.vip_day";

        public static final String KEY_OF_VIP_TIME = "com.gartavio.naoban.vip_time";

    }

    public boolean isLogin() {
        return sp.getBoolean(KEY.KEY_OF_LOGIN_STATE, false);
    }

    /**
     * apply() updates the in-memory values at once and writes to disk in the background without
     * reporting errors. Every setter in this class saves this way.
     */
    public void setLogin(boolean isLogin) {
        sp.edit().putBoolean(KEY.KEY_OF_LOGIN_STATE, isLogin).apply();
    }

    public String getSecrete() {
        return sp.getString(KEY.KEY_OF_SECRET, "");
    }

    /**
     * The empty string is returned when no secret has been stored.
     */
    public void setSecrete(String secrete) {
        sp.edit().putString(KEY.KEY_OF_SECRET, secrete).apply();
    }

    public String getUserName() {
        return sp.getString(KEY.KEY_OF_LOGIN_USERNAME, "");
    }

    public void setUserName(String userName) {
        sp.edit().putString(KEY.KEY_OF_LOGIN_USERNAME, userName).apply();
    }

    public String getRealName() {
        return sp.getString(KEY.KEY_OF_LOGIN_REAL_NAME, "");
    }

    public void setRealName(String realName) {
        sp.edit().putString(KEY.KEY_OF_LOGIN_REAL_NAME, realName).apply();
    }

    public String getVIPTitle() {
        return sp.getString(KEY.KEY_OF_VIP_TITLE, "");
    }

    public void setVIPTitle(String address) {
        sp.edit().putString(KEY.KEY_OF_VIP_TITLE, address).apply();
    }

    public String getVIPTime() {
        return sp.getString(KEY.KEY_OF_VIP_TIME, "");
    }

    public void setVIPTime(String time) {
        sp.edit().putString(KEY.KEY_OF_VIP_TIME, time).apply();
    }

    public String getVIPAdrr() {
        return sp.getString(KEY.KEY_OF_VIP_ADDRESS, "");
    }

    public void setVIPAdrr(String address) {
        sp.edit().putString(KEY.KEY_OF_VIP_ADDRESS, address).apply();
    }


    /**
     * Returns "0" when nothing is stored. After clear() the key holds "" instead, so callers can
     * see either value when logged out.
     */
    public String getId() {
        return sp.getString(KEY.KEY_OF_LOGIN_ID, "0");
    }

    public void setId(String id) {
        sp.edit().putString(KEY.KEY_OF_LOGIN_ID, id).apply();
    }

    public String getLevel() {
        return sp.getString(KEY.KEY_OF_LOGIN_LEVEL, "");
    }

    public void setLevel(String level) {
        sp.edit().putString(KEY.KEY_OF_LOGIN_LEVEL, level).apply();
    }

    public String getPortrait() {
        return sp.getString(KEY.KEY_OF_LOGIN_PORTRAIT, "");
    }

    public void setPortrait(String portrait) {
        sp.edit().putString(KEY.KEY_OF_LOGIN_PORTRAIT, portrait).apply();
    }


    public boolean isNotifyVoice() {
        return sp.getBoolean(KEY.KEY_OF_NOTIFY_VOICE, true);
    }

    public void setNotifyVoice(boolean saveVoice) {
        sp.edit().putBoolean(KEY.KEY_OF_NOTIFY_VOICE, saveVoice).apply();
    }


    /**
     * Both this and isNotifyVoice default to true when unset, and clear() writes true back to
     * both.
     */
    public boolean isDisturb() {
        return sp.getBoolean(KEY.KEY_OF_DISTURB, true);
    }

    public void setDisturb(boolean isDisturb) {
        sp.edit().putBoolean(KEY.KEY_OF_DISTURB, isDisturb).apply();
    }


    /**
     * Returns an empty set instead of null when the key is absent.
     */
    public Set<String> getGroupIds() {
        return sp.getStringSet(KEY.KEY_OF_GROUP_IDS, new HashSet<String>());
    }

    public void setGroupIds(Set<String> ids) {
        sp.edit().putStringSet(KEY.KEY_OF_GROUP_IDS, ids).apply();
    }

    /**
     * Same pattern as getId: "0" before anything is stored, and "" after clear().
     */
    public String getTime() {
        return sp.getString(KEY.KEY_OF_START_IM_TIME, "0");
    }

    public void setTime(String time) {
        sp.edit().putString(KEY.KEY_OF_START_IM_TIME, time).apply();
    }

    /**
     * Returns Color.BLACK, an ARGB int, until a colour is saved.
     */
    public int getWidgetTextColor() {
        return sp.getInt(KEY.KEY_OF_WIDGET_TEXT_COLOR, Color.BLACK);
    }

    public void setWidgetTextColor(int color) {
        sp.edit().putInt(KEY.KEY_OF_WIDGET_TEXT_COLOR, color).apply();
    }

    public Set<String> getTasks() {
        return sp.getStringSet(KEY.KEY_OF_TODAY_TASK_SET, new HashSet<String>());
    }

    public void setTasks(Set<String> tasks) {
        sp.edit().putStringSet(KEY.KEY_OF_TODAY_TASK_SET, tasks).apply();
    }

    public Set<String> getSchedules() {
        return sp.getStringSet(KEY.KEY_OF_TODAY_SCHEDULE_SET, new HashSet<String>());
    }

    public void setSchedules(Set<String> schedules) {
        sp.edit().putStringSet(KEY.KEY_OF_TODAY_SCHEDULE_SET, schedules).apply();
    }


    public int getUnreadMsgCount() {
        return sp.getInt(KEY.KEY_OF_UNREAD_MSG, 0);
    }

    /**
     * Both unread counters default to 0, and clear() sets them to 0.
     */
    public void setUnreadMsgCount(int unreadMsgCount) {
        sp.edit().putInt(KEY.KEY_OF_UNREAD_MSG, unreadMsgCount).apply();
    }

    public int getUnreadNoticeCount() {
        return sp.getInt(KEY.KEY_OF_UNREAD_NOTICE, 0);
    }

    public void setUnreadNoticeCount(int unreadNoticeCount) {
        sp.edit().putInt(KEY.KEY_OF_UNREAD_NOTICE, unreadNoticeCount).apply();
    }

    /**
     * Per-friend entries use the friend id plus a suffix as the key. For example, id 42 gives
     * "42name" here and "42photo" for the picture, stored in the same file as the fixed keys.
     */
    public String getFriendName(String friendId) {
        return sp.getString(friendId+"name", "");
    }

    public void setFriendName(String friendId,String friendName) {
        sp.edit().putString(friendId+"name", friendName).apply();
    }

    public String getFriendPhoto(String friendId) {
        return sp.getString(friendId+"photo", "");
    }

    public void setFriendPhoto(String friendId,String photo) {
        sp.edit().putString(friendId+"photo", photo).apply();
    }

    /**
     * Resets sixteen values by writing defaults rather than removing keys, with one apply() per
     * setter. The VIP address, VIP title, widget text colour and per-friend entries keep their
     * stored values.
     */
    public void clear() {
        setDisturb(true);
        setLogin(false);
        setPortrait("");
        setUnreadNoticeCount(0);
        setId("");
        setUnreadMsgCount(0);
        setGroupIds(new HashSet<String>());
        setLevel("");
        setNotifyVoice(true);
        setRealName("");
        setUserName("");
        setSchedules(new HashSet<String>());
        setSecrete("");
        setTasks(new HashSet<String>());
        setTime("");
        setVIPTime("");
    }

}
