// Stand-in server (not part of the app): products, orders and payments (unpaid unless a test marks them paid, or members/points/balance rules allow), points, balance and daily tasks.
package stubserver;

import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import static stubserver.Json.arr;
import static stubserver.Json.obj;

final class Pay {
    private final Store st;

    Pay(Store st) {
        this.st = st;
    }

    Res handle(Req r, String what) {
        if (what.equals("gettaskinfo")) {
            List<Object> l = new ArrayList<>();
            for (String[] t : st.tasks) {
                l.add(obj("node", obj("task_id", t[0], "task_name", t[1], "task_intro", t[2], "task_type", t[3],
                        "task_pic", obj("src", Nodes.base(r) + st.webPath("public://task/task.png")))));
            }
            return Res.json(obj("nodes", l));
        }
        Store.User u = r.user;
        if (u == null) return Res.error(403, "Access denied for user anonymous");
        String uid = what.equals("userpoints_detail") ? r.seg(1) : r.p("uid");
        if (!uid.isEmpty() && !uid.equals(u.uid) && !st.isManager(u)) return Res.error(403, "Access denied for user " + u.name);
        switch (what) {
            case "userpoints_detail": {
                List<Object> l = new ArrayList<>();
                Store.User who = st.users.get(uid);
                if (who != null) for (Map<String, Object> e : st.ledger.getOrDefault(who.uid, new ArrayList<>())) l.add(obj("node", e));
                return Res.json(obj("nodes", l));
            }
            case "userpoints":
                return Res.json(obj("uid", u.uid, "points", String.valueOf(u.points)));
            case "getBalance":
                return Res.json(obj("uid", u.uid, "balance", u.balance, "gift_balance", u.gift, "total", u.balance + u.gift,
                        "expires", st.isVip(u) ? u.vipUntil : 0));
            case "getTaskRank":
                return rank(u);
            case "taskCompleted":
                return complete(r, u);
            case "getpayment":
                return payment(r, u);
            case "entity_services_commerce_order":
                return order(r, u);
            case "createAliOrder": {
                Store.Product p = st.products.get(r.p("pid"));
                if (p == null) return Res.error(404, "Product not found");
                Store.Order o = newOrder(u, p, "services_alipay");
                String biz = Json.write(obj("out_trade_no", o.id, "total_amount", yuan(p.amount), "subject", p.title, "product_code", "QUICK_MSECURITY_PAY"));
                // The sign here is not computed from the other parameters, and timestamp is the
                // plain numeric Store.now(). In Alipay's app-pay order string, by contrast, sign
                // is an RSA2 signature over the sorted parameters and timestamp is a date-time
                // written as yyyy-MM-dd HH:mm:ss. The app_id is also a fixed value here rather
                // than an account's own.
                String info = "app_id=2016000000000000&method=alipay.trade.app.pay&charset=utf-8&sign_type=RSA2&version=1.0&timestamp="
                        + Store.now() + "&biz_content=" + URLEncoder.encode(biz, StandardCharsets.UTF_8) + "&sign=" + Store.hex(32);
                return Res.json(arr(info));
            }
            case "checkAliPayment": {
                Store.Order o = st.orders.get(r.p("order_id"));
                if (o == null || !o.uid.equals(u.uid)) return Res.json(unpaid("订单不存在"));
                Store.Product p = st.products.get(o.pid);
                if (!paid(o)) return refuse(p, "订单尚未支付");
                if (o.done && !p.type.equals("story")) return refuse(p, "订单已完成");
                o.done = true;
                return Res.json(fulfil(u, p, "支付成功"));
            }
            case "createWXOrder": {
                Store.Product p = st.products.get(r.p("pid"));
                if (p == null) return Res.error(404, "Product not found");
                Store.Order o = newOrder(u, p, "services_wx_pay");
                // Here prepayid is built from the local order id, and sign is not computed from
                // the other fields. In WeChat Pay, by contrast, prepayid is issued by WeChat's
                // unified-order call and sign is a hash over the sorted fields. The appid and
                // partnerid are also fixed values here.
                return Res.json(obj("order_id", o.id, "datas", obj("appid", "wx0000000000000000", "partnerid", "1900000000",
                        "prepayid", "wx" + o.id, "noncestr", Store.hex(16), "timestamp", String.valueOf(Store.now()),
                        "package", "Sign=WXPay", "sign", Store.hex(32).toUpperCase())));
            }
            case "entity_commerce_product":
                return product(r, u);
            default:
                return Res.error(404, "Not found: " + r.path);
        }
    }

    // ---- payments
    private static String yuan(int cents) {
        return String.format("%d.%02d", cents / 100, cents % 100);
    }

    /** Price in points: 10 points a yuan. */
    private static int points(Store.Product p) {
        return p.amount / 10;
    }

