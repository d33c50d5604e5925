package server;

/**
 * Part of the stand-in app server (see AppServer): a notice left for a user (State.leaveNotice).
 * {@code type} is one of the app's notice types (invite, accept, enjoygroup, assignedtask, ...);
 * {@code content} a task or group id as decimal text, as the type needs.
 */
public class Notice {

    final int id;
    final int to;
    final String type;
    final String content;
    final int from;
    final String created;

    Notice(int id, int to, String type, String content, int from, String created) {
        this.id = id;
        this.to = to;
        this.type = type;
        this.content = content;
        this.from = from;
        this.created = created;
    }
}
