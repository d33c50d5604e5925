package server;

import com.alibaba.fastjson.JSONArray;
import com.alibaba.fastjson.JSONObject;

import java.util.List;

/**
 * Part of the stand-in app server (see AppServer): the people of organizations with their work
 * tickets, from Organizations and Tickets.
 * <pre>
 * api/query_employee_list        [{id, name, members}] of each organization the user is in
 * api/organization_workticket    id: the same of that organization and all under it (one the user
 *                                sees), [] when unknown
 * </pre>
 * {@code members} holds everyone in the organization (owner, managers, members) as EmployeeBean
 * with totalticket, yearticket and monthticket (Tickets.of).
 */
class EmployeeApi implements Route {

    EmployeeApi(AppServer server) {
        server.api(this, "query_employee_list", "organization_workticket");
    }

    @Override
    public Object handle(Call call) throws ApiException {
        State state = call.state();
        Organizations orgs = state.store(Organizations.class);
        int me = call.user().id;
        List<Organization> list;
        switch (call.name()) {
            case "query_employee_list":
                list = orgs.of(me);
                break;
            case "organization_workticket":
                Organization o = orgs.get(call.intParam("id", 0));
                if (o == null || !orgs.sees(me, o)) {
                    return new JSONArray();
                }
                list = orgs.tree(o);
                break;
            default:
                throw new ApiException("没有这个接口：" + call.path());
        }
        JSONArray data = new JSONArray();
        for (Organization o : list) {
            JSONArray members = OrganizationApi.employees(state, o.people());
            for (int i = 0; i < members.size(); i++) {
                JSONObject e = members.getJSONObject(i);
                Tickets t = Tickets.of(state, Integer.parseInt(e.getString("id")));
                e.put("totalticket", String.valueOf(t.total));
                e.put("yearticket", String.valueOf(t.year));
                e.put("monthticket", String.valueOf(t.month));
            }
            JSONObject r = new JSONObject(true);
            r.put("id", o.id);
            r.put("name", o.name);
            r.put("members", members);
            data.add(r);
        }
        return data;
    }
}
