// Stand-in server (not part of the app): nodes in the Drupal shape (create, read, update, moderation, file attach), file storage and download, votes, comments and match entries.
package stubserver;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import static stubserver.Json.arr;
import static stubserver.Json.obj;

final class Nodes {
    static final Set<String> PUBLIC_TYPES = Set.of("story", "storytext", "storyguide", "storysentence", "stories", "match", "sprofile");
    private static final Set<String> FILE_FIELDS = Set.of("field_storyrecord", "field_storypicture", "field_storydatafile", "field_storysentencefile",
            "field_storytext_picture", "field_sp_photo", "field_storiespic", "field_fd_picture", "field_storysentence_file", "field_storyguide_file",
            "field_complaint_file", "field_file");
    private static final Pattern REF = Pattern.compile("(\\d+)\\)?\\s*$");
    private final Store st;

    Nodes(Store st) {
        this.st = st;
    }

    static String s(Object o) {
        return o == null ? "" : o.toString();
    }

    static String base(Req r) {
        // When the request carries no base, this stub builds every absolute URI from a fixed
        // loopback address. Drupal instead takes absolute URLs from the site's base URL, which it
        // derives from the incoming request when none is configured.
        return r.base != null ? r.base : "http://127.0.0.1/";
    }

    /** ss/node_data[/nid[/rid]] and ss/node[/nid[/rid]], plus ss/node/{nid}/attach_file. */
    Res node(Req r) {
        String nid = r.seg(2);
        if (nid.isEmpty()) return r.method.equals("POST") ? create(r) : Res.error(405, "Method not allowed");
        Map<String, Object> n = st.node(nid);
        if (n == null) return Res.error(404, "Node " + nid + " not found");
        if (r.seg(3).equals("attach_file")) return attach(r, n);
        if (r.method.equals("GET") || r.method.equals("HEAD")) {
            return canRead(n, r.seg(3), r.user) ? Res.json(out(n)) : Res.error(403, "Access denied for user " + (r.user == null ? "anonymous" : r.user.name));
        }
        if (!canWrite(n, r.user)) return Res.error(403, "Access denied");
        update(n, r.params, r.user);
        return Res.json(reply(r, n));
    }

    private Res create(Req r) {
        if (r.user == null) return Res.error(403, "Access denied for user anonymous");
        String type = r.p("type");
        if (type.isEmpty()) return Res.error(406, "Node type is required");
        Map<String, Object> n = st.newNode(type, r.p("title"), r.user.uid);
        if (type.equals("story")) n.put("field_storyauthor", Store.und(Store.text(r.user.name)));
        update(n, r.params, r.user);
        if (type.equals("userreferral") && "RSHAR".equals(Store.first(n, "field_referral_type", "value")) && referrals(r.user) == 1) {
            for (Store.User ref : st.users.values()) if (ref != r.user && ref.rid.equals(n.get("title"))) st.award(ref, 50, "推荐奖励", "推荐了 " + r.user.name);
        }
        return Res.json(reply(r, n));
    }

    /** How many referral codes (RSHAR) the user has entered; only the first one rewards its owner. */
    private int referrals(Store.User u) {
        int c = 0;
        for (Map<String, Object> n : st.nodes.values()) {
            if ("userreferral".equals(n.get("type")) && u.uid.equals(n.get("uid")) && "RSHAR".equals(Store.first(n, "field_referral_type", "value"))) c++;
        }
        return c;
    }

    /**
     * nid, uri and field_content_rid. The rid is a plain string, except where the app reads it as {und:[{value}]}:
     * storyguide nodes (PublishStoryGuideForGDE) and guide recordings sent without field_storytime (StoryFollowRecordActivity).
     */
    private Map<String, Object> reply(Req r, Map<String, Object> n) {
        String type = s(n.get("type"));
        boolean asObject = type.equals("storyguide")
                || type.equals("story") && r.params.containsKey("field_sourcestory_r") && !r.params.containsKey("field_storytime");
        Map<String, Object> m = obj("nid", n.get("nid"), "uri", base(r) + "ss/node/" + n.get("nid"), "type", type,
                "field_content_rid", asObject ? n.get("field_content_rid") : Store.rid(n));
        if (type.equals("sprofile")) m.put("nodes", arr(obj("node", obj("nid", n.get("nid"), "field_content_rid", Store.rid(n))))); // StoryHomeActivity
        return m;
    }

