package server;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in app server (see AppServer): every schedule, the schedules area's own data
 * (state.store(Schedules.class)), kept for ScheduleApi.
 * A schedule is unfinished until its start time has passed; a repeating one (loop day, week, month
 * or year) then moves on to its next time, so it never finishes.
 */
public class Schedules {

    /** One schedule; {@code people} holds the author and the participants. */
    static class Schedule {
        final int id;
        final int author;
        final String title;
        final String content;
        /** none, day, week, month, year */
        final String loop;
        /** "none" or the minutes before the start at which each of the people is reminded */
        final String alarm;
        final Set<Integer> people = new LinkedHashSet<>();
        /** The first start and the current one (ms); they differ once a repeat has moved on. */
        final long first;
        long start;
        private int repeats;
        /** The start of the time whose reminder has been left (0 before any). */
        long remindedFor;

        Schedule(int id, int author, String title, String content, long first, String loop, String alarm) {
            this.id = id;
            this.author = author;
            this.title = title;
            this.content = content;
            this.first = first;
            this.start = first;
            this.loop = loop;
            this.alarm = alarm;
        }

        /** A repeating schedule whose start has passed moves on to its next time after {@code now}. */
        void moveOn(long now) {
            int field = "day".equals(loop) ? Calendar.DAY_OF_MONTH : "week".equals(loop) ? Calendar.WEEK_OF_YEAR
                    : "month".equals(loop) ? Calendar.MONTH : "year".equals(loop) ? Calendar.YEAR : -1;
            while (field != -1 && start <= now) {
                Calendar c = Calendar.getInstance();
                c.setTimeInMillis(first);
                c.add(field, ++repeats);
                start = c.getTimeInMillis();
            }
        }

        boolean finished(long now) {
            moveOn(now);
            return start <= now;
        }

        /** True once, when the reminder of the current time is due: from {@code alarm} minutes before the start. */
        boolean remindNow(long now) {
            if ("none".equals(alarm) || finished(now) || remindedFor == start
                    || now < start - Long.parseLong(alarm) * 60000L) {
                return false;
            }
            remindedFor = start;
            return true;
        }
    }

    private final Map<Integer, Schedule> all = new LinkedHashMap<>();
    private int next = 1;

    Schedule add(int author, String title, String content, long start, String loop, String alarm) {
        Schedule s = new Schedule(next++, author, title, content, start, loop, alarm);
        s.people.add(author);
        all.put(s.id, s);
        return s;
    }

    Schedule get(int id) {
        return all.get(id);
    }

    void remove(Schedule s) {
        all.remove(s.id);
    }

    /** The schedules the user is among the people of. */
    List<Schedule> of(int uid) {
        List<Schedule> list = new ArrayList<>();
        for (Schedule s : all.values()) {
            if (s.people.contains(uid)) {
                list.add(s);
            }
        }
        return list;
    }

    List<Schedule> all() {
        return new ArrayList<>(all.values());
    }
}
