/*
 * Receives connection, message and error events relayed from mosquitto's static callbacks.
 */
package com.example.mqtt;

public interface mosquittoListener {
    public void onConnected();
    public void onDisconnected();
    public void onMessage(String topic, byte[] message, int qos);
    public void onError(int rc);
}
