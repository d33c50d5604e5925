package server;

import com.alibaba.fastjson.JSONObject;

import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * Part of the stand-in app server (see AppServer): membership renewal orders.
 * Billing is not part of this project: an order is recorded unpaid and stays so; nothing here or
 * anywhere else pays it or moves a user's viptime.
 * <pre>
 * api/add_payment   month (at least 1), member (comma uids of the existing users the order renews;
 *                   absent = himself), amount (must be the price: {@link #price}), name and
 *                   address (the invoice title and mailing address, kept as the user's viptitle and
 *                   vipaddr for the next order): the order {id, user, month, member, amount,
 *                   name, address, status "unpaid", time}
 * </pre>
 */
class PaymentApi implements Route {

    /** The orders, oldest first (state.store(Orders.class)). */
    static class Orders {
        final List<JSONObject> list = new ArrayList<>();
    }

    PaymentApi(AppServer server) {
        server.api(this, "add_payment");
    }

    /** 10 元 a month for each member; two months a year are free, and 11 months cost as much as 12. */
    static int price(int month, int members) {
        int paid = month - (month / 12) * 2;
        if (month % 12 > 10) {
            paid -= month % 12 - 10;
        }
        return paid * 10 * members;
    }

    @Override
    public Object handle(Call call) throws ApiException {
        User me = call.user();
        State state = call.state();
        int month = call.intParam("month", 0);
        if (month < 1) {
            throw new ApiException("请输入续费月数");
        }
        Set<Integer> members = new LinkedHashSet<>(call.ids("member"));
        if (members.isEmpty()) {
            members.add(me.id);
        }
        for (Integer uid : members) {
            state.existing(uid);
        }
        int amount = price(month, members.size());
        if (call.intParam("amount", 0) != amount) {
            throw new ApiException("费用应为 " + amount + " 元");
        }
        me.viptitle = call.param("name") == null ? "" : call.param("name");
        me.vipaddr = call.param("address") == null ? "" : call.param("address");
        Orders orders = state.store(Orders.class);
        JSONObject order = new JSONObject(true);
        order.put("id", orders.list.size() + 1);
        order.put("user", me.id);
        order.put("month", month);
        order.put("member", members);
        order.put("amount", amount);
        order.put("name", me.viptitle);
        order.put("address", me.vipaddr);
        order.put("status", "unpaid");
        order.put("time", State.now());
        orders.list.add(order);
        call.info("订单已提交，尚未支付");
        return order;
    }
}
