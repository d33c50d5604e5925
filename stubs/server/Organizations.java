package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.Collection;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Part of the stand-in app server (see AppServer): every organization, the organizations area's own
 * data (state.store(Organizations.class)), with the look-ups other areas need: {@link #get},
 * {@link #of} (a user's organizations), {@link #tree} (one and those under it), {@link #sees}.
 * A user's {@code level} is kept here: "manager" while he owns or manages an organization, else ""
 * ("admin" is never changed); login reports it through User.info().
 */
public class Organizations {

    private final Map<Integer, Organization> all = new LinkedHashMap<>();
    private int next = 1;

    /** The organization with that id, or null. */
    public Organization get(int id) {
        return all.get(id);
    }

    /** The organization with that id; code 1 when there is none. */
    public Organization existing(int id) throws ApiException {
        Organization o = all.get(id);
        if (o == null) {
            throw new ApiException("组织不存在：" + id);
        }
        return o;
    }

    /** The organizations the user is in (owner, manager or member), oldest first. */
    public List<Organization> of(int uid) {
        List<Organization> list = new ArrayList<>();
        for (Organization o : all.values()) {
            if (o.has(uid)) {
                list.add(o);
            }
        }
        return list;
    }

    public List<Organization> all() {
        return new ArrayList<>(all.values());
    }

    /** The root above an organization (itself for a root). */
    public Organization root(Organization o) {
        while (o.superior != 0 && all.containsKey(o.superior)) {
            o = all.get(o.superior);
        }
        return o;
    }

    /** The organizations directly under {@code id}. */
    public List<Organization> children(int id) {
        List<Organization> list = new ArrayList<>();
        for (Organization o : all.values()) {
            if (o.superior == id) {
                list.add(o);
            }
        }
        return list;
    }

    /** The organization and all under it, top first. */
    public List<Organization> tree(Organization o) {
        List<Organization> list = new ArrayList<>();
        list.add(o);
        for (int i = 0; i < list.size(); i++) {
            list.addAll(children(list.get(i).id));
        }
        return list;
    }

    /** True when the user is in some organization of the tree {@code o} belongs to. */
    public boolean sees(int uid, Organization o) {
        for (Organization in : tree(root(o))) {
            if (in.has(uid)) {
                return true;
            }
        }
        return false;
    }

    Organization create(State state, String name, int superior, User owner) {
        Organization o = new Organization(next++, name, superior, owner.id);
        all.put(o.id, o);
        refreshLevel(state, owner.id);
        return o;
    }

    /** Deletes the organization and all under it; returns everyone who was in them. */
    List<Integer> remove(Organization o) {
        List<Integer> people = new ArrayList<>();
        for (Organization gone : tree(o)) {
            all.remove(gone.id);
            people.addAll(gone.people());
        }
        return people;
    }

    void refreshLevels(State state, Collection<Integer> uids) {
        for (Integer uid : uids) {
            refreshLevel(state, uid);
        }
    }

    /** "manager" while the user owns or manages an organization, else ""; "admin" stays. */
    void refreshLevel(State state, int uid) {
        User u = state.user(uid);
        if (u == null || "admin".equals(u.level)) {
            return;
        }
        u.level = "";
        for (Organization o : all.values()) {
            if (o.manages(uid)) {
                u.level = "manager";
                break;
            }
        }
    }

    /**
     * UserInfoBean of a user for another's eyes: the stored profile, with {@code company} (the root
     * of his first organization) and {@code department} (his first sub-organization) from his
     * organizations while those fields are empty (nothing in the app sets them).
     */
    static JSONObject profile(State state, User u) {
        JSONObject info = u.info();
        Organizations orgs = state.store(Organizations.class);
        List<Organization> in = orgs.of(u.id);
        if (!in.isEmpty() && u.company.isEmpty()) {
            info.put("company", orgs.root(in.get(0)).name);
        }
        for (Organization o : in) {
            if (o.superior != 0 && u.department.isEmpty()) {
                info.put("department", o.name);
                break;
            }
        }
        return info;
    }
}
