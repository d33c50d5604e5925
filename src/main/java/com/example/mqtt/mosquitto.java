/*
 * Java front end to a native MQTT client loaded from the mosquitto library. init stores the
 * listener in a static field and starts the native client, after which listen, unlisten and send
 * forward to native subscribe, unsubscribe and publish, and deinit stops it. The static on methods
 * post each event to the listener 100 ms later through Handlers created when the class loads.
 * Because the listener is static, a later init replaces it for every instance.
 */
package com.example.mqtt;

import android.os.Handler;
import android.util.Log;

public class mosquitto {
    private static mosquittoListener lis = null;
    /**
     * Each Handler binds to the Looper of the thread that loads this class, which is where
     * listener callbacks run.
     */
    private static Handler connectHandler = new Handler();
    private static Handler disconnectHandler = new Handler();
    private static Handler messageHandler = new Handler();
    private static Handler errorHandler = new Handler();

    static {
        /* This "mosquitto" is the library name which built in C */
        System.loadLibrary("mosquitto");
    }

    public int init(String id, mosquittoListener listener) {
        // Invalid arguments return 0 without reaching native code, so callers cannot tell this
        // apart from a native result of 0.
        if(id == null || id.length() == 0 || listener == null)
            return 0;

        lis = listener;
        return this.start(id);
    }

    public int listen(String topic) {
        if(topic == null || topic.length() == 0)
            return 0;

        return this.subscribe(topic);
    }

    public int unlisten(String topic) {
        if(topic == null || topic.length() == 0)
            return 0;

        return this.unsubscribe(topic);
    }

    public int send(String topic, String message) {
        if(topic == null || topic.length() == 0 || message == null || message.length() == 0)
            return 0;

        // An empty message is rejected above; getBytes encodes the payload with the platform
        // default charset.
        return this.publish(topic, message.getBytes());
    }

    public void deinit() {
        this.stop();
    }

    private native int start(String id);

    private native int subscribe(String topic);

    private native int publish(String topic, byte[] message);

    private native int unsubscribe(String topic);

    private native void stop();

    public static void onConnected() {
        Log.e("mosquitto", "onConnected");

        connectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // lis is read when the delayed post runs, so whichever listener is current then
                // receives the event, or nobody if none is set.
                if(lis != null)
                    lis.onConnected();
            }
        }, 100);
    }

    public static void onDisconnected() {
        Log.e("mosquitto", "onDisconnected");

        disconnectHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(lis != null)
                    lis.onDisconnected();
            }
        }, 100);
    }

    public static void onMessage(final String topic, final byte[] message, final int qos) {
        Log.e("mosquitto", "onMessage");

        messageHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(lis != null)
                    lis.onMessage(topic, message, qos);
            }
        }, 100);
    }

    public static void onError(final int rc) {
        Log.e("mosquitto", "onError:"+rc);

        errorHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                if(lis != null)
                    lis.onError(rc);
            }
        }, 100);
    }
}