    /** The node as the app reads it (server-only keys, starting with "_", left out). */
    static Map<String, Object> out(Map<String, Object> n) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (Map.Entry<String, Object> e : n.entrySet()) if (!e.getKey().startsWith("_")) m.put(e.getKey(), e.getValue());
        return m;
    }

    boolean canRead(Map<String, Object> n, String rid, Store.User u) {
        if (u != null && (u.uid.equals(n.get("uid")) || st.isManager(u))) return true;
        if (!rid.isEmpty() && rid.equals(Store.rid(n))) return true;
        return "1".equals(n.get("status")) && PUBLIC_TYPES.contains(s(n.get("type")));
    }

    boolean canWrite(Map<String, Object> n, Store.User u) {
        return u != null && (u.uid.equals(n.get("uid")) || st.isManager(u));
    }

    void update(Map<String, Object> n, Map<String, Object> params, Store.User u) {
        boolean manager = st.isManager(u);
        for (Map.Entry<String, Object> e : params.entrySet()) {
            String k = e.getKey();
            Object v = e.getValue();
            switch (k) {
                case "nid": case "uid": case "type": case "created": case "changed": case "field_content_rid": case "language": case "vid": case "node":
                    break;
                case "title":
                    n.put("title", s(v));
                    break;
                case "status":
                    moderate(n, "0".equals(s(v)) ? "draft" : "published", "", manager);
                    break;
                case "workbench_moderation_state_new":
                    moderate(n, s(v), s(params.get("log")), manager);
                    break;
                default:
                    if (k.startsWith("field_") || k.equals("body")) n.put(k, field(k, v));
                    else if (!k.startsWith("_") && !(v instanceof Map) && !(v instanceof List)) n.put(k, s(v));
            }
        }
        if ("sprofile".equals(n.get("type")) && !manager) moderate(n, "needs_review", "", false);
        n.put("changed", String.valueOf(Store.now()));
    }

    /** Workbench moderation: anyone may send to review or take down; publishing and rejecting (draft with a message) need the manager. */
    void moderate(Map<String, Object> n, String state, String message, boolean manager) {
        if (n == null) return;
        if (state.equals("needs_review")) {
            n.put("_state", "needs_review");
            n.put("_reviewed", "0");
        } else if (state.equals("published") && manager) {
            Store.publish(n);
            n.put("_message", message);
        } else if (state.equals("draft")) {
            n.put("status", "0");
            n.put("_state", "draft");
            if (manager) {
                n.put("_reviewed", "1");
                n.put("_message", message);
            }
        }
    }

    // ---- fields: form keys (field_x[und][0][value], field_x[und][3]=3, field_x[und]=a,b, "name(nid)") into {"und":[items]} or []
    Object field(String f, Object v) {
        List<Object> out = new ArrayList<>();
        for (Object raw : rawItems(f, v)) {
            Map<String, Object> it = item(f, raw);
            if (it != null) out.add(it);
        }
        return out.isEmpty() ? new ArrayList<>() : obj("und", out);
    }

    @SuppressWarnings("unchecked")
    static List<Object> rawItems(String f, Object v) {
        Object u = v instanceof Map && ((Map<?, ?>) v).containsKey("und") ? ((Map<?, ?>) v).get("und") : v;
        List<Object> l = new ArrayList<>();
        if (u instanceof List) {
            l.addAll((List<Object>) u);
        } else if (u instanceof Map) {
            Map<String, Object> m = (Map<String, Object>) u;
            boolean nested = false, numeric = !m.isEmpty();
            for (Map.Entry<String, Object> e : m.entrySet()) {
                nested |= e.getValue() instanceof Map;
                numeric &= e.getKey().matches("\\d{1,18}");
            }
            if (nested || numeric) {
                List<String> keys = new ArrayList<>(m.keySet());
                if (numeric) keys.sort(Comparator.comparingLong(Long::parseLong));
                for (String k : keys) l.add(m.get(k));
            } else {
                l.add(m);
            }
        } else if (u != null && !u.toString().isEmpty()) {
            if (vocab(f) != null && u.toString().contains(",")) {
                for (String part : u.toString().split(",")) if (!part.trim().isEmpty()) l.add(part.trim());
            } else {
                l.add(u.toString());
            }
        }
        return l;
    }

    @SuppressWarnings("unchecked")
    private Map<String, Object> item(String f, Object raw) {
        Map<String, Object> it = new LinkedHashMap<>();
        if (raw instanceof Map) {
            it.putAll((Map<String, Object>) raw);
        } else {
            String sv = s(raw);
            String key = vocab(f) != null ? (sv.matches("\\d+") ? "tid" : "name") : isRef(f) ? "target_id"
                    : f.equals("field_storyproduct") ? "product_id" : isFile(f) ? "fid" : "value";
            it.put(key, sv);
        }
        if (it.get("value") instanceof Map) {
            Map<String, Object> vm = (Map<String, Object>) it.get("value");
            it.put("value", s(vm.containsKey("date") ? vm.get("date") : vm.isEmpty() ? "" : vm.values().iterator().next()));
        }
        String vocab = vocab(f);
        if (vocab != null) {
            Store.Term t = st.terms.get(s(it.get("tid")));
            if (t == null) {
                String name = s(it.get("name")).isEmpty() ? s(it.get("value")) : s(it.get("name"));
                if (name.isEmpty() || name.equals("-1") || name.equals("-100")) return null;
                t = vocab.equals("storytag") ? st.termOrNew(vocab, name) : st.term(vocab, name);
                if (t == null) return null;
            }
            return obj("tid", t.tid(), "name", t.name());
        }
        if (isRef(f)) {
            Matcher m = REF.matcher(s(it.get("target_id")));
            return m.find() ? obj("target_id", m.group(1)) : null;
        }
        if (f.equals("field_storyproduct")) {
            String id = s(it.get("product_id"));
            Store.Product p = st.products.get(id);
            for (Store.Product q : st.products.values()) if (p == null && q.sku.equals(id)) p = q;
            return p == null ? null : obj("product_id", p.pid);
        }
        if (isFile(f) || it.containsKey("fid")) {
            Store.FileRec fr = st.files.get(s(it.get("fid")));
            return fr == null ? null : Store.fileItem(fr);
        }
        if (it.containsKey("value")) {
            String sv = s(it.get("value"));
            if (sv.isEmpty()) return null;
            it.put("value", sv);
            it.put("safe_value", sv);
        }
        return it;
    }

    static String vocab(String f) {
        switch (f) {
            case "field_storytype": case "field_user_storytype": case "field_storytext_type": return "storytype";
            case "field_storytag": case "field_user_storytag": case "field_storytext_tag": case "field_keywords": return "storytag";
            case "field_sp_service": return "services";
            default: return null;
        }
    }

    static boolean isRef(String f) {
        return f.endsWith("_r") || f.equals("field_stories") || f.equals("field_nid_tagged") || f.equals("field_complaint_entity_id")
                || f.equals("field_sp_user") || f.equals("field_complaint_uid");
    }

    static boolean isFile(String f) {
        return FILE_FIELDS.contains(f) || f.startsWith("field_backup");
    }

    // ---- files
    /** Multipart file + field_name (+ attach); field_backup* files are private, the rest public. Answers [{fid, uri}]. */
    private Res attach(Req r, Map<String, Object> n) {
        if (!r.method.equals("POST")) return Res.error(405, "Method not allowed");
        if (!canWrite(n, r.user)) return Res.error(403, "Access denied");
        if (r.uploads.isEmpty()) return Res.error(406, "No file was uploaded");
        Req.Upload up = r.uploads.values().iterator().next();
        String field = r.p("field_name");
        if (!field.startsWith("field_")) field = defaultField(n, up.filename);
        boolean priv = field.startsWith("field_backup");
        String dir = priv ? "backup/" : field.matches(".*(picture|photo|pic)$") ? "pictures/" : "story/";
        Store.FileRec f = st.addFile((priv ? "private://" : "public://") + dir + safeName(up.filename), up.filename, up.type, up.data, r.user.uid);
        n.put(field, Store.und(Store.fileItem(f)));
        n.put("changed", String.valueOf(Store.now()));
        return Res.json(arr(obj("fid", f.fid, "uri", base(r) + "ss/file/" + f.fid)));
    }

    private static String defaultField(Map<String, Object> n, String name) {
        String type = s(n.get("type")), lower = name.toLowerCase();
        if (type.equals("complaint")) return "field_complaint_file";
        if (type.equals("feedback")) return "field_fd_picture";
        if (lower.endsWith(".pau")) return "field_storysentence_file";
        if (lower.endsWith(".gde")) return "field_storyguide_file";
        if (lower.endsWith(".gda")) return "field_storyrecord";
        return "field_file";
    }

    /** ASCII file name keeping the extension ("我的录音.mp4" becomes "file_<hex>.mp4"). */
    static String safeName(String name) {
        String n = name == null ? "" : name;
        int dot = n.lastIndexOf('.');
        String stem = (dot > 0 ? n.substring(0, dot) : n).replaceAll("[^A-Za-z0-9_-]", "_");
        String ext = dot > 0 ? n.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
        return (stem.matches(".*[A-Za-z0-9].*") ? stem : "file_" + Store.hex(6)) + ext;
    }

    /** "file" (t1): {file (base64), filename, filepath, filemime} gives {fid, uri}. */
    Res fileUpload(Req r) {
        if (r.user == null) return Res.error(403, "Access denied for user anonymous");
        byte[] data;
        try {
            data = java.util.Base64.getMimeDecoder().decode(r.p("file"));
        } catch (IllegalArgumentException e) {
            return Res.error(406, "file is not base64");
        }
        String path = r.p("filepath");
        String name = r.p("filename").isEmpty() ? "file" : r.p("filename");
        if (!path.startsWith("public://") && !path.startsWith("private://")) path = "public://" + safeName(name);
        int cut = path.indexOf("://") + 3;
        Store.FileRec f = st.addFile(path.substring(0, cut) + path.substring(cut).replaceAll("[^A-Za-z0-9._/-]", "_"), name, r.p("filemime"), data, r.user.uid);
        return Res.json(obj("fid", f.fid, "uri", base(r) + "ss/file/" + f.fid));
    }

    Res fileInfo(Req r) {
        Store.FileRec f = st.files.get(r.seg(2));
        if (f == null) return Res.error(404, "File not found");
        if (f.uri.startsWith("private://") && !mayDownload(f, r.user)) return Res.error(403, "Access denied");
        Map<String, Object> m = Store.fileItem(f);
        m.put("url", base(r) + st.webPath(f.uri));
        return Res.json(m);
    }

    /** sites/default/files/… (public) and system/files/… (private: owner, manager, or a buyer of the product the file belongs to). */
    Res serve(Req r, boolean priv, int from) {
        String path = String.join("/", r.seg.subList(Math.min(from, r.seg.size()), r.seg.size()));
        Store.FileRec f = st.byUri((priv ? "private://" : "public://") + path);
        if (f == null) return Res.error(404, "Not found");
        if (priv && !mayDownload(f, r.user)) return Res.error(403, "Access denied");
        return Res.file(f, r.header("Range").isEmpty() ? null : r.header("Range"));
    }

    boolean mayDownload(Store.FileRec f, Store.User u) {
        if (u == null) return false;
        if (u.uid.equals(f.uid) || st.isManager(u)) return true;
        for (Store.Product p : st.products.values()) {
            if (p.fid.equals(f.fid) && (st.owned.contains(u.uid + ":" + p.pid) || p.members && st.isVip(u))) return true;
        }
        return false;
    }

    // ---- comments, votes, matches
    Res social(Req r) {
        Store.User u = r.user;
        if (u == null) return Res.error(403, "Access denied for user anonymous");
        switch (r.seg(1)) {
            case "comment": {
                Map<String, Object> n = st.node(r.p("nid"));
                if (n == null || !canRead(n, "", u)) return Res.error(404, "Node " + r.p("nid") + " not found");
                String cid = String.valueOf(st.nextCid++);
                st.comments.add(obj("cid", cid, "nid", r.p("nid"), "uid", u.uid, "subject", r.p("subject"),
                        "comment_body", field("comment_body", r.params.get("comment_body")), "created", String.valueOf(Store.now())));
                return Res.json(obj("cid", cid, "uri", base(r) + "ss/comment/" + cid));
            }
            case "votingapi":
                return votes(r, u, r.seg(2).equals("set_votes"));
            case "join_match": {
                Map<String, Object> m = st.node(r.p("mid")), story = st.node(r.p("nid"));
                if (m == null || !"match".equals(m.get("type"))) return Res.error(404, "Match " + r.p("mid") + " not found");
                if (story == null || !canWrite(story, u)) return Res.error(406, "只能用自己的作品参赛");
                String key = m.get("nid") + ":" + u.uid;
                if (st.joins.containsKey(key)) return Res.json(obj("code", "10001", "msg", "已经参加了该比赛"));
                st.joins.put(key, s(story.get("nid")));
                return Res.json(obj("code", "10000", "msg", "加入成功"));
            }
            case "quit_match":
                return Res.json(st.joins.remove(r.p("mid") + ":" + u.uid) != null ? obj("code", "10000", "msg", "已退出比赛")
                        : obj("code", "10002", "msg", "没有参加该比赛"));
            default:
                return Res.error(404, "Not found");
        }
    }

    /** votes[i][entity_type|entity_id|value|tag|value_type]. "vote" is one per user and node; a user vote "tasklisten" awards points once a day. */
    @SuppressWarnings("unchecked")
    private Res votes(Req r, Store.User u, boolean set) {
        List<Object> results = new ArrayList<>();
        for (Object o : rawItems("votes", r.params.get("votes"))) {
            if (!(o instanceof Map)) continue;
            Map<String, Object> v = (Map<String, Object>) o;
            String type = s(v.get("entity_type")).isEmpty() ? "node" : s(v.get("entity_type"));
            String id = s(v.get("entity_id")), tag = s(v.get("tag")).isEmpty() ? "vote" : s(v.get("tag"));
            if (set) {
                if (type.equals("user")) {
                    if (!tag.equals("tasklisten") || !id.equals(u.uid)) return Res.error(403, "Access denied");
                    if (count(type, id, tag, Store.now() - Store.now() % 86400) == 0) {
                        st.award(u, 10, "听故事任务", "一天听满" + st.config.get("TaskListen") + "个故事");
                        st.votes.add(vote(u, type, id, tag, v));
                    }
                } else {
                    if (st.node(id) == null) return Res.error(404, "Node " + id + " not found");
                    if (tag.equals("vote")) remove(u, type, id, tag);
                    st.votes.add(vote(u, type, id, tag, v));
                }
            } else {
                remove(u, type, id, tag);
            }
            results.add(obj("entity_type", type, "entity_id", id, "tag", tag, "function", "count", "value", count(type, id, tag, 0)));
        }
        return Res.json(results);
    }

    private static Map<String, Object> vote(Store.User u, String type, String id, String tag, Map<String, Object> v) {
        return obj("uid", u.uid, "entity_type", type, "entity_id", id, "tag", tag,
                "value", s(v.get("value")).isEmpty() ? "1" : s(v.get("value")), "timestamp", Store.now());
    }

    private void remove(Store.User u, String type, String id, String tag) {
        for (Iterator<Map<String, Object>> it = st.votes.iterator(); it.hasNext(); ) {
            Map<String, Object> v = it.next();
            if (v.get("uid").equals(u.uid) && v.get("entity_type").equals(type) && v.get("entity_id").equals(id) && v.get("tag").equals(tag)) it.remove();
        }
    }

    int count(String type, String id, String tag, long since) {
        int c = 0;
        for (Map<String, Object> v : st.votes) {
            if (v.get("entity_type").equals(type) && v.get("entity_id").equals(id) && v.get("tag").equals(tag) && (Long) v.get("timestamp") >= since) c++;
        }
        return c;
    }
}
