package server;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Part of the stand-in app server (see AppServer): friendships and friend requests, the contacts
 * area's own data (state.store(Contacts.class)). A friendship is mutual; each side keeps its own
 * label for the other (the contact group, ContactBean's {@code content}, "" when none).
 */
public class Contacts {

    /** uid -> (friend uid -> this uid's label for the friend), in the order they became friends. */
    private final Map<Integer, Map<Integer, String>> friends = new HashMap<>();
    /** Pending requests: the asked uid -> the uids that asked. */
    private final Map<Integer, Set<Integer>> requests = new HashMap<>();

    private Map<Integer, String> of(int uid) {
        Map<Integer, String> map = friends.get(uid);
        if (map == null) {
            map = new LinkedHashMap<>();
            friends.put(uid, map);
        }
        return map;
    }

    public boolean areFriends(int a, int b) {
        return of(a).containsKey(b);
    }

    /** The user's friends, oldest friendship first. */
    public List<Integer> friendsOf(int uid) {
        return new ArrayList<>(of(uid).keySet());
    }

    /** The user's label (contact group) for a friend, "" when none. */
    public String label(int uid, int friend) {
        String label = of(uid).get(friend);
        return label == null ? "" : label;
    }

    void setLabel(int uid, int friend, String label) {
        of(uid).put(friend, label);
    }

    /** Makes the two friends (labels "") and drops the requests between them. */
    void befriend(int a, int b) {
        if (!areFriends(a, b)) {
            of(a).put(b, "");
            of(b).put(a, "");
        }
        removeRequest(a, b);
        removeRequest(b, a);
    }

    boolean hasRequest(int from, int to) {
        Set<Integer> set = requests.get(to);
        return set != null && set.contains(from);
    }

    void addRequest(int from, int to) {
        Set<Integer> set = requests.get(to);
        if (set == null) {
            set = new LinkedHashSet<>();
            requests.put(to, set);
        }
        set.add(from);
    }

    void removeRequest(int from, int to) {
        Set<Integer> set = requests.get(to);
        if (set != null) {
            set.remove(from);
        }
    }
}
