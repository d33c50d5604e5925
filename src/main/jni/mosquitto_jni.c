/*
 * The app's own JNI glue for com.example.mqtt.mosquitto: the library that class loads with
 * System.loadLibrary("mosquitto") (target/native/libmosquitto.so), one MQTT client on Debian's
 * libmosquitto.so.1.
 *
 * start(id) connects with that client id to the broker named by the settings mqtt.host and
 * mqtt.port (Java system properties, defaults 127.0.0.1 and 1883) and runs the network loop on
 * libmosquitto's own thread, which calls the class's static callbacks: onConnected after the
 * broker accepted the connection, onDisconnected when the connection is lost (not after stop()),
 * onMessage(topic, payload, qos) for each message, onError(rc) when a connection fails.
 * subscribe, unsubscribe and publish use QoS 1; the natives may be called from any thread.
 */
#include <jni.h>
#include <mosquitto.h>
#include <pthread.h>
#include <stdarg.h>
#include <stdlib.h>
#include <string.h>

#include "com_example_mqtt_mosquitto.h"

#define QOS 1
#define KEEPALIVE 60

static JavaVM *g_vm;
/* the Java class and its static callbacks, cached by the first start() */
static jclass g_cls;
static jmethodID g_on_connected, g_on_disconnected, g_on_message, g_on_error;
/* the one client; every native takes g_lock while it uses it */
static struct mosquitto *g_mosq;
static pthread_mutex_t g_lock = PTHREAD_MUTEX_INITIALIZER;
/* set on the network thread once it is attached to the JVM; detaches it when the thread ends */
static pthread_key_t g_detach_key;

static void detach_thread(void *unused) {
    (*g_vm)->DetachCurrentThread(g_vm);
}

JNIEXPORT jint JNICALL JNI_OnLoad(JavaVM *vm, void *reserved) {
    g_vm = vm;
    pthread_key_create(&g_detach_key, detach_thread);
    mosquitto_lib_init();
    return JNI_VERSION_1_6;
}

/* The JNIEnv of the calling thread: the network thread is attached on its first callback. */
static JNIEnv *callback_env(void) {
    JNIEnv *env = NULL;
    jint rc = (*g_vm)->GetEnv(g_vm, (void **) &env, JNI_VERSION_1_6);
    if (rc == JNI_EDETACHED) {
        JavaVMAttachArgs args = { JNI_VERSION_1_6, "mosquitto-network", NULL };
        if ((*g_vm)->AttachCurrentThread(g_vm, (void **) &env, &args) != JNI_OK) {
            return NULL;
        }
        pthread_setspecific(g_detach_key, (void *) 1);
    } else if (rc != JNI_OK) {
        return NULL;
    }
    return env;
}

static void call_static(JNIEnv *env, jmethodID method, ...) {
    va_list args;
    va_start(args, method);
    (*env)->CallStaticVoidMethodV(env, g_cls, method, args);
    va_end(args);
    if ((*env)->ExceptionCheck(env)) {
        (*env)->ExceptionDescribe(env);
    }
}

static void on_connect(struct mosquitto *mosq, void *obj, int rc) {
    JNIEnv *env = callback_env();
    if (env == NULL) return;
    if (rc == 0) {
        call_static(env, g_on_connected);
    } else {
        call_static(env, g_on_error, (jint) rc);
    }
}

static void on_disconnect(struct mosquitto *mosq, void *obj, int rc) {
    JNIEnv *env = callback_env();
    /* rc 0: stop() asked for it, which the Java side already knows */
    if (env == NULL || rc == 0) return;
    call_static(env, g_on_disconnected);
}

static void on_message(struct mosquitto *mosq, void *obj, const struct mosquitto_message *msg) {
    JNIEnv *env = callback_env();
    if (env == NULL) return;
    jstring topic = (*env)->NewStringUTF(env, msg->topic);
    jbyteArray payload = (*env)->NewByteArray(env, msg->payloadlen);
    if (topic == NULL || payload == NULL) {
        (*env)->ExceptionClear(env);
        return;
    }
    if (msg->payloadlen > 0) {
        (*env)->SetByteArrayRegion(env, payload, 0, msg->payloadlen, (const jbyte *) msg->payload);
    }
    call_static(env, g_on_message, topic, payload, (jint) msg->qos);
    (*env)->DeleteLocalRef(env, topic);
    (*env)->DeleteLocalRef(env, payload);
}

/* System.getProperty(name, def) copied into buf */
static void setting(JNIEnv *env, const char *name, const char *def, char *buf, size_t size) {
    jclass system = (*env)->FindClass(env, "java/lang/System");
    jmethodID get = (*env)->GetStaticMethodID(env, system, "getProperty",
            "(Ljava/lang/String;Ljava/lang/String;)Ljava/lang/String;");
    jstring key = (*env)->NewStringUTF(env, name);
    jstring fallback = (*env)->NewStringUTF(env, def);
    jstring value = (jstring) (*env)->CallStaticObjectMethod(env, system, get, key, fallback);
    const char *chars = (*env)->GetStringUTFChars(env, value, NULL);
    strncpy(buf, chars, size - 1);
    buf[size - 1] = '\0';
    (*env)->ReleaseStringUTFChars(env, value, chars);
    (*env)->DeleteLocalRef(env, value);
    (*env)->DeleteLocalRef(env, fallback);
    (*env)->DeleteLocalRef(env, key);
    (*env)->DeleteLocalRef(env, system);
}

