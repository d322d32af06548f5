// Stand-in server (not part of the app): the WebView pages, plain HTML lists whose links carry the markers MyWebViewClient handles.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;

import static stubserver.Nodes.s;

final class Pages {
    private final Store st;
    private final Nodes nodes;
    private final Lists lists;

    Pages(Store st, Nodes nodes, Lists lists) {
        this.st = st;
        this.nodes = nodes;
        this.lists = lists;
    }

    Res page(Req r) {
        String p = r.seg(0);
        switch (p) {
            case "":
            case "main":
                return ok(r, "故事首页", section("最新故事", stories(r, newest(lists.published("story")))) + section("故事集", collections(r))
                        + section("故事比赛", matches(r)) + "<p><a href=\"" + Nodes.base(r) + "classification\">分类</a> · <a href=\""
                        + Nodes.base(r) + "toplist\">排行</a> · <a href=\"" + Nodes.base(r) + "recommendation\">推荐</a>"
                        + (st.isManager(r.user) ? " · <a href=\"" + Nodes.base(r) + "mreview\">审核</a>" : "") + "</p>");
            case "recommendation":
                return ok(r, "推荐故事", stories(r, byCount(lists.published("story"), "vote")));
            case "customization": {
                List<Map<String, Object>> l = new ArrayList<>(), any = new ArrayList<>();
                for (Map<String, Object> n : newest(lists.published("story"))) {
                    boolean a = has(n, r.p("type1")), b = r.p("type2").isEmpty() || has(n, r.p("type2"));
                    if (a && b) l.add(n);
                    if (a || has(n, r.p("type2"))) any.add(n);
                }
                return ok(r, "为宝宝定制", stories(r, l.isEmpty() ? any : l));
            }
            case "classification": {
                Store.Term t = st.terms.get(r.p("tid"));
                if (t != null) {
                    List<Map<String, Object>> l = new ArrayList<>();
                    for (Map<String, Object> n : newest(lists.published("story"))) if (has(n, t.tid())) l.add(n);
                    return ok(r, "分类：" + t.name(), stories(r, l));
                }
                StringBuilder b = new StringBuilder("<ul>");
                for (Store.Term x : st.terms.values()) {
                    if (x.vocab().equals("storytype")) b.append("<li><a href=\"").append(Nodes.base(r)).append("classification?tid=").append(x.tid()).append("\">").append(esc(x.name())).append("</a></li>");
                }
                return ok(r, "故事分类", b.append("</ul>").toString());
            }
            case "toplist":
                return ok(r, "排行榜", stories(r, byCount(lists.published("story"), "listen")));
            case "membership-list":
                return ok(r, "会员", products(r, "vip", "[buyvip]", "开通"));
            case "deposition-list":
                return ok(r, "充值", products(r, "refill", "[buyrefill]", "充值"));
            case "match-search":
                return ok(r, "故事比赛", matches(r));
            case "reference-main":
            case "reference-list":
                return ok(r, p.equals("reference-main") ? "创作参考浏览" : "创作参考推荐", references(r, references("")));
            case "storytext-search":
            {
                String q = "";
                for (String k : new String[]{"title", "field_storytext_intro_value", "body_value", "field_storytext_type", "field_storytext_tag"}) {
                    if (q.isEmpty()) q = r.p(k).trim();
                }
                return ok(r, "参考搜索", references(r, references(q)));
            }
            case "stories-detail":
                return collection(r);
            case "storyshare":
                return share(r);
            case "appshare": {
                Store.User u = null;
                for (Store.User x : st.users.values()) if (x.rid.equals(r.seg(1))) u = x;
                return ok(r, "邀请你来听故事", "<p>" + (u == null ? "" : esc(u.name) + " 邀请你一起听故事。") + "推荐码：" + esc(r.seg(1)) + "</p><img src=\""
                        + lists.url(r, "public://appicon.png") + "\" width=\"96\">");
            }
            case "copyright": return ok(r, "版权声明", "<p>本服务中的故事、录音和图片版权归作者所有。</p>");
            case "business": return ok(r, "商务合作", "<p>合作请联系 business@story.example。</p>");
            case "agreement": return ok(r, "用户协议", "<p>使用本服务即表示同意本协议。请勿上传侵权内容。</p>");
            case "development": return ok(r, "开发团队", "<p>故事世界开发团队。</p>");
            case "license": return ok(r, "许可", "<p>本软件使用的开源组件及其许可。</p>");
            case "fenromex":
                return ok(r, "刷新", "<p>返回上一页</p>");
            case "da": {
                Map<String, Object> n = st.node(r.seg(1));
                return n == null || !nodes.canRead(n, r.seg(2), r.user) ? Res.html(404, "<h1>404</h1>")
                        : ok(r, s(n.get("title")), "<ul>" + story(r, n) + "</ul>");
            }
            default:
                return userPage(r, p);
        }
    }

