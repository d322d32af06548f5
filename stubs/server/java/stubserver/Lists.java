// Stand-in server (not part of the app): the JSON views (sysconfig, type/tag/service lists, story search, author profile, story collections, pushed story lists).
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Json.arr;
import static stubserver.Json.obj;
import static stubserver.Nodes.s;

final class Lists {
    static final int LIMIT = 10;
    private final Store st;
    private final Nodes nodes;

    Lists(Store st, Nodes nodes) {
        this.st = st;
        this.nodes = nodes;
    }

    Res handle(Req r) {
        switch (r.seg(0)) {
            case "sysconfig": {
                Map<String, Object> m = obj("nodes", arr(obj("node", obj("title", "sysconfig", "field_sysconfig", st.configString()))));
                if (st.isVip(r.user)) m.put(st.config.get("vip-role"), Store.date(r.user.vipUntil));
                return Res.json(m);
            }
            case "storytype-list-json":
                return Res.json(terms("storytype", "storytype", null));
            case "storytag-list-json-access":
                return Res.json(terms("storytag", "storytype", null));
            case "storytag-list-json-check": {
                List<String> names = new ArrayList<>();
                for (Map.Entry<String, Object> e : r.params.entrySet()) if (e.getKey().startsWith("name_")) names.add(s(e.getValue()).trim());
                return Res.json(terms("storytag", "storytype", names));
            }
            case "services-list-json":
                return Res.json(terms("services", "services", null));
            case "checkspname": {
                int c = 0;
                for (Map<String, Object> n : st.nodes.values()) {
                    if ("sprofile".equals(n.get("type")) && r.seg(1).equals(n.get("title")) && !r.p("nid").equals(n.get("nid"))) c++;
                }
                return Res.json(obj("view", obj("name", "checkspname", "count", c)));
            }
            case "getprofile":
                return profile(r);
            case "getstories":
            case "getstorieslist":
                return stories(r);
            case "mstory-list":
                return pushed(r);
            default:
                return search(r, r.seg(0).equals("story-list-for-search-basic"));
        }
    }

    private Map<String, Object> terms(String vocab, String key, List<String> only) {
        List<Object> l = new ArrayList<>();
        for (Store.Term t : st.terms.values()) {
            if (t.vocab().equals(vocab) && (only == null || only.contains(t.name()))) l.add(obj("node", obj("name", t.name(), "tid", t.tid())));
        }
        return obj(key, l);
    }

    /** The signed-in user's author profile (sprofile): reviewed, state (Published, Needs Review, Draft), message. */
    private Res profile(Req r) {
        if (r.user == null) return Res.error(403, "Access denied for user anonymous");
        Map<String, Object> p = null;
        for (Map<String, Object> n : st.nodes.values()) if ("sprofile".equals(n.get("type")) && r.user.uid.equals(n.get("uid"))) p = n;
        if (p == null) return Res.json(obj("nodes", arr()));
        String state = s(p.get("_state"));
        Map<String, Object> node = obj("nid", p.get("nid"), "content_rid", Store.rid(p), "reviewed", p.get("_reviewed"),
                "state", state.equals("published") ? "Published" : state.equals("needs_review") ? "Needs Review" : "Draft",
                "message", p.get("_message"), "sp_nickname", p.get("title"), "sp_intro", Store.first(p, "body", "value"),
                "sp_motto", Store.first(p, "field_sp_motto", "value"), "sp_service", names(p, "field_sp_service", ","));
        String photo = Store.first(p, "field_sp_photo", "uri");
        if (!photo.isEmpty()) node.put("sp_photo", obj("src", url(r, photo)));
        return Res.json(obj("nodes", arr(obj("node", node))));
    }

    /** getstories/{nid}/{rid} (the collection) and getstorieslist/{nid}/{rid} (its stories). */
    private Res stories(Req r) {
        Map<String, Object> n = st.node(r.seg(1));
        if (n == null || !"stories".equals(n.get("type"))) return Res.json(obj("nodes", arr()));
        if (!nodes.canRead(n, r.seg(2), r.user)) return Res.error(403, "Access denied");
        List<Object> l = new ArrayList<>();
        if (r.seg(0).equals("getstories")) {
            Map<String, Object> pic = obj("src", url(r, Store.first(n, "field_storiespic", "uri")));
            l.add(obj("node", obj("nid", n.get("nid"), "title", n.get("title"), "body", Store.first(n, "body", "value"),
                    "field_storytype", pairs(n, "field_storytype"), "field_storytag", pairs(n, "field_storytag"),
                    "field_storiespic", pic, "field_storypicture", pic)));
        } else {
            for (Map<String, Object> it : Store.items(n, "field_stories")) {
                Map<String, Object> m = st.node(s(it.get("target_id")));
                if (m != null) l.add(obj("node", obj("title", m.get("title"), "nid", m.get("nid"), "field_content_rid", Store.rid(m))));
            }
        }
        return Res.json(obj("nodes", l));
    }

    /** mstory-list/{userRandom}/{list}: the stories a push message recommends (free, published, not guides). */
    private Res pushed(Req r) {
        Store.User u = null;
        for (Store.User x : st.users.values()) if (x.rid.equals(r.seg(1))) u = x;
        if (u == null) return Res.error(403, "Access denied");
        List<Object> l = new ArrayList<>();
        for (Map<String, Object> n : published("story")) {
            if (productOf(n) == null && Store.items(n, "field_sourcestory_r").isEmpty()) {
                l.add(obj("node", obj("title", n.get("title"), "mstory_nid", n.get("nid"), "mstory_rid", Store.rid(n),
                        "mstory_reason", "为" + (u.sex.equals("m") ? "男孩" : u.sex.equals("f") ? "女孩" : "宝宝") + "推荐：" + names(n, "field_storytag", " "))));
            }
        }
        return Res.json(obj("nodes", l));
    }

