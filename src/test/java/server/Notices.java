package server;

/**
 * Test helper: leaves a notice the way a server area does (State.leaveNotice, under the server's
 * lock), for notices whose area (tasks) the stand-in server does not serve yet.
 */
public class Notices {

    public static void leave(AppServer server, int to, String type, String content, int from) {
        synchronized (server) {
            server.state().leaveNotice(to, type, content, from);
        }
    }
}
