package server;

/**
 * Part of the stand-in app server (see AppServer): the work-ticket counts of a user, the one place
 * where they are computed (query_employee_list, organization_workticket; the user centre's
 * totalticket/yearticket/monthticket belong here too): the tickets of the finished tasks the user
 * led (Tasks), in all, finished this year, finished this month.
 */
public class Tickets {

    public final int total;
    public final int year;
    public final int month;

    Tickets(int total, int year, int month) {
        this.total = total;
        this.year = year;
        this.month = month;
    }

    /** The counts of user {@code uid}. */
    public static Tickets of(State state, int uid) {
        String now = State.now();
        int total = 0;
        int year = 0;
        int month = 0;
        for (Task t : state.store(Tasks.class).newestFirst()) {
            if (t.leader == uid && "finished".equals(t.status)) {
                int n = Integer.parseInt(t.ticket);
                total += n;
                if (t.finishtime.startsWith(now.substring(0, 4))) {
                    year += n;
                }
                if (t.finishtime.startsWith(now.substring(0, 7))) {
                    month += n;
                }
            }
        }
        return new Tickets(total, year, month);
    }
}
