/*
 * Supplies the logged-in chat user's display profile and caches friends' names and avatars fetched
 * from the server. getCurrentUserInfo builds an EaseUser from the chat client's current user ID
 * plus values held in SharedPreferencesManager. getNetUserInfo sends an asynchronous request whose
 * success callback writes the friend's portrait and username into SharedPreferencesManager, keyed
 * by friend ID. Nothing is returned to the caller, so results must be read back from preferences
 * afterwards.
 */
package com.common.im;

import android.content.Context;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.bean.BaseResultBean;
import com.gartavio.naoban.bean.UserInfoBean;
import com.gartavio.naoban.nohttp.BaseJsonRequest;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.nohttp.HttpListener;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.hyphenate.chat.EMClient;
import com.hyphenate.easeui.domain.EaseUser;
import com.yolanda.nohttp.rest.Response;
import com.yolanda.nohttp.rest.RestRequest;

public class UserProfileManager {
    private static final int QUERY_USER_CENTER_INFO = 0x00;   // 获取个人中心信息

    private static RestRequest<BaseResultBean> request;
    private EaseUser currentUser;

    public UserProfileManager() {

    }

    /**
     * 获取用户的昵称和头像信息
     *
     */
    public synchronized EaseUser getCurrentUserInfo() {
        // The user object is built once per instance, so the nickname is fixed at first call,
        // while the avatar below is re-read from preferences on every call.
        if (currentUser == null) {
            String nickname = EMClient.getInstance().getCurrentUser();
            currentUser = new EaseUser(nickname);
            // When no user name is stored, the chat ID doubles as the nickname.
            String nick = SharedPreferencesManager.getInstance().getUserName();
            currentUser.setNick((nick == null ? nickname : nick));
        }
        currentUser.setAvatar(SharedPreferencesManager.getInstance().getPortrait());
        return currentUser;
    }

    /**
     * 获取用户的昵称和头像信息
     * @param context
     * @param friendId 用户的环信ID
     */
    public static void getNetUserInfo(Context context, String friendId) {
        queryUserCenterInfo(context, friendId);
    }

    private static void queryUserCenterInfo(Context context, final String friendId){
        request = new BaseJsonRequest(URL.URL_GET_QUERY_FRIEND_INFO);
        request.add("user", SharedPreferencesManager.getInstance().getId());
        request.add("password", SharedPreferencesManager.getInstance().getSecrete());
        request.add("other_user", friendId);
        // The what code QUERY_USER_CENTER_INFO lets the listener ignore responses belonging to
        // other request codes.
        CallServer.getRequestInstance().add(context, QUERY_USER_CENTER_INFO, request, new HttpListener<BaseResultBean>() {
            @Override
            public void onSucceed(int what, Response<BaseResultBean> response) {
                if (what != QUERY_USER_CENTER_INFO) return;

                // Only code 0 counts as success; data holds a JSON array and only its first entry
                // is used, while a null or empty array returns without changing the cache.
                if (response.get().getCode() == 0) {
                    UserInfoBean friendInfoBean = null;
                    String strFriend = response.get().getData();
                    UserInfoBean[] array = JSON.parseObject(strFriend, UserInfoBean[].class);
                    if (array == null || array.length == 0) return;
                    friendInfoBean = array[0];
                    SharedPreferencesManager.getInstance().setFriendPhoto(friendId, friendInfoBean.getPortrait());
                    SharedPreferencesManager.getInstance().setFriendName(friendId, friendInfoBean.getUsername());
                }
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {

            }

        },false, true);
    }


}
