package com.gartavio.naoban.activity;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.support.v4.view.ViewPager;
import android.view.View;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;
import com.yolanda.nohttp.error.NetworkError;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

/**
 * On the first start the launcher opens the guide, whose start button on the last page opens
 * the login screen; a later start logs in again by itself. Also the README's start command: it saves
 * the guide page as target/start-screen.png and prints the activity on top.
 */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@Config(qualifiers = "w360dp-h640dp-xhdpi")
public class StartActivityTest extends AppTestBase {

    @Test
    public void firstStartShowsGuideThenLogin() throws Exception {
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        assertTrue(start.isFinishing());
        GuidePageActivity guide = next(start, GuidePageActivity.class);
        saveScreen(guide);
        System.out.println("On top: " + guide.getClass().getName());

        View startButton = guide.findViewById(R.id.btn_in_guidePagerActivity_of_start);
        assertEquals(View.GONE, startButton.getVisibility());
        ViewPager pager = guide.findViewById(R.id.vp_in_guidePageActivity_of_content);
        pager.setCurrentItem(1);
        assertEquals(View.GONE, startButton.getVisibility());
        pager.setCurrentItem(2);
        ShadowLooper.idleMainLooper();
        assertEquals(View.VISIBLE, startButton.getVisibility());
        startButton.performClick();
        next(guide, LoginActivity.class);
    }

    @Test
    public void laterStartLogsInByItselfAndARefusedLoginGoesToLogin() throws Exception {
        signIn("13912345678");
        StartActivity start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor("the automatic login", start::isFinishing);
        next(start, MainActivity.class);

        server.reset(); // the server no longer knows the stored id and secret: code 2
        start = Robolectric.buildActivity(StartActivity.class).setup().get();
        waitFor("the refused login", start::isFinishing);
        next(start, LoginActivity.class);
        assertFalse(SharedPreferencesManager.getInstance().isLogin());

        // a login that fails on the network (as the request queue reports it) leaves this page too
        start = Robolectric.buildActivity(StartActivity.class).create().get();
        start.onFailed(0, URL.URL_GET_LOGIN, null, new NetworkError("Connection refused", null), 0, 0);
        assertTrue(start.isFinishing());
        next(start, LoginActivity.class);
    }

    private static void saveScreen(GuidePageActivity activity) throws Exception {
        View decor = activity.getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(decor.getWidth(), decor.getHeight(), Bitmap.Config.ARGB_8888);
        decor.draw(new Canvas(bitmap));
        File out = new File(System.getProperty("test.buildDir", "target"), "start-screen.png");
        try (OutputStream os = new FileOutputStream(out)) {
            assertTrue(bitmap.compress(Bitmap.CompressFormat.PNG, 100, os));
        }
    }
}
