/*
 * A request parsed as the JSON envelope, sent to the ad page, whose reply is HTML, must still
 * reach onSucceed. It must come with a non-zero code and no data rather than fail or look
 * successful.
 */
package com.gartavio.naoban.nohttp;

import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.URL;
import com.gartavio.naoban.bean.BaseResultBean;
import com.yolanda.nohttp.rest.Response;

import org.junit.Test;

import java.util.concurrent.atomic.AtomicReference;

import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;

public class BaseJsonRequestTest extends AppTestBase {

    @Test
    public void aReplyThatIsNotJsonIsNoSuccess() throws Exception {
        // Set by the listener and polled by waitFor.
        final AtomicReference<BaseResultBean> result = new AtomicReference<>();
        // the ad page is HTML, not the JSON envelope
        CallServer.getRequestInstance().add(null, 0, new BaseJsonRequest(URL.URL_AD_IN_MAIN), new HttpListener<BaseResultBean>() {
            @Override
            public void onSucceed(int what, Response<BaseResultBean> response) {
                result.set(response.get());
            }

            @Override
            public void onFailed(int what, String url, Object tag, Exception exception, int responseCode, long networkMillis) {
            }
        }, false, false);
        waitFor("the reply", () -> result.get() != null);
        // A code other than 0 means no success.
        assertNotEquals(0, result.get().getCode());
        assertNull(result.get().getData());
    }
}