    /**
     * story-list-for-search-basic: the keyword (title) matched in title, intro, type or tag names.
     * story-list-for-search-advance[-tag/{tag}]: every given filter must match. Sorted by created, 10 a page.
     */
    private Res search(Req r, boolean basic) {
        String title = r.p("title"), intro = r.p("field_storyintro_value"), type = r.p("field_storytype"), tag = r.p("field_storytag");
        if (!basic && tag.isEmpty()) tag = r.seg(1);
        String kw = !title.isEmpty() ? title : !intro.isEmpty() ? intro : !type.isEmpty() ? type : tag;
        List<Map<String, Object>> hits = new ArrayList<>();
        for (Map<String, Object> n : published("story")) {
            String t = s(n.get("title")), in = Store.first(n, "field_storyintro", "value");
            String types = names(n, "field_storytype", " "), tags = names(n, "field_storytag", " ");
            boolean ok = basic ? kw.isEmpty() || t.contains(kw) || in.contains(kw) || types.contains(kw) || tags.contains(kw)
                    : (title.isEmpty() || t.contains(title)) && (intro.isEmpty() || in.contains(intro))
                    && (type.isEmpty() || anyName(n, "field_storytype", type)) && (tag.isEmpty() || anyName(n, "field_storytag", tag));
            if (ok) hits.add(n);
        }
        hits.sort(Comparator.comparingLong(n -> Long.parseLong(s(n.get("created")))));
        if (!"ASC".equalsIgnoreCase(r.p("sort_order"))) java.util.Collections.reverse(hits);
        int page = r.p("page").matches("\\d+") ? Integer.parseInt(r.p("page")) : 0;
        List<Object> rows = new ArrayList<>();
        for (int i = page * LIMIT; i < Math.min(hits.size(), (page + 1) * LIMIT); i++) rows.add(obj("node", row(r, hits.get(i))));
        Map<String, Object> view = obj("name", "story_list_for_search", "display", "page", "path", r.path,
                "pages", (hits.size() + LIMIT - 1) / LIMIT, "count", hits.size(), "limit", LIMIT, "page", page);
        return Res.json(obj("view", view, "nodes", rows));
    }

    private Map<String, Object> row(Req r, Map<String, Object> n) {
        String nid = s(n.get("nid"));
        Store.Product p = productOf(n);
        String rec = Store.first(n, "field_storyrecord", "uri");
        int listened = nodes.count("node", nid, "listen", 0), liked = nodes.count("node", nid, "vote", 0);
        return obj("nid", nid, "title", n.get("title"), "type", Store.items(n, "field_sourcestory_r").isEmpty() ? "0" : "1",
                "field_storytype", names(n, "field_storytype", " "), "field_storytag", names(n, "field_storytag", " "),
                "field_storyintro", Store.first(n, "field_storyintro", "value"), "field_storytime", Store.first(n, "field_storytime", "value"),
                "field_storylistened", String.valueOf(listened), "field_storyliked", String.valueOf(liked),
                "field_data_adress", address(n), "totalcount", String.valueOf(listened + nodes.count("node", nid, "download", 0)),
                "created", n.get("created"), "field_storyrecord", rec.startsWith("public://") && p == null ? url(r, rec) : "",
                "field_storypicture", obj("src", url(r, Store.first(n, "field_storypicture", "uri"))));
    }

    // ---- shared with the pages
    List<Map<String, Object>> published(String type) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> n : st.nodes.values()) if (type.equals(n.get("type")) && "1".equals(n.get("status"))) l.add(n);
        return l;
    }

    Store.Product productOf(Map<String, Object> n) {
        return st.products.get(Store.first(n, "field_storyproduct", "product_id"));
    }

    /** "nid/rid/pid/prid" (product ids empty for free stories). */
    String address(Map<String, Object> n) {
        Store.Product p = productOf(n);
        return n.get("nid") + "/" + Store.rid(n) + "/" + (p == null ? "" : p.pid) + "/" + (p == null ? "" : p.prid);
    }

    /** Absolute URL of a public:// or private:// uri ("" for none). */
    String url(Req r, String uri) {
        return uri.isEmpty() ? "" : Nodes.base(r) + st.webPath(uri);
    }

    static String names(Map<String, Object> n, String field, String sep) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> it : Store.items(n, field)) b.append(b.length() > 0 ? sep : "").append(s(it.get("name")));
        return b.toString();
    }

    /** "|name:tid|name:tid|", the app's own form for types and tags. */
    static String pairs(Map<String, Object> n, String field) {
        StringBuilder b = new StringBuilder();
        for (Map<String, Object> it : Store.items(n, field)) b.append('|').append(s(it.get("name"))).append(':').append(s(it.get("tid")));
        return b.length() == 0 ? "" : b.append('|').toString();
    }

    /** True when any name or tid in the query ("a,b", "|a:1|", "a b") is on the node. */
    static boolean anyName(Map<String, Object> n, String field, String query) {
        for (String q : query.split("[,，|:\\s]+")) {
            if (q.isEmpty()) continue;
            for (Map<String, Object> it : Store.items(n, field)) if (q.equals(s(it.get("name"))) || q.equals(s(it.get("tid")))) return true;
        }
        return false;
    }
}
