package server;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in app server (see AppServer): an organization or department. {@code superior}
 * is the id of the organization above it, 0 for a root. {@code managers} (负责人) and
 * {@code members} (plain members) are disjoint and never hold the owner (创建者).
 */
public class Organization {

    final int id;
    String name;
    final int superior;
    final int owner;
    final Set<Integer> managers = new LinkedHashSet<>();
    final Set<Integer> members = new LinkedHashSet<>();

    Organization(int id, String name, int superior, int owner) {
        this.id = id;
        this.name = name;
        this.superior = superior;
        this.owner = owner;
    }

    /** Owner, manager or member. */
    public boolean has(int uid) {
        return uid == owner || managers.contains(uid) || members.contains(uid);
    }

    /** Owner or manager: who may manage it. */
    public boolean manages(int uid) {
        return uid == owner || managers.contains(uid);
    }

    /** 1 owner, 2 manager, 0 member, -1 not in it (MemberBean's level). */
    public int level(int uid) {
        if (uid == owner) {
            return 1;
        }
        if (managers.contains(uid)) {
            return 2;
        }
        return members.contains(uid) ? 0 : -1;
    }

    /** Everyone in it: the owner, the managers, the members. */
    public List<Integer> people() {
        List<Integer> list = new ArrayList<>();
        list.add(owner);
        list.addAll(managers);
        list.addAll(members);
        return list;
    }
}