    /** ss/getpayment/{pid}/android/{1 story|2 vip|3 refill}/[noVip: 0 = must be bought on its own] */
    private Res payment(Req r, Store.User u) {
        Store.Product p = st.products.get(r.seg(2));
        if (p == null) return Res.error(404, "Product not found");
        List<Object> types = new ArrayList<>();
        if (!p.type.equals("refill")) {
            types.add(obj("name", "积分支付", "available", u.points >= points(p), "description",
                    "需要" + points(p) + "积分，现有" + u.points + "积分", "method", "userpoints_payment"));
            types.add(obj("name", "余额支付", "available", u.balance + u.gift >= p.amount, "description",
                    "需要" + yuan(p.amount) + "元，余额" + yuan(u.balance + u.gift) + "元", "method", "services_deppay"));
        }
        if (p.members && !"0".equals(r.seg(5))) {
            types.add(obj("name", "会员免费", "available", st.isVip(u), "description", st.isVip(u) ? "会员免费下载" : "开通会员后免费下载", "method", "members_pay"));
        }
        types.add(obj("name", "支付宝", "available", true, "description", "使用支付宝付款", "method", "services_alipay"));
        types.add(obj("name", "微信支付", "available", true, "description", "使用微信付款", "method", "services_wx_pay"));
        return Res.json(obj("product_id", p.pid, "sku", p.sku, "title", p.title, "amount", String.valueOf(p.amount),
                "currency_code", "CNY", "payment_types", types));
    }

    /** {story_id, payment_method, product_id, quantity, [password]} gives {file_path, msg}; file_path is "" unless paid or entitled. */
    private Res order(Req r, Store.User u) {
        Store.Product p = st.products.get(r.p("product_id"));
        if (p == null) return Res.error(404, "Product not found");
        if (p.type.equals("story") && st.owned.contains(u.uid + ":" + p.pid)) return Res.json(fulfil(u, p, "已购买"));
        String method = r.p("payment_method");
        switch (method) {
            case "members_pay":
                if (!p.members) return refuse(p, "该产品需要单独购买");
                return st.isVip(u) ? Res.json(fulfil(u, p, "会员免费下载")) : refuse(p, "请先开通会员");
            case "userpoints_payment":
            case "services_deppay": {
                if (!u.pass.equals(r.p("password"))) return refuse(p, "密码错误");
                if (p.type.equals("refill")) return refuse(p, "充值请使用支付宝或微信支付");
                if (method.equals("userpoints_payment")) {
                    if (u.points < points(p)) return refuse(p, "积分不足");
                    st.award(u, -points(p), "积分消费", "购买 " + p.title);
                } else {
                    if (u.balance + u.gift < p.amount) return refuse(p, "余额不足");
                    int fromGift = Math.min(u.gift, p.amount);
                    u.gift -= fromGift;
                    u.balance -= p.amount - fromGift;
                }
                return Res.json(fulfil(u, p, "支付成功"));
            }
            default: {
                Store.Order o = newOrder(u, p, method);
                o.done = paid(o);
                Map<String, Object> m = o.done ? fulfil(u, p, "支付成功") : unpaid("订单尚未支付");
                m.put("order_id", o.id);
                return Res.json(m);
            }
        }
    }

    private Store.Order newOrder(Store.User u, Store.Product p, String method) {
        Store.Order o = new Store.Order();
        o.id = String.valueOf(st.nextOrder++);
        o.uid = u.uid;
        o.pid = p.pid;
        o.method = method;
        st.orders.put(o.id, o);
        return o;
    }

    private boolean paid(Store.Order o) {
        return st.paid.contains(o.id) || st.paid.contains(o.pid);
    }

    /** A refused order: for a story the reply names the reason in msg; a membership or top-up order fails with an error (its screen reads no msg). */
    private static Res refuse(Store.Product p, String msg) {
        return p.type.equals("story") ? Res.json(unpaid(msg)) : Res.error(406, msg);
    }

    private static Map<String, Object> unpaid(String msg) {
        return obj("file_path", "", "msg", msg);
    }

    /** Gives what was bought: the story file (path under system/files/), the VIP role and term, or the top-up. */
    private Map<String, Object> fulfil(Store.User u, Store.Product p, String msg) {
        if (p.type.equals("vip")) {
            u.role = st.config.get("vip-role");
            u.vipUntil = Math.max(Store.now(), u.vipUntil) + p.days * 86400L;
            return obj("file_path", "", "msg", "会员已开通，有效期至" + Store.date(u.vipUntil));
        }
        if (p.type.equals("refill")) {
            u.balance += p.amount;
            return obj("file_path", "", "msg", "充值成功");
        }
        st.owned.add(u.uid + ":" + p.pid);
        Store.FileRec f = st.files.get(p.fid);
        return obj("file_path", f == null ? "" : st.webPath(f.uri), "msg", msg);
    }

