/*
 * Checks the share tab: opening it starts nothing, the SMS option starts a send-to intent, and the
 * other option starts a chooser around a plain-text send, both carrying the same non-empty app
 * text.
 */
package com.gartavio.naoban.activity.fragment;

import android.content.Intent;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.R;
import com.gartavio.naoban.activity.MainActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowLooper;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Sharing the app by SMS or the share sheet, with the app's text.
 */
public class ShareFragmentTest extends AppTestBase {

    @Test
    public void shareTabSendsTheAppTextBySmsOrTheShareSheet() throws Exception {
        MainActivity main = signIn("13912345678");
        main.findViewById(R.id.rb_in_mainActivity_of_share).performClick();
        ShadowLooper.idleMainLooper();
        // Merely switching to the tab must not start any screen.
        assertNull(shadowOf(main).getNextStartedActivity());

        main.findViewById(R.id.tv_in_shareFragment_of_messageShare).performClick();
        Intent sms = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_SENDTO, sms.getAction());
        // The SMS intent has no recipient; only the body carries the text.
        assertEquals("smsto:", sms.getDataString());
        String text = sms.getStringExtra("sms_body");
        assertFalse(text.isEmpty());

        main.findViewById(R.id.tv_in_shareFragment_of_wechatShare).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser wraps the real send intent in its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertEquals("text/plain", share.getType());
        // The text captured from the SMS body must match the shared text exactly.
        assertEquals(text, share.getStringExtra(Intent.EXTRA_TEXT));
    }
}
