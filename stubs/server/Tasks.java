package server;

import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in app server (see AppServer): every task, the tasks area's own data
 * (state.store(Tasks.class)); TaskApi serves them and Tickets counts them.
 */
public class Tasks {

    private final Map<Integer, Task> all = new LinkedHashMap<>();
    private int next = 1;

    Task add(int author, int leader) {
        Task t = new Task(next++, author, leader);
        all.put(t.id, t);
        return t;
    }

    /** The task with that id, or null. */
    public Task get(int id) {
        return all.get(id);
    }

    /** Every task, newest first. */
    public List<Task> newestFirst() {
        List<Task> list = new ArrayList<>(all.values());
        Collections.reverse(list);
        return list;
    }

    /**
     * True when {@code uid} owns or manages an organization that {@code member} is in, or one
     * above it: who may look at that member's tasks (list_member_task, the detail opened from it).
     */
    static boolean oversees(State state, int uid, int member) {
        Organizations orgs = state.store(Organizations.class);
        for (Organization o : orgs.all()) {
            if (o.manages(uid)) {
                for (Organization in : orgs.tree(o)) {
                    if (in.has(member)) {
                        return true;
                    }
                }
            }
        }
        return false;
    }
}
