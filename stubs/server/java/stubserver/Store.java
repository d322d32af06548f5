// Stand-in server (not part of the app): the in-memory state (accounts, sessions, terms, nodes, files, products, orders, points, tasks) and its seed.
package stubserver;

import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;

import static stubserver.Json.arr;
import static stubserver.Json.obj;

final class Store {
    static final class User {
        String uid, name, pass, mail, rid, role = "authenticated user";
        String mobile = "", sex = "", birth = "", school = "", backup = "", openid = "", device = "", pushId = "";
        long vipUntil, created = now();
        int points, balance, gift;
    }

    record Term(String tid, String vocab, String name) {
    }

    static final class FileRec {
        String fid, uri, filename, mime, uid;
        byte[] data;
        long time = now();
    }

    static final class Product {
        String pid, prid, sku, type, title, storyNid = "", fid = "", uid = "1";
        int amount, days;
        boolean members;
    }

    static final class Order {
        String id, uid, pid, method;
        boolean done;
    }

    record Session(String id, String token, String uid) {
    }

    /** Fields every node of a type carries, as [] while empty (the app reads some with getString). */
    static final Map<String, String> FIELDS = Map.of(
            "story", "body field_storyintro field_storytime field_storytype field_storytag field_keywords field_storyrecord field_storypicture "
                    + "field_storydatafile field_storyid field_storyproduct field_sourcestory_r field_sourcestory_rid field_storysentencefile "
                    + "field_storysentence_r field_storyauthor",
            "storytext", "body field_storytext_intro field_storytext_type field_storytext_tag field_storytext_picture field_storytext_author field_keywords",
            "storyguide", "body field_storyguide_intro field_storyguide_source_r field_storyguide_source_rid field_storyguide_file "
                    + "field_storytext_type field_storytext_tag field_storyproduct field_keywords",
            "storysentence", "field_storysentence_source_r field_storysentence_source_rid field_storysentence_file",
            "stories", "body field_stories field_storytype field_storytag field_storiespic",
            "match", "body field_storiesintro field_host field_storiespic field_match_code field_storytype field_storytag field_keywords",
            "userbackup", "field_backup0 field_backup1 field_backup2 field_backup3 field_backup4 field_backup5",
            "sprofile", "body field_sp_user field_sp_motto field_sp_service field_sp_photo");

    private static final SecureRandom RND = new SecureRandom();
    static final byte[] PNG = Base64.getDecoder().decode(
            "iVBORw0KGgoAAAANSUhEUgAAAAEAAAABCAYAAAAfFcSJAAAADUlEQVR42mP8z8BQDwAEhQGAhKmMIQAAAABJRU5ErkJggg==");

    /**
     * Random on each start, where Drupal derives one fixed session name from the site's cookie
     * domain, so a session name kept from an earlier run does not match this one.
     */
    final String sessionName = "SESS" + hex(16);
    final Map<String, User> users = new LinkedHashMap<>();
    final Map<String, Session> sessions = new HashMap<>();
    final Map<String, Term> terms = new LinkedHashMap<>();
    final Map<Integer, Map<String, Object>> nodes = new TreeMap<>();
    final Map<String, FileRec> files = new LinkedHashMap<>();
    final Map<String, Product> products = new LinkedHashMap<>();
    final Map<String, Order> orders = new LinkedHashMap<>();
    final Set<String> owned = new HashSet<>();          // uid:pid a user may download
    final Set<String> paid = new HashSet<>();           // order or product ids a test marked paid
    final List<Map<String, Object>> votes = new ArrayList<>();
    final List<Map<String, Object>> comments = new ArrayList<>();
    final Map<String, List<Map<String, Object>>> ledger = new HashMap<>();
    final Map<String, String> joins = new LinkedHashMap<>();  // mid:uid -> nid
    final Map<String, long[]> taskStats = new HashMap<>();    // uid:child:task -> total, nonstop, max, last period, last time
    final List<String[]> tasks = new ArrayList<>();           // id, name, intro, type (1 day, 2 week, 3 month)
    final Map<String, String> config = new LinkedHashMap<>();
    final Map<String, String> wxTokens = new HashMap<>();
    final List<Map<String, Object>> devices = new ArrayList<>();
    final Map<String, String> smsCodes = new HashMap<>();       // phone -> the code last texted to it, until used
    final List<Map<String, Object>> mails = new ArrayList<>();  // mails sent: to, subject, body
    int nextNid = 1, nextFid = 1, nextTid = 100, nextUid = 1, nextPid = 1, nextCid = 1, nextOrder = 1000;