    /** ss/entity_commerce_product[/{id}]: a user's own story product; its file becomes private (bought to download). */
    private Res product(Req r, Store.User u) {
        if (!r.seg(2).isEmpty()) {
            Store.Product p = st.products.get(r.seg(2));
            if (p == null) return Res.error(404, "Product not found");
            if (!p.uid.equals(u.uid) && !st.isManager(u)) return Res.error(403, "Access denied");
            String nid = r.p("field_story_r", "und", "0", "target_id").replaceAll(".*\\((\\d+)\\)\\s*$", "$1");
            Map<String, Object> n = st.node(nid);
            if (n != null && u.uid.equals(n.get("uid"))) {
                p.storyNid = nid;
                n.put("field_storyproduct", Store.und(obj("product_id", p.pid)));
            }
            return Res.json(obj("product_id", p.pid, "sku", p.sku, "title", p.title));
        }
        Store.FileRec f = st.files.get(r.p("commerce_file", "und", "0", "fid"));
        if (f == null || !f.uid.equals(u.uid)) return Res.error(406, "commerce_file: 需要自己上传的文件");
        String amount = r.p("commerce_price", "und", "0", "amount");
        Store.Product p = st.addProduct(r.p("sku").isEmpty() ? "sku-" + Store.hex(6) : r.p("sku"), "story", r.p("title"),
                amount.matches("\\d+") ? Integer.parseInt(amount) : 0, false, 0);
        p.uid = u.uid;
        p.fid = f.fid;
        if (f.uri.startsWith("public://")) f.uri = "private://purchased/" + f.uri.substring(f.uri.lastIndexOf('/') + 1);
        return Res.json(obj("product_id", p.pid, "sku", p.sku, "title", p.title));
    }

    // ---- tasks: one check-in per period (day, week or month by task_type), 5 points each
    private static long period(String type, long sec) {
        long day = sec / 86400;
        if (type.equals("2")) return (day + 3) / 7;
        if (type.equals("3")) {
            LocalDate d = LocalDate.ofEpochDay(day);
            return d.getYear() * 12L + d.getMonthValue();
        }
        return day;
    }

    private Res complete(Req r, Store.User u) {
        String[] task = null;
        for (String[] t : st.tasks) if (t[0].equals(r.p("task_id"))) task = t;
        if (task == null) return Res.error(404, "Task not found");
        String child = r.p("child").isEmpty() ? "1" : r.p("child");
        long now = Store.now(), per = period(task[3], now);
        long[] s = st.taskStats.get(u.uid + ":" + child + ":" + task[0]);
        if (s != null && s[3] == per) return Res.error(406, "本周期已经打过卡了");
        long nonstop = s != null && s[3] == per - 1 ? s[1] + 1 : 1;
        long total = s == null ? 1 : s[0] + 1, max = Math.max(s == null ? 0 : s[2], nonstop);
        st.taskStats.put(u.uid + ":" + child + ":" + task[0], new long[]{total, nonstop, max, per, now});
        st.award(u, 5, "任务打卡", task[1]);
        return Res.json(actions(u, child));
    }

    private List<Object> actions(Store.User u, String child) {
        List<Object> l = new ArrayList<>();
        for (String[] t : st.tasks) {
            long[] s = st.taskStats.get(u.uid + ":" + child + ":" + t[0]);
            if (s != null) l.add(obj("task_id", t[0], "date", String.valueOf(s[4]), "count_total", String.valueOf(s[0]),
                    "count_nonstop", String.valueOf(s[1]), "count_max", String.valueOf(s[2])));
        }
        return l;
    }

    /** Ranks of the user's child 1 per task it has checked in, among everyone who checked in, and over all tasks. */
    private Res rank(Store.User u) {
        long today = Store.now() - Store.now() % 86400;
        List<Object> rank = new ArrayList<>();
        for (String[] t : st.tasks) {
            long[] mine = st.taskStats.get(u.uid + ":1:" + t[0]);
            if (mine == null) continue;  // no rank (and no date that would read as a check-in) before the first check-in
            int[] pos = {1, 1, 1};
            int people = 0;
            for (Map.Entry<String, long[]> e : st.taskStats.entrySet()) {
                if (!e.getKey().endsWith(":" + t[0])) continue;
                people++;
                for (int k = 0; k < 3; k++) if (e.getValue()[k] > mine[k]) pos[k]++;
            }
            rank.add(obj("child", "1", "date", String.valueOf(today), "task_id", t[0], "rank_total", String.valueOf(pos[0]),
                    "rank_nonstop", String.valueOf(pos[1]), "rank_max", String.valueOf(pos[2]),
                    "totle_person", String.valueOf(people)));
        }
        Map<String, Long> totals = new java.util.HashMap<>();
        for (Map.Entry<String, long[]> e : st.taskStats.entrySet()) totals.merge(e.getKey().split(":")[0], e.getValue()[0], Long::sum);
        long mineTotal = totals.getOrDefault(u.uid, 0L);
        int overall = 1;
        for (long v : totals.values()) if (v > mineTotal) overall++;
        return Res.json(obj("rank_total", String.valueOf(mineTotal == 0 ? 0 : overall), "rank", rank, "taskaction", actions(u, "1")));
    }
}
