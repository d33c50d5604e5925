package com.gartavio.naoban;

import android.app.Activity;
import android.content.Intent;

import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import org.greenrobot.eventbus.EventBus;
import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLooper;

import java.lang.reflect.Field;
import java.util.concurrent.Callable;

import server.AppServer;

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
        server.reset();
        setStatic(SharedPreferencesManager.class, "instance", null);
        setStatic(EventBus.class, "defaultInstance", null);
    }

    protected static void setStatic(Class<?> cls, String name, Object value) throws Exception {
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        field.set(null, value);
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
