package server;

/**
 * Test help: the server sets a task's finishtime to the moment it is accepted; the ranking's year
 * and month counts need tasks finished in other months and years.
 */
public class Backdate {

    public static void finished(AppServer server, int task, String finishtime) {
        synchronized (server) {
            server.state().store(Tasks.class).get(task).finishtime = finishtime;
        }
    }
}