    static long now() {
        return System.currentTimeMillis() / 1000;
    }

    static String hex(int n) {
        StringBuilder b = new StringBuilder();
        while (b.length() < n) b.append(Integer.toHexString(RND.nextInt(16)));
        return b.toString();
    }

    static String date(long sec) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm").format(new Date(sec * 1000));
    }

    // ---- users
    User addUser(String name, String pass, String mail, String role) {
        User u = new User();
        u.uid = String.valueOf(nextUid++);
        u.name = name;
        u.pass = pass;
        u.mail = mail;
        u.role = role;
        u.rid = hex(8);
        users.put(u.uid, u);
        return u;
    }

    User userByName(String name) {
        for (User u : users.values()) if (u.name.equalsIgnoreCase(name)) return u;
        return null;
    }

    boolean isVip(User u) {
        return u != null && u.role.equals(config.get("vip-role")) && u.vipUntil > now();
    }

    boolean isManager(User u) {
        return u != null && u.role.equals(config.get("m-role"));
    }

    Session login(User u) {
        Session s = new Session(hex(32), hex(24), u.uid);
        sessions.put(s.id(), s);
        return s;
    }

    Map<String, Object> loginReply(User u) {
        if (u.role.equals(config.get("vip-role")) && u.vipUntil <= now()) u.role = "authenticated user";
        Session s = login(u);
        return obj("sessid", s.id(), "session_name", sessionName, "token", s.token(), "user", userJson(u));
    }

    static Object val(String v) {
        return v == null || v.isEmpty() ? new ArrayList<>() : obj("und", arr(obj("value", v, "safe_value", v)));
    }

    Map<String, Object> userJson(User u) {
        return obj("uid", u.uid, "name", u.name, "mail", u.mail, "status", "1", "created", String.valueOf(u.created),
                "roles", u.role.equals(config.get("vip-role")) || isManager(u) ? obj("2", u.role) : obj(),
                "field_user_mobile", val(u.mobile), "field_user_child1_sex", val(u.sex),
                "field_user_child1_birth", val(u.birth), "field_user_child1_school_year", val(u.school),
                "field_user_rid", val(u.rid), "field_user_backup", val(u.backup));
    }

    void award(User u, int pts, String op, String desc) {
        u.points += pts;
        ledger.computeIfAbsent(u.uid, k -> new ArrayList<>()).add(0, obj("time_stamp", date(now()), "Points", String.valueOf(pts),
                "operation", op, "description", desc, "status", "0", "expirydate", "", "expired", "0", "tid", "0"));
    }

    // ---- terms
    Term term(String vocab, String name) {
        for (Term t : terms.values()) if (t.vocab().equals(vocab) && t.name().equals(name)) return t;
        return null;
    }

    Term addTerm(String vocab, String name, int tid) {
        Term t = new Term(String.valueOf(tid), vocab, name);
        terms.put(t.tid(), t);
        return t;
    }

    Term termOrNew(String vocab, String name) {
        Term t = term(vocab, name);
        return t != null ? t : addTerm(vocab, name, nextTid++);
    }

    // ---- files
    FileRec addFile(String uri, String filename, String mime, byte[] data, String uid) {
        String base = uri, ext = "";
        int dot = uri.lastIndexOf('.');
        if (dot > uri.lastIndexOf('/')) {
            base = uri.substring(0, dot);
            ext = uri.substring(dot);
        }
        for (int n = 0; byUri(uri) != null; n++) uri = base + "_" + n + ext;
        FileRec f = new FileRec();
        f.fid = String.valueOf(nextFid++);
        f.uri = uri;
        f.filename = filename;
        f.mime = mime == null || mime.isEmpty() ? "application/octet-stream" : mime;
        f.data = data;
        f.uid = uid;
        files.put(f.fid, f);
        return f;
    }

    FileRec byUri(String uri) {
        for (FileRec f : files.values()) if (f.uri.equals(uri)) return f;
        return null;
    }

    static Map<String, Object> fileItem(FileRec f) {
        return obj("fid", f.fid, "uri", f.uri, "filename", f.filename, "filemime", f.mime, "filesize", String.valueOf(f.data.length),
                "timestamp", String.valueOf(f.time), "display", "1");
    }

    /** "public://a/b.mp3" as the app turns it into a path (sysconfig public:// and private:// keys). */
    String webPath(String uri) {
        if (uri.startsWith("public://")) return config.get("public://") + uri.substring(9);
        if (uri.startsWith("private://")) return config.get("private://") + uri.substring(10);
        return uri;
    }

    // ---- nodes
    Map<String, Object> newNode(String type, String title, String uid) {
        Map<String, Object> n = new LinkedHashMap<>();
        int nid = nextNid++;
        n.put("nid", String.valueOf(nid));
        n.put("type", type);
        n.put("title", title);
        n.put("uid", uid);
        n.put("status", "0");
        n.put("language", "und");
        // Drupal stamps a new node with the request time; here each node is back-dated 1000
        // seconds and offset by its nid, so within one run a higher nid always has a later created
        // time, e.g. nid 3 made at time t gets t-997.
        n.put("created", String.valueOf(now() - 1000 + nid));
        n.put("changed", n.get("created"));
        for (String f : FIELDS.getOrDefault(type, "").split(" ")) if (!f.isEmpty()) n.put(f, new ArrayList<>());
        n.put("field_content_rid", val(hex(8)));
        // These underscore keys hold the stub's own moderation state inside the node map; Drupal
        // nodes carry no such keys.
        n.put("_state", "draft");
        n.put("_reviewed", "0");
        n.put("_message", "");
        nodes.put(nid, n);
        return n;
    }

    Map<String, Object> node(String nid) {
        try {
            return nodes.get(Integer.parseInt(nid.trim()));
        } catch (NumberFormatException e) {
            return null;
        }
    }

    static void publish(Map<String, Object> n) {
        n.put("status", "1");
        n.put("_state", "published");
        n.put("_reviewed", "1");
    }

    static String rid(Map<String, Object> n) {
        return first(n, "field_content_rid", "value");
    }

    /** First item's key of a stored field {"und":[{...}]}, or "". */
    static String first(Map<String, Object> n, String field, String key) {
        List<Map<String, Object>> l = items(n, field);
        return l.isEmpty() || l.get(0).get(key) == null ? "" : l.get(0).get(key).toString();
    }

    @SuppressWarnings("unchecked")
    static List<Map<String, Object>> items(Map<String, Object> n, String field) {
        Object f = n.get(field);
        if (f instanceof Map && ((Map<String, Object>) f).get("und") instanceof List) return (List<Map<String, Object>>) ((Map<String, Object>) f).get("und");
        return new ArrayList<>();
    }

    /** Puts field/value pairs on a node. */
    static Map<String, Object> set(Map<String, Object> n, Object... kv) {
        for (int k = 0; k + 1 < kv.length; k += 2) n.put((String) kv[k], kv[k + 1]);
        return n;
    }

    static Map<String, Object> und(Object... items) {
        return obj("und", arr(items));
    }

    static Map<String, Object> text(String v) {
        return obj("value", v, "format", "plain_text", "safe_value", v);
    }

    Map<String, Object> termsField(String... tids) {
        List<Object> l = new ArrayList<>();
        for (String t : tids) l.add(obj("tid", t, "name", terms.get(t).name));
        return obj("und", l);
    }

    Product addProduct(String sku, String type, String title, int amount, boolean members, int days) {
        Product p = new Product();
        p.pid = String.valueOf(nextPid++);
        p.prid = hex(6);
        p.sku = sku;
        p.type = type;
        p.title = title;
        p.amount = amount;
        p.members = members;
        p.days = days;
        products.put(p.pid, p);
        return p;
    }

    String configString() {
        StringBuilder b = new StringBuilder();
        for (Map.Entry<String, String> e : config.entrySet()) {
            if (b.length() > 0) b.append('&');
            b.append(e.getKey()).append('=').append(e.getValue());
        }
        return b.toString();
    }

    // ---- seed
    /** About 2 s of silent MPEG-1 Layer III frames (128 kbit/s, 44.1 kHz). */
    static byte[] silentMp3() {
        byte[] d = new byte[77 * 417];
        for (int f = 0; f < 77; f++) {
            d[f * 417] = (byte) 0xFF;
            d[f * 417 + 1] = (byte) 0xFB;
            d[f * 417 + 2] = (byte) 0x90;
            d[f * 417 + 3] = (byte) 0x64;
        }
        return d;
    }

    /** A guide-audio file with no clips: 256-byte head (version 1, count 0, item 0) and the 40-byte format area. */
    static byte[] emptyGda() {
        byte[] d = new byte[296];
        System.arraycopy("GDA".getBytes(StandardCharsets.US_ASCII), 0, d, 0, 3);
        d[11] = 1;
        return d;
    }

    /** A sentence-break file for a 2 s story: 512-byte head, then one recommended point and one point in all at 1 s
     *  (records of four little-endian ints: order, time ms, pause ms, last flag). */
    static byte[] onePointPau() {
        ByteBuffer b = ByteBuffer.allocate(544).order(ByteOrder.LITTLE_ENDIAN);
        b.putInt(20, 1).putInt(24, 1);
        for (int at = 512; at < 544; at += 16) b.putInt(at, 1).putInt(at + 4, 1000).putInt(at + 8, 300).putInt(at + 12, 1);
        return b.array();
    }

    /** A text guide as the app's GDEFileCreate writes it: head (count = cues, item 6), format area, an index per cue, then per cue
     *  the six lengths and order, time, language "ch", text length, text and an empty clip; end mark 5527. */
    static byte[] textGde(String... cues) {
        byte[][] texts = new byte[cues.length][];
        int size = 256 + 46 + 4;
        for (int i = 0; i < cues.length; i++) size += 42 + (texts[i] = cues[i].getBytes(StandardCharsets.UTF_8)).length;
        ByteBuffer b = ByteBuffer.allocate(size).put("zzcf1229".getBytes(StandardCharsets.US_ASCII));
        b.putInt(0).putInt(0).putInt(0).putInt(cues.length).putInt(6).position(256 + 40);
        b.put(new byte[]{0x69, 0x69, 0x69, 0x69, 0x71, 0x70});
        for (byte[] t : texts) b.putInt(38 + t.length);
        for (int i = 0; i < cues.length; i++) b.putInt(4).putInt(4).putInt(2).putInt(4).putInt(texts[i].length).putInt(0)
                .putInt(i).putInt(i * 3000).put("ch".getBytes(StandardCharsets.US_ASCII)).putInt(cues[i].length()).put(texts[i]);
        return b.putInt(5527).array();
    }

    Map<String, Object> seedStory(String title, String intro, User owner, String file, String[] types, String[] tags) {
        String name = file.substring(file.lastIndexOf('/') + 1), pic = name.replace(".mp3", ".png");
        Map<String, Object> n = set(newNode("story", title, owner.uid), "field_storyintro", und(text(intro)), "body", und(text(intro)),
                "field_storytime", und(text("0.03")), "field_storytype", termsField(types), "field_storytag", termsField(tags),
                "field_storyauthor", und(text(owner.name)), "field_storyrecord", und(fileItem(addFile(file, name, "audio/mpeg", silentMp3(), owner.uid))),
                "field_storypicture", und(fileItem(addFile("public://pictures/" + pic, pic, "image/png", PNG, owner.uid))));
        n.put("field_storyid", und(text("S" + n.get("nid"))));
        if (!file.startsWith("private://")) publish(n);
        return n;
    }

    void seed() {
        User manager = addUser("manager", "123456", "manager@story.example", "manager");
        User test = addUser("test", "123456", "test@story.example", "authenticated user");
        User vip = addUser("vip", "123456", "vip@story.example", "vip");
        vip.vipUntil = now() + 365L * 86400;
        test.mobile = "13800000000";
        test.sex = "f";
        test.birth = "2014-05-01 00:00:00";
        test.school = "2020";
        test.balance = 1000;
        test.gift = 200;
        vip.balance = 5000;
        award(test, 200, "注册奖励", "新用户注册赠送积分");
        award(vip, 500, "注册奖励", "新用户注册赠送积分");

        String[] types = {"男孩", "女孩", "0-3岁", "3-6岁", "6-9岁", "9-12岁", "12岁以上", "童话", "寓言", "科普", "成语故事"};
        for (int i = 0; i < types.length; i++) addTerm("storytype", types[i], i + 1);
        String[] tags = {"勇敢", "勇气", "仇恨", "友谊", "诚实", "分享", "百科"};
        for (int i = 0; i < tags.length; i++) addTerm("storytag", tags[i], 21 + i);
        String[] services = {"创作故事录音", "创作文本故事", "配音", "绘本", "儿歌", "英语"}; // the first two have buttons on the profile screen
        for (int i = 0; i < services.length; i++) addTerm("services", services[i], 41 + i);

        Map<String, Object> rabbit = seedStory("小兔子乖乖", "小兔子不给大灰狼开门的故事。", manager, "public://story/rabbit.mp3",
                new String[]{"2", "4", "8"}, new String[]{"21", "25"});
        seedStory("三只小猪", "三只小猪盖房子，最后用砖头房子赶走了大灰狼。", manager, "public://story/pigs.mp3",
                new String[]{"1", "4", "9"}, new String[]{"22", "24"});
        seedStory("狼来了", "放羊娃说谎的故事，告诉孩子要诚实。", manager, "public://story/wolf.mp3",
                new String[]{"1", "5", "9"}, new String[]{"25"});
        Map<String, Object> seabed = seedStory("海底两万里", "跟随鹦鹉螺号潜入海底。", manager, "private://purchased/seabed.mp3",
                new String[]{"6", "10"}, new String[]{"21", "27"});
        Map<String, Object> prince = seedStory("小王子", "来自B612星球的小王子。", manager, "private://purchased/prince.mp3",
                new String[]{"5", "8"}, new String[]{"24"});
        Product p1 = addProduct("story-seabed", "story", "海底两万里", 300, false, 0);
        Product p2 = addProduct("story-prince", "story", "小王子", 500, true, 0);
        for (Object[] pn : new Object[][]{{p1, seabed}, {p2, prince}}) {
            Product p = (Product) pn[0];
            @SuppressWarnings("unchecked") Map<String, Object> n = (Map<String, Object>) pn[1];
            p.storyNid = (String) n.get("nid");
            p.fid = first(n, "field_storyrecord", "fid");
            n.put("field_storyproduct", und(obj("product_id", p.pid)));
            publish(n);
        }
        addProduct("vip-month", "vip", "月度会员", 1500, false, 30);
        addProduct("vip-year", "vip", "年度会员", 12800, false, 365);
        addProduct("refill-10", "refill", "充值10元", 1000, false, 0);
        addProduct("refill-50", "refill", "充值50元", 5000, false, 0);

        Map<String, Object> guide = set(newNode("story", "小兔子乖乖·导读", manager.uid), "field_storyintro", und(text("边听边讲：小兔子乖乖的导读。")),
                "field_storytime", und(text("0.03")), "field_storytype", termsField("2", "4"), "field_storytag", termsField("21"),
                "field_sourcestory_r", und(obj("target_id", rabbit.get("nid"))), "field_sourcestory_rid", und(text(rid(rabbit))),
                "field_storyrecord", und(fileItem(addFile("public://story/rabbit_guide.gda", "rabbit_guide.gda", "application/octet-stream", emptyGda(), manager.uid))),
                "field_storypicture", rabbit.get("field_storypicture"));
        guide.put("field_storydatafile", guide.get("field_storyrecord"));
        publish(guide);
        Map<String, Object> welcome = seedStory("欢迎来到故事世界", "第一次使用时播放的引导故事。", manager, "public://story/welcome.mp3",
                new String[]{"3", "4"}, new String[]{"26"});
        publish(set(newNode("storytext", "龟兔赛跑", manager.uid), "body", und(text("兔子和乌龟赛跑。兔子半路睡着了。乌龟一步一步爬到了终点。")),
                "field_storytext_intro", und(text("坚持就是胜利。")), "field_storytext_type", termsField("4", "9"), "field_storytext_tag", termsField("22"),
                "field_storytext_author", und(text("伊索")), "field_storytext_picture", und(fileItem(addFile("public://pictures/race.png", "race.png", "image/png", PNG, manager.uid)))));
        publish(set(newNode("storyguide", "三只小猪·文字导读", manager.uid), "field_storyguide_intro", und(text("给三只小猪配上的文字导读。")),
                "field_storyguide_source_r", und(obj("target_id", "2")), "field_storyguide_source_rid", und(text(rid(node("2")))),
                "field_storyguide_file", und(fileItem(addFile("public://guide/pigs.gde", "pigs.gde", "application/octet-stream", textGde("猪老大用稻草盖了房子。", "猪小弟用砖头盖了房子。"), manager.uid))),
                "field_storytext_type", termsField("4"), "field_storytext_tag", termsField("22")));
        publish(set(newNode("stories", "睡前故事集", manager.uid), "body", und(text("三个适合睡前听的小故事。")),
                "field_stories", und(obj("target_id", "1"), obj("target_id", "2"), obj("target_id", "3")), "field_storytype", termsField("4"),
                "field_storytag", termsField("24"), "field_storiespic", und(fileItem(addFile("public://pictures/bedtime.png", "bedtime.png", "image/png", PNG, manager.uid)))));
        publish(set(newNode("match", "春季讲故事比赛", manager.uid), "body", und(text("上传一个你讲的故事即可参赛。")),
                "field_storiesintro", und(text("面向3-9岁的小朋友。")), "field_host", und(text("故事世界")), "field_match_code", und(text("SPRING")),
                "field_storytype", termsField("4", "5"), "field_storytag", termsField("21"),
                "field_storiespic", und(fileItem(addFile("public://pictures/spring.png", "spring.png", "image/png", PNG, manager.uid)))));
        publish(set(newNode("sprofile", "故事大王", vip.uid), "body", und(text("喜欢给孩子讲故事。")), "field_sp_motto", und(text("每天一个故事")),
                "field_sp_user", und(obj("target_id", vip.uid)), "field_sp_service", termsField("41", "42")));
        set(newNode("storysentence", "小兔子乖乖·分句", test.uid), "field_storysentence_source_r", und(obj("target_id", rabbit.get("nid"))),
                "field_storysentence_source_rid", und(text(rid(rabbit))), "_state", "needs_review", "field_storysentence_file",
                und(fileItem(addFile("public://story/rabbit.pau", "rabbit.pau", "application/octet-stream", onePointPau(), test.uid))));

        tasks.add(new String[]{"1", "每日听故事", "每天听一个故事", "1"});
        tasks.add(new String[]{"2", "每周讲故事", "每周给宝宝讲一个故事", "2"});
        tasks.add(new String[]{"3", "每月读一本书", "每月和宝宝读完一本书", "3"});
        addFile("public://task/task.png", "task.png", "image/png", PNG, manager.uid);
        addFile("public://appicon.png", "appicon.png", "image/png", PNG, manager.uid);
        rabbit.put("field_storysentencefile", und(fileItem(addFile("public://story/rabbit_sentence.pau", "rabbit_sentence.pau",
                "application/octet-stream", onePointPau(), manager.uid))));

        config.put("AndroidMinVer", "1");
        config.put("AndroidCurrentVer", "1");
        config.put("vip-role", "vip");
        config.put("TaskListen", "3");
        config.put("MaxPicture", "2");
        config.put("MaxFile", "20");
        config.put("NoEmail", "@no.server.example");
        config.put("QQG", "123456789");
        config.put("m-role", "manager");
        config.put("StoriesMax", "10");
        config.put("GuideNid", (String) welcome.get("nid"));
        config.put("GuideRid", rid(welcome));
        config.put("public://", "sites/default/files/");
        config.put("private://", "system/files/");
    }
}
