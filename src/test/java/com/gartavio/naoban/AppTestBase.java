package com.gartavio.naoban;

import android.app.Activity;
import android.content.Intent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.JSONObject;
import com.gartavio.naoban.activity.LoginActivity;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.nohttp.CallServer;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.After;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.TimeUnit;

import server.AppServer;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in app server runs in-process on a free loopback port and the
 * app is pointed at it (the naoban.server and naoban.update settings) before it first loads URL.
 * Each test starts with an empty server and the app's shared singletons reset.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {

    protected static final AppServer server = startServer();

    private static AppServer startServer() {
        AppServer s;
        try {
            s = AppServer.start(0);
        } catch (java.io.IOException e) {
            throw new IllegalStateException(e);
        }
        System.setProperty("naoban.server", s.baseUrl());
        System.setProperty("naoban.update", s.baseUrl() + "version");
        return s;
    }

    @Before
    public void resetApp() throws Exception {
        // the settings are JVM-wide: another sandbox's server (StartActivityTest's) may have taken them
        System.setProperty("naoban.server", server.baseUrl());
        System.setProperty("naoban.update", server.baseUrl() + "version");
        server.reset();
        setStatic(SharedPreferencesManager.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    /**
     * Lets the requests this test left in the app's queue run out and drops the queue, so that no
     * late answer (a refusal after the next test's server reset, which logs out and finishes every
     * screen) reaches the next test: Robolectric clears the main looper's posts after this.
     */
    @After
    public void drainRequests() throws Exception {
        Object queue = field(CallServer.class, "requestQueue").get(CallServer.getRequestInstance());
        ExecutorService executor = (ExecutorService) field(queue.getClass(), "executor").get(queue);
        executor.shutdown();
        executor.awaitTermination(10, TimeUnit.SECONDS);
        setStatic(CallServer.class, "callServer", null);
    }

    private static Field field(Class<?> cls, String name) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        field(cls, name).set(null, value);
    }

    /**
     * Runs the main looper until the condition holds (the app's HTTP and IM callbacks arrive from
     * other threads), at most 10 s.
     */
    protected static void waitFor(String what, Callable<Boolean> condition) throws Exception {
        long end = System.currentTimeMillis() + 10000;
        while (true) {
            ShadowLooper.idleMainLooper();
            if (condition.call()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                fail("timed out waiting for " + what);
            }
            Thread.sleep(20);
        }
    }

    /**
     * Signs in on the login screen as a user would: the code from the phone's outbox, then the main
     * screen.
     */
    protected static MainActivity signIn(final String phone) throws Exception {
        final LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.et_in_loginActivity_of_phoneNumber)).setText(phone);
        final int sent = server.outbox(phone).size();
        login.findViewById(R.id.btn_in_loginActivity_getVerifyCode).performClick();
        waitFor("an SMS code for " + phone, () -> server.outbox(phone).size() > sent);
        ((EditText) login.findViewById(R.id.et_in_loginActivity_of_verificationCode)).setText(server.lastCode(phone));
        login.findViewById(R.id.btn_in_loginActivity_of_login).performClick();
        waitFor("the login of " + phone, login::isFinishing);
        return next(login, MainActivity.class);
    }

    /**
     * A GET on the in-process server as another device makes it (a path and query under its base
     * URL): the reply, which must have code 0.
     */
    protected static JSONObject serverGet(String pathAndQuery) throws Exception {
        JSONObject reply = JSON.parseObject(new String(download(server.baseUrl() + pathAndQuery), StandardCharsets.UTF_8));
        assertEquals(pathAndQuery + ": " + reply.getString("info"), 0, reply.getIntValue("code"));
        return reply;
    }

    /** The bytes at a URL. */
    public static byte[] download(String url) throws IOException {
        try (InputStream in = new java.net.URL(url).openStream()) {
            return in.readAllBytes();
        }
    }

    /** A new account for the phone, signed up on another device with the code from its outbox: {id, secret}. */
    protected static String[] signUp(String phone) throws Exception {
        serverGet("sms/send_code?phone=" + phone);
        JSONObject secret = serverGet("api/verify_verification_code?phone=" + phone + "&code=" + server.lastCode(phone))
                .getJSONArray("data").getJSONObject(0);
        return new String[]{secret.getString("id"), secret.getString("password")};
    }

    /** Pulls a pull-to-refresh list down as a finger does, far enough that it refreshes. */
    protected static void pull(View ptr) {
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 10, 0));
        for (int y = 50; y <= 800; y += 50) {
            ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 100, y, 0));
        }
        ptr.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 100, 800, 0));
    }

    /**
     * Ends every session and pulls the screen's list: the refusal (code 2) stops its spinner. Another
     * screen's refusal may log out and finish this one first, so the wait is for both.
     */
    protected static void assertARefusedPullEnds(Activity screen, View ptr) throws Exception {
        server.reset();
        pull(ptr);
        View progress = ptr.findViewById(R.id.pb_in_pullToRefresh_of_progress);
        assertEquals(View.VISIBLE, progress.getVisibility());
        waitFor("the refusal to end the spinner", () -> screen.isFinishing() && progress.getVisibility() == View.GONE);
    }

    /**
     * The activity that from started, asserting it is of the given class, created and resumed.
     */
    protected static <T extends Activity> T next(Activity from, Class<T> cls) {
        Intent intent = shadowOf(from).getNextStartedActivity();
        assertNotNull(from.getClass().getSimpleName() + " started nothing", intent);
        if (!cls.getName().equals(intent.getComponent().getClassName())) {
            fail("expected " + cls.getSimpleName() + " but " + intent.getComponent().getClassName() + " was started");
        }
        return Robolectric.buildActivity(cls, intent).setup().get();
    }
}
