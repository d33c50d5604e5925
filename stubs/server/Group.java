package server;

import java.util.LinkedHashSet;
import java.util.Set;

/**
 * Part of the stand-in app server (see AppServer): a chat group, one store for the app's group
 * endpoints (api/*group*, by user id) and the IM stand-in (im/*, by username): a group id means the
 * same to both. {@code members} holds everyone but the owner, administrators included;
 * {@code admins} is a part of it.
 */
public class Group {

    final int id;
    String name;
    String description = "";
    final int owner;
    final Set<Integer> admins = new LinkedHashSet<>();
    final Set<Integer> members = new LinkedHashSet<>();

    Group(int id, String name, int owner) {
        this.id = id;
        this.name = name;
        this.owner = owner;
    }

    /** Owner, administrator or member. */
    boolean has(int uid) {
        return uid == owner || members.contains(uid);
    }

    /** 1 owner, 2 administrator, 0 member, -1 not in the group (MemberBean's level). */
    int level(int uid) {
        if (uid == owner) {
            return 1;
        }
        if (admins.contains(uid)) {
            return 2;
        }
        return members.contains(uid) ? 0 : -1;
    }

    /** Owner or administrator: who may add and remove members. */
    boolean manages(int uid) {
        return uid == owner || admins.contains(uid);
    }
}
