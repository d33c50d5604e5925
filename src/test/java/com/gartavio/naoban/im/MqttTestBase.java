package com.gartavio.naoban.im;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;

import com.alibaba.fastjson.JSON;
import com.gartavio.naoban.AppTestBase;
import com.gartavio.naoban.activity.MainActivity;
import com.gartavio.naoban.im.bean.MessageBean;
import com.gartavio.naoban.utils.core.SharedPreferencesManager;

import org.eclipse.paho.client.mqttv3.IMqttDeliveryToken;
import org.eclipse.paho.client.mqttv3.MqttCallback;
import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;
import org.junit.After;
import org.junit.Before;
import org.junit.BeforeClass;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowLooper;

import java.io.File;
import java.io.RandomAccessFile;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Queue;
import java.util.UUID;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the tests that reach the MQTT chat: Debian's mosquitto on a free loopback port, started
 * once per JVM (log in target/mosquitto-test.log) and stopped by its PID when the JVM ends, with
 * the settings mqtt.host / mqtt.port pointing at it; the signed-in user's MsgService, built as
 * MainActivity starts it; other users' devices as Paho clients.
 * One sandbox: MsgService loads com.example.mqtt.mosquitto and with it the native library, which a
 * JVM binds to one class loader, so every test that reaches it runs in AppTestBase's default
 * Robolectric config (no @Config or @GraphicsMode of its own); StartActivityTest's NATIVE sandbox
 * never builds MsgService.
 */
public abstract class MqttTestBase extends AppTestBase {

    private static Process broker;
    private static File log;

    protected ServiceController<MsgService> service;
    private String serviceClient;
    private final List<MqttClient> clients = new ArrayList<>();

    @BeforeClass
    public static synchronized void startBroker() throws Exception {
        if (broker != null) {
            return;
        }
        int port;
        try (ServerSocket s = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            port = s.getLocalPort();
        }
        log = new File(System.getProperty("test.buildDir", "target"), "mosquitto-test.log");
        broker = new ProcessBuilder("mosquitto", "-v", "-p", String.valueOf(port))
                .redirectErrorStream(true).redirectOutput(log).start();
        Runtime.getRuntime().addShutdownHook(new Thread(broker::destroy));
        System.setProperty("mqtt.host", "127.0.0.1");
        System.setProperty("mqtt.port", String.valueOf(port));
        for (int i = 0; ; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (java.io.IOException e) {
                if (i == 100 || !broker.isAlive()) {
                    throw new IllegalStateException("mosquitto did not start; see " + log, e);
                }
                Thread.sleep(50);
            }
        }
    }

    @Before
    public void defaultSandbox() {
        assertNull(getClass().getAnnotation(Config.class));
        assertNull(getClass().getAnnotation(GraphicsMode.class));
    }

    @After
    public void stopSessions() throws Exception {
        for (MqttClient c : clients) {
            c.disconnectForcibly(0, 1000);
            c.close();
        }
        if (service != null) {
            long mark = log.length();
            service.destroy();
            // "disconnected" when the DISCONNECT packet got out before the socket closed, else "closed its connection"
            waitFor("the app's MQTT session to end", () -> logSince(mark).matches(
                    "(?s).*Client " + serviceClient + " (disconnected|closed its connection).*"));
        }
    }

    /** The broker's log written after mark (a length of the log taken earlier). */
    protected static String logSince(long mark) throws Exception {
        try (RandomAccessFile f = new RandomAccessFile(log, "r")) {
            byte[] bytes = new byte[(int) Math.max(0, f.length() - mark)];
            f.seek(mark);
            f.readFully(bytes);
            return new String(bytes, StandardCharsets.UTF_8);
        }
    }

    protected static long logMark() {
        return log.length();
    }

    /** waitFor, letting the looper's clock run (mosquitto's callbacks reach the app 100 ms late). */
    protected static void idle(String what, Callable<Boolean> condition) throws Exception {
        waitFor(what, () -> {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            return condition.call();
        });
    }

    /** The MsgService intent MainActivity sends after the group list. */
    protected static Intent msgServiceStarted(MainActivity main) throws Exception {
        Intent[] started = new Intent[1];
        waitFor("MainActivity starting MsgService", () -> {
            Intent i;
            while ((i = shadowOf(main).getNextStartedService()) != null) {
                if (MsgService.class.getName().equals(i.getComponent().getClassName())) {
                    started[0] = i;
                }
            }
            return started[0] != null;
        });
        return started[0];
    }

    /** Builds the service as the system would and waits until the broker has its subscriptions. */
    protected MsgService startService(Intent intent) throws Exception {
        SharedPreferencesManager prefs = SharedPreferencesManager.getInstance();
        serviceClient = "naoban-" + prefs.getId() + "-android";
        List<String> topics = new ArrayList<>();
        topics.add(serviceClient + " 1 naoban/" + prefs.getId() + "/peer");
        for (String group : prefs.getGroupIds()) {
            topics.add(serviceClient + " 1 naoban/" + group + "/group");
        }
        long mark = logMark();
        service = Robolectric.buildService(MsgService.class, intent).create().startCommand(0, 1);
        idle("MsgService subscribed to " + topics, () -> {
            String since = logSince(mark);
            for (String t : topics) {
                if (!since.contains(t)) {
                    return false;
                }
            }
            return true;
        });
        return service.get();
    }

    /** Another user's device: a Paho client on the broker; what arrives on its topics goes to inbox. */
    protected MqttClient client(final Queue<String> inbox, String... topics) throws Exception {
        MqttClient c = new MqttClient("tcp://127.0.0.1:" + System.getProperty("mqtt.port"),
                "test-" + UUID.randomUUID(), new MemoryPersistence());
        c.setCallback(new MqttCallback() {
            @Override
            public void connectionLost(Throwable cause) {
            }

            @Override
            public void messageArrived(String topic, MqttMessage message) {
                inbox.add(new String(message.getPayload(), StandardCharsets.UTF_8));
            }

            @Override
            public void deliveryComplete(IMqttDeliveryToken token) {
            }
        });
        c.connect();
        for (String topic : topics) {
            c.subscribe(topic, 1);
        }
        clients.add(c);
        return c;
    }

    protected static List<Notification> notifications() {
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        return shadowOf(nm).getAllNotifications();
    }

    /** What tapping the notification starts. */
    protected static Intent tap(Notification n) {
        return shadowOf(n.contentIntent).getSavedIntent();
    }

    /** A chat message as the sender's ChatActivity writes it. */
    protected static MessageBean message(String type, String content, String senderId, String receiverId) {
        MessageBean msg = new MessageBean();
        msg.setType(type);
        msg.setContent(content);
        msg.setSenderId(senderId);
        msg.setSenderUserName("1390000" + senderId);
        msg.setReceiverId(receiverId);
        msg.setTime("2024-05-01 10:00:00");
        return msg;
    }

    protected static void publish(MqttClient c, String topic, MessageBean msg) throws Exception {
        c.publish(topic, JSON.toJSONString(msg).getBytes(StandardCharsets.UTF_8), 1, false);
    }
}
