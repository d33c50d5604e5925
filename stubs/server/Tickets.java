package server;

/**
 * Part of the stand-in app server (see AppServer): the work-ticket counts of a user, the one place
 * where they are computed (query_employee_list, organization_workticket; the user centre's
 * totalticket/yearticket/monthticket belong here too). The tasks area fills it in: the tickets of
 * the finished tasks the user led, in all, this year, this month (endpoints.md §2.1). Until then
 * every count is 0.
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
        return new Tickets(0, 0, 0);
    }
}