    /** Pages that need the signed-in user; without a valid session they answer 403 (the app then logs out). */
    private Res userPage(Req r, String p) {
        if (!p.matches("purchasedfiles|mywork|mywork-match|mreview|feedback-add")) return Res.html(404, "<h1>404 页面不存在</h1>");
        Store.User u = r.user;
        if (u == null || p.equals("mreview") && !st.isManager(u)) return Res.html(403, "<h1>403 请先登录</h1>");
        StringBuilder b = new StringBuilder("<ul>");
        String base = Nodes.base(r);
        switch (p) {
            case "purchasedfiles":
                for (Store.Product pr : st.products.values()) {
                    Map<String, Object> n = st.node(pr.storyNid);
                    Store.FileRec f = st.files.get(pr.fid);
                    if (n == null || f == null || !st.owned.contains(u.uid + ":" + pr.pid) && !(pr.members && st.isVip(u))) continue;
                    b.append("<li>").append(esc(pr.title)).append(' ').append(link(base + "da/" + n.get("nid") + "/" + Store.rid(n) + "/" + pr.pid
                            + "/0[purchased]" + name(pr.title) + "[link]" + st.webPath(f.uri), "下载")).append("</li>");
                }
                return ok(r, "已购买", b.append("</ul>").toString());
            case "mywork":
                for (Map<String, Object> n : newest(new ArrayList<>(st.nodes.values()))) {
                    if (!u.uid.equals(n.get("uid")) || !s(n.get("type")).matches("story|storytext|storyguide|storysentence")) continue;
                    String state = s(n.get("_state"));
                    b.append("<li><b>").append(esc(s(n.get("title")))).append("</b> ")
                            .append(state.equals("published") ? "已发布" : state.equals("needs_review") ? "审核中" : "草稿")
                            .append(s(n.get("_message")).isEmpty() ? "" : "（" + esc(s(n.get("_message"))) + "）").append(' ')
                            .append(link(da(r, n, "0", "[edit]"), "编辑")).append(' ')
                            .append(state.equals("draft") ? link(da(r, n, "0", "[publish]"), "提交审核") : link(da(r, n, "0", "[unpublish]"), "下架"))
                            .append("</li>");
                }
                return ok(r, "我的作品", b.append("</ul>").toString());
            case "mywork-match":
                for (Map<String, Object> n : newest(new ArrayList<>(st.nodes.values()))) {
                    if (u.uid.equals(n.get("uid")) && "story".equals(n.get("type"))) {
                        b.append("<li>").append(esc(s(n.get("title")))).append(' ').append(link(da(r, n, "0", "[add_story]"), "参赛")).append("</li>");
                    }
                }
                return ok(r, "选择参赛作品", b.append("</ul>").toString());
            case "mreview":
                for (Map<String, Object> n : st.nodes.values()) {
                    if (!"needs_review".equals(n.get("_state"))) continue;
                    String type = s(n.get("type"));
                    String marker = type.equals("storysentence") ? "[mreivsentence]" : type.equals("storyguide") ? "[mrevgtext]"
                            : type.equals("story") && !Store.items(n, "field_sourcestory_r").isEmpty() ? "[mrevguide]" : null;
                    if (marker != null) b.append("<li>").append(esc(s(n.get("title")))).append(' ').append(link(da(r, n, "0", marker), "审核")).append("</li>");
                }
                return ok(r, "审核", b.append("</ul>").toString());
            default: // feedback-add
                for (Map<String, Object> n : st.nodes.values()) {
                    if ("feedback".equals(n.get("type")) && u.uid.equals(n.get("uid"))) b.append("<li>").append(esc(s(n.get("title")))).append("</li>");
                }
                return ok(r, "我要反馈", "<p>在“设置 › 意见反馈”中提交反馈。已提交：</p>" + b.append("</ul>"));
        }
    }

