package server;

import com.alibaba.fastjson.JSONObject;

import org.eclipse.paho.client.mqttv3.MqttClient;
import org.eclipse.paho.client.mqttv3.MqttConnectOptions;
import org.eclipse.paho.client.mqttv3.MqttException;
import org.eclipse.paho.client.mqttv3.MqttMessage;
import org.eclipse.paho.client.mqttv3.persist.MemoryPersistence;

import java.nio.charset.StandardCharsets;
import java.util.UUID;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Part of the stand-in app server (see AppServer): pushes every notice State.leaveNotice leaves to
 * the user's MQTT topic {@code naoban/<uid>/peer}, in the JSON the app's MsgService parses (its
 * MessageBean: {@code type} the notice type, {@code content} the task or group id,
 * {@code senderId}, {@code receiverId}, {@code time}), with the Eclipse Paho client connected to
 * the broker the settings {@code mqtt.host} / {@code mqtt.port} name (defaults 127.0.0.1 / 1883).
 * The pushes go out in order on a thread of their own, so no call waits for the broker; when no
 * broker is reachable a push is skipped (the notice stays stored) and the next one tries again.
 */
class Push {

    private static final ExecutorService sender = Executors.newSingleThreadExecutor(new ThreadFactory() {
        @Override
        public Thread newThread(Runnable r) {
            Thread t = new Thread(r, "app-server-push");
            t.setDaemon(true);
            return t;
        }
    });
    private static MqttClient client;

    static void notice(Notice n) {
        JSONObject msg = new JSONObject(true);
        msg.put("type", n.type);
        msg.put("content", n.content);
        msg.put("senderId", String.valueOf(n.from));
        msg.put("receiverId", String.valueOf(n.to));
        msg.put("time", n.created);
        final String topic = "naoban/" + n.to + "/peer";
        final byte[] payload = msg.toJSONString().getBytes(StandardCharsets.UTF_8);
        sender.execute(new Runnable() {
            @Override
            public void run() {
                publish(topic, payload);
            }
        });
    }

    private static void publish(String topic, byte[] payload) {
        try {
            MqttMessage message = new MqttMessage(payload);
            message.setQos(1);
            connected().publish(topic, message);
        } catch (MqttException e) {
            System.err.println("app server: no push to " + topic + " (" + e + ")");
            close();
        }
    }

    /** The client, connected to the broker the settings name now. */
    private static MqttClient connected() throws MqttException {
        String uri = "tcp://" + System.getProperty("mqtt.host", "127.0.0.1") + ":" + System.getProperty("mqtt.port", "1883");
        if (client != null && client.isConnected() && client.getServerURI().equals(uri)) {
            return client;
        }
        close();
        client = new MqttClient(uri, "naoban-server-" + UUID.randomUUID(), new MemoryPersistence());
        MqttConnectOptions options = new MqttConnectOptions();
        options.setCleanSession(true);
        options.setConnectionTimeout(5);
        client.connect(options);
        return client;
    }

    private static void close() {
        if (client == null) {
            return;
        }
        try {
            if (client.isConnected()) {
                client.disconnectForcibly(0, 1000);
            }
            client.close();
        } catch (MqttException e) {
            // already gone
        }
        client = null;
    }
}
