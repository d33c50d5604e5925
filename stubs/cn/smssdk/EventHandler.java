package cn.smssdk;

/**
 * Stand-in for the SMS sign-in SDK (not served), written from this app's calls: told how a
 * request ended (SMSSDK.registerEventHandler), on the SDK's worker thread.
 */
public class EventHandler {

    /**
     * {@code event} SMSSDK.EVENT_*; {@code result} SMSSDK.RESULT_COMPLETE, or another value on a
     * failure, when {@code data} is a Throwable whose message is JSON with {@code detail}.
     */
    public void afterEvent(int event, int result, Object data) {
    }
}
