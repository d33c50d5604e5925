package server;

/**
 * Part of the stand-in app server (see AppServer): an IM text message. {@code to} is a user id for a
 * one-to-one message and a group id for a group message; ids grow with every message sent.
 */
class Message {

    final int id;
    final int from;
    final int to;
    final boolean group;
    final String text;
    final long time;

    Message(int id, int from, int to, boolean group, String text, long time) {
        this.id = id;
        this.from = from;
        this.to = to;
        this.group = group;
        this.text = text;
        this.time = time;
    }
}