/* Ends the current client, if any (g_lock held). */
static void stop_client(void) {
    if (g_mosq == NULL) return;
    mosquitto_disconnect(g_mosq);
    /* joins the network thread, which detaches itself */
    mosquitto_loop_stop(g_mosq, false);
    mosquitto_destroy(g_mosq);
    g_mosq = NULL;
}

JNIEXPORT jint JNICALL Java_com_example_mqtt_mosquitto_start(JNIEnv *env, jobject self, jstring id) {
    char host[256], port[16];
    int rc;
    pthread_mutex_lock(&g_lock);
    if (g_cls == NULL) {
        jclass cls = (*env)->GetObjectClass(env, self);
        g_on_connected = (*env)->GetStaticMethodID(env, cls, "onConnected", "()V");
        g_on_disconnected = (*env)->GetStaticMethodID(env, cls, "onDisconnected", "()V");
        g_on_message = (*env)->GetStaticMethodID(env, cls, "onMessage", "(Ljava/lang/String;[BI)V");
        g_on_error = (*env)->GetStaticMethodID(env, cls, "onError", "(I)V");
        if (g_on_connected == NULL || g_on_disconnected == NULL || g_on_message == NULL || g_on_error == NULL) {
            pthread_mutex_unlock(&g_lock);
            return MOSQ_ERR_INVAL;
        }
        g_cls = (jclass) (*env)->NewGlobalRef(env, cls);
    }
    /* a new start replaces the running client (another id, or the same one connecting afresh) */
    stop_client();
    setting(env, "mqtt.host", "127.0.0.1", host, sizeof host);
    setting(env, "mqtt.port", "1883", port, sizeof port);

    const char *cid = (*env)->GetStringUTFChars(env, id, NULL);
    g_mosq = mosquitto_new(cid, true, NULL);
    (*env)->ReleaseStringUTFChars(env, id, cid);
    if (g_mosq == NULL) {
        pthread_mutex_unlock(&g_lock);
        return MOSQ_ERR_NOMEM;
    }
    mosquitto_connect_callback_set(g_mosq, on_connect);
    mosquitto_disconnect_callback_set(g_mosq, on_disconnect);
    mosquitto_message_callback_set(g_mosq, on_message);
    rc = mosquitto_connect(g_mosq, host, atoi(port), KEEPALIVE);
    if (rc == MOSQ_ERR_SUCCESS) {
        rc = mosquitto_loop_start(g_mosq);
    }
    if (rc != MOSQ_ERR_SUCCESS) {
        mosquitto_destroy(g_mosq);
        g_mosq = NULL;
    }
    pthread_mutex_unlock(&g_lock);
    if (rc != MOSQ_ERR_SUCCESS) {
        call_static(env, g_on_error, (jint) rc);
    }
    return rc;
}

/* subscribe (listen true) or unsubscribe the current client */
static int listen_topic(JNIEnv *env, jstring topic, bool listen) {
    const char *t = (*env)->GetStringUTFChars(env, topic, NULL);
    int rc = MOSQ_ERR_NO_CONN;
    pthread_mutex_lock(&g_lock);
    if (g_mosq != NULL) {
        rc = listen ? mosquitto_subscribe(g_mosq, NULL, t, QOS) : mosquitto_unsubscribe(g_mosq, NULL, t);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseStringUTFChars(env, topic, t);
    return rc;
}

JNIEXPORT jint JNICALL Java_com_example_mqtt_mosquitto_subscribe(JNIEnv *env, jobject self, jstring topic) {
    return listen_topic(env, topic, true);
}

JNIEXPORT jint JNICALL Java_com_example_mqtt_mosquitto_unsubscribe(JNIEnv *env, jobject self, jstring topic) {
    return listen_topic(env, topic, false);
}

JNIEXPORT jint JNICALL Java_com_example_mqtt_mosquitto_publish(JNIEnv *env, jobject self, jstring topic, jbyteArray message) {
    const char *t = (*env)->GetStringUTFChars(env, topic, NULL);
    jsize len = (*env)->GetArrayLength(env, message);
    jbyte *bytes = (*env)->GetByteArrayElements(env, message, NULL);
    int rc = MOSQ_ERR_NO_CONN;
    pthread_mutex_lock(&g_lock);
    if (g_mosq != NULL) {
        rc = mosquitto_publish(g_mosq, NULL, t, len, bytes, QOS, false);
    }
    pthread_mutex_unlock(&g_lock);
    (*env)->ReleaseByteArrayElements(env, message, bytes, JNI_ABORT);
    (*env)->ReleaseStringUTFChars(env, topic, t);
    return rc;
}

JNIEXPORT void JNICALL Java_com_example_mqtt_mosquitto_stop(JNIEnv *env, jobject self) {
    pthread_mutex_lock(&g_lock);
    stop_client();
    pthread_mutex_unlock(&g_lock);
}