    private Res collection(Req r) {
        Map<String, Object> n = st.node(r.seg(1));
        if (n == null || !"stories".equals(n.get("type")) || !nodes.canRead(n, r.seg(2), r.user)) return Res.html(404, "<h1>404 故事集不存在</h1>");
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> it : Store.items(n, "field_stories")) {
            Map<String, Object> m = st.node(s(it.get("target_id")));
            if (m != null) l.add(m);
        }
        return ok(r, s(n.get("title")), "<p>" + esc(Store.first(n, "body", "value")) + "</p><p>" + link(da(r, n, "0", "[savestories]"), "收藏故事集")
                + " " + link(da(r, n, "0", "[getstories]"), "下载故事集") + "</p>" + stories(r, l));
    }

    private Res share(Req r) {
        Map<String, Object> n = st.node(r.seg(2));
        if (n == null || !nodes.canRead(n, r.seg(3), null)) return Res.html(404, "<h1>404 故事不存在</h1>");
        String rec = Store.first(n, "field_storyrecord", "uri");
        return ok(r, s(n.get("title")), "<img src=\"" + lists.url(r, Store.first(n, "field_storypicture", "uri")) + "\" width=\"96\"><p>"
                + esc(Store.first(n, "field_storyintro", "value")) + "</p>"
                + (rec.startsWith("public://") ? "<audio controls src=\"" + lists.url(r, rec) + "\"></audio>" : "") + "<p>推荐码：" + esc(r.seg(1)) + "</p>");
    }

    // ---- lists
    private String stories(Req r, List<Map<String, Object>> l) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> n : l) b.append(story(r, n));
        return b.append("</ul>").toString();
    }

    private String story(Req r, Map<String, Object> n) {
        Store.Product p = lists.productOf(n);
        StringBuilder b = new StringBuilder("<li class=\"story\"><img src=\"").append(lists.url(r, Store.first(n, "field_storypicture", "uri")))
                .append("\" width=\"48\"> <b>").append(esc(s(n.get("title")))).append("</b> <small>").append(esc(Lists.names(n, "field_storytype", " ")))
                .append("</small><br>").append(esc(Store.first(n, "field_storyintro", "value"))).append("<br>");
        if (p == null) {
            b.append(link(da(r, n, "0", "[try]"), "试听")).append(' ').append(link(da(r, n, "0", "[download]"), "下载"));
        } else {
            b.append(link(da(r, n, p.members ? "m" : "", "[buy]"), (p.members ? "会员免费 / " : "购买 ") + "¥" + p.amount / 100 + "." + String.format("%02d", p.amount % 100)));
        }
        for (String[] m : new String[][]{{"[favorite]", "收藏"}, {"[share]", "分享"}, {"[plan]", "计划"}}) b.append(' ').append(link(da(r, n, "0", m[0]), m[1]));
        return b.append("</li>").toString();
    }

    private String collections(Req r) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> n : lists.published("stories")) {
            b.append("<li>").append(link(Nodes.base(r) + "stories-detail/" + n.get("nid") + "/" + Store.rid(n), s(n.get("title")))).append(' ')
                    .append(link(da(r, n, "0", "[savestories]"), "收藏")).append(' ').append(link(da(r, n, "0", "[getstories]"), "下载")).append("</li>");
        }
        return b.append("</ul>").toString();
    }

    private String matches(Req r) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> n : lists.published("match")) {
            b.append("<li><b>").append(esc(s(n.get("title")))).append("</b> ").append(esc(Store.first(n, "field_storiesintro", "value"))).append(' ')
                    .append(link(da(r, n, "0", "[watch_match]"), "关注")).append(' ').append(link(da(r, n, "0", "[join_match]"), "参加")).append("</li>");
        }
        return b.append("</ul>").toString();
    }

    /** Published text stories and text guides whose title, text, intro, type or tag contains the query ("" = all). */
    private List<Map<String, Object>> references(String q) {
        List<Map<String, Object>> l = new ArrayList<>();
        for (Map<String, Object> n : newest(new ArrayList<>(st.nodes.values()))) {
            if (!"1".equals(n.get("status")) || !s(n.get("type")).matches("storytext|storyguide")) continue;
            String all = n.get("title") + Store.first(n, "body", "value") + Store.first(n, "field_storytext_intro", "value")
                    + Store.first(n, "field_storyguide_intro", "value") + Lists.names(n, "field_storytext_type", " ") + Lists.names(n, "field_storytext_tag", " ");
            if (q.isEmpty() || all.contains(q)) l.add(n);
        }
        return l;
    }

    private String references(Req r, List<Map<String, Object>> l) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Map<String, Object> n : l) {
            boolean text = "storytext".equals(n.get("type"));
            b.append("<li><b>").append(esc(s(n.get("title")))).append("</b> ").append(text ? "文本" : "导读").append(' ')
                    .append(link(da(r, n, "0", "[save]"), "收藏"));
            if (text) b.append(' ').append(link(da(r, n, "0", "[record]"), "录制"));
            b.append("</li>");
        }
        return b.append("</ul>").toString();
    }

    private String products(Req r, String type, String marker, String verb) {
        StringBuilder b = new StringBuilder("<ul>");
        for (Store.Product p : st.products.values()) {
            if (!p.type.equals(type)) continue;
            b.append("<li><b>").append(esc(p.title)).append("</b> ¥").append(p.amount / 100).append(' ')
                    .append(link(Nodes.base(r) + "da/" + p.pid + "/" + p.prid + marker + name(p.title), verb)).append("</li>");
        }
        return b.append("</ul>").toString();
    }

    // ---- helpers
    /** <base>da/{nid}/{rid}/{pid}/{prid}/{x}<marker><title>, the story link form UrlParse.parseBuyId reads (x: "m" members' product, "" bought alone). */
    private String da(Req r, Map<String, Object> n, String x, String marker) {
        return Nodes.base(r) + "da/" + lists.address(n) + "/" + x + marker + name(s(n.get("title")));
    }

    private static String name(String title) {
        return title.replace('/', '／').replace('[', '【').replace(']', '】');
    }

    private static String link(String href, String text) {
        return "<a href=\"" + esc(href) + "\">" + esc(text) + "</a>";
    }

    private static String section(String title, String body) {
        return "<h2>" + esc(title) + "</h2>" + body;
    }

    static String esc(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    private Res ok(Req r, String title, String body) {
        String base = Nodes.base(r);
        return Res.html(200, "<!DOCTYPE html><html><head><meta charset=\"utf-8\"><meta name=\"viewport\" content=\"width=device-width\"><title>"
                + esc(title) + "</title></head><body><h1>" + esc(title) + "</h1>" + body + "<p class=\"nav\"><a href=\"" + base
                + "main\">首页</a> · <a href=\"" + base + "fenromex/story/refresh\">返回</a></p></body></html>");
    }

    private boolean has(Map<String, Object> n, String tid) {
        return !tid.isEmpty() && Lists.anyName(n, "field_storytype", tid);
    }

    private static List<Map<String, Object>> newest(List<Map<String, Object>> l) {
        l.sort(Comparator.comparingLong((Map<String, Object> n) -> Long.parseLong(s(n.get("created")))).reversed());
        return l;
    }

    private List<Map<String, Object>> byCount(List<Map<String, Object>> l, String tag) {
        l.sort(Comparator.comparingInt((Map<String, Object> n) -> nodes.count("node", s(n.get("nid")), tag, 0)).reversed());
        return l;
    }
}
