// Stand-in server (not part of the app): a small in-memory replacement for the app's Drupal-Services-style backend, its web pages and the sign-in hosts.
package stubserver;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

import static stubserver.Json.obj;

public final class StubServer {
    private final Store st = new Store();
    private final Accounts accounts = new Accounts(st);
    private final Nodes nodes = new Nodes(st);
    private final Lists lists = new Lists(st, nodes);
    private final Pay pay = new Pay(st);
    private final Pages pages = new Pages(st, nodes, lists);
    private final List<Map<String, Object>> requests = new ArrayList<>();
    private HttpServer http;
    private ExecutorService pool;

    private StubServer() {
        st.seed();
    }

    /** Starts on 127.0.0.1; port 0 takes any free port. */
    public static StubServer start(int port) {
        StubServer s = new StubServer();
        try {
            s.http = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), port), 50);
        } catch (IOException e) {
            throw new IllegalStateException("stand-in server cannot listen on port " + port, e);
        }
        s.pool = Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stub-server");
            t.setDaemon(true);
            return t;
        });
        s.http.setExecutor(s.pool);
        s.http.createContext("/", s::handle);
        s.http.start();
        return s;
    }

    /** Base URL with a trailing slash, e.g. http://127.0.0.1:8080/ */
    public String url() {
        return "http://127.0.0.1:" + http.getAddress().getPort() + "/";
    }

    public void stop() {
        http.stop(0);
        pool.shutdownNow();
    }

    public static void main(String[] args) throws InterruptedException {
        StubServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080);
        System.out.println(s.url());
        Thread.currentThread().join();
    }

    // ---- for tests
    /** The stored nodes by nid (Drupal shape; keys starting with "_" are the server's moderation state). */
    public Map<Integer, Map<String, Object>> nodes() {
        synchronized (st) {
            return Collections.unmodifiableMap(new TreeMap<>(st.nodes));
        }
    }

    /** The requests so far (the last 1000): method, path, the parameters read from query and body, and a Range header if sent. */
    public List<Map<String, Object>> requests() {
        synchronized (st) {
            return new ArrayList<>(requests);
        }
    }

    /** The latest request whose path starts with the prefix, or null. */
    public Map<String, Object> lastRequest(String pathPrefix) {
        synchronized (st) {
            for (int i = requests.size() - 1; i >= 0; i--) {
                if (requests.get(i).get("path").toString().startsWith(pathPrefix)) return requests.get(i);
            }
            return null;
        }
    }

    /** The votes so far (uid, entity_type, entity_id, tag, value, timestamp). */
    public List<Map<String, Object>> votes() {
        synchronized (st) {
            return new ArrayList<>(st.votes);
        }
    }

    /** The comments so far (cid, nid, uid, subject, comment_body, created). */
    public List<Map<String, Object>> comments() {
        synchronized (st) {
            return new ArrayList<>(st.comments);
        }
    }

    /** A user by name as the server keeps it (uid, name, pass, mail, mobile, role, rid, openid, points, sessions, pushId), or null. */
    public Map<String, Object> user(String name) {
        synchronized (st) {
            Store.User u = st.userByName(name);
            if (u == null) return null;
            int open = 0;
            for (Store.Session s : st.sessions.values()) if (s.uid().equals(u.uid)) open++;
            return obj("uid", u.uid, "name", u.name, "pass", u.pass, "mail", u.mail, "mobile", u.mobile, "role", u.role, "rid", u.rid,
                    "openid", u.openid, "points", u.points, "sessions", open, "backup", u.backup, "pushId", u.pushId);
        }
    }

    /** Adds an ordinary account (as a registration would), for tests that change an account's data. */
    public void addUser(String name, String pass, String mail) {
        synchronized (st) {
            st.addUser(name, pass, mail, "authenticated user");
        }
    }

    /** The code the SMS service last texted to a phone and not yet used, or null. */
    public String smsCode(String phone) {
        synchronized (st) {
            return st.smsCodes.get(phone);
        }
    }

    /** The mails sent so far (to, subject, body). */
    public List<Map<String, Object>> mails() {
        synchronized (st) {
            return new ArrayList<>(st.mails);
        }
    }

    /** Sets a sysconfig value, e.g. setConfig("AndroidMinVer", "2"). */
    public void setConfig(String key, String value) {
        synchronized (st) {
            st.config.put(key, value);
        }
    }

    /** Marks an order (its id) or a product (its id, for every order of it) as paid. */
    public void markPaid(String orderOrProductId) {
        synchronized (st) {
            st.paid.add(orderOrProductId);
        }
    }

    /** A user's points and balance (cents), as if earned, spent or topped up elsewhere; the points ledger records the change. */
    public void setWallet(String name, int points, int balance) {
        synchronized (st) {
            Store.User u = st.userByName(name);
            st.award(u, points - u.points, "积分调整", "其他途径");
            u.balance = balance;
            u.gift = 0;
        }
    }

    /** Manager review outcome for a node: "published", "needs_review" or "draft" (with a message). */
    public void moderate(int nid, String state, String message) {
        synchronized (st) {
            nodes.moderate(st.nodes.get(nid), state, message, true);
        }
    }

    /** Bytes of a stored file by its uri (public://… or private://…), or null. */
    public byte[] file(String uri) {
        synchronized (st) {
            Store.FileRec f = st.byUri(uri);
            return f == null ? null : f.data;
        }
    }

    private volatile String heldPath;
    private volatile CountDownLatch heldGate;

    /** Serves only the first half of a file (its path as served, e.g. sites/default/files/story/a.mp3) until releaseFile(): a download caught mid-way. */
    public void holdFile(String path) {
        heldGate = new CountDownLatch(1);
        heldPath = path;
    }

    public void releaseFile() {
        heldPath = null;
        if (heldGate != null) heldGate.countDown();
    }

    /** Replaces the bytes of a stored file by its uri (a story's sound made for a test). */
    public void putFile(String uri, byte[] data) {
        synchronized (st) {
            st.byUri(uri).data = data;
        }
    }

    // ---- HTTP
    private void handle(HttpExchange ex) {
        Res res;
        String path = "";
        boolean head = "HEAD".equalsIgnoreCase(ex.getRequestMethod());
        try {
            Req r = new Req(ex);
            path = r.path;
            synchronized (st) {
                Map<String, Object> entry = new LinkedHashMap<>();
                entry.put("method", r.method);
                entry.put("path", r.path);
                entry.put("params", r.params);
                if (!r.header("Range").isEmpty()) entry.put("range", r.header("Range"));
                requests.add(entry);
                if (requests.size() > 1000) requests.remove(0);
                res = auth(r) ? route(r) : Res.error(403, "CSRF validation failed");
            }
        } catch (Throwable t) {
            res = Res.json(500, obj("error", String.valueOf(t)));
        }
        try {
            ex.getResponseHeaders().set("Content-Type", res.type);
            for (Map.Entry<String, String> h : res.headers.entrySet()) ex.getResponseHeaders().set(h.getKey(), h.getValue());
            if (head || res.code == 204) {
                ex.getResponseHeaders().set("Content-Length", String.valueOf(res.body.length));
                ex.sendResponseHeaders(res.code, -1);
            } else {
                ex.sendResponseHeaders(res.code, res.body.length == 0 ? -1 : res.body.length);
                try (OutputStream o = ex.getResponseBody()) {
                    CountDownLatch gate = path.equals(heldPath) && res.headers.containsKey("Accept-Ranges") ? heldGate : null;
                    int half = gate == null ? res.body.length : res.body.length / 2;
                    o.write(res.body, 0, half);
                    if (gate != null) {
                        o.flush();
                        gate.await(60, TimeUnit.SECONDS);
                    }
                    o.write(res.body, half, res.body.length - half);
                }
            }
        } catch (IOException | InterruptedException ignored) {
            // the client went away
        } finally {
            ex.close();
        }
    }

    /** Reads the session from "Cookie: <session_name>=<sessid>"; writes must also carry its X-CSRF-Token. */
    private boolean auth(Req r) {
        for (String c : r.header("Cookie").split(";")) {
            c = c.trim();
            if (!c.startsWith(st.sessionName + "=")) continue;
            Store.Session s = st.sessions.get(c.substring(st.sessionName.length() + 1));
            if (s == null) {
                r.staleSession = true;
                continue;
            }
            boolean write = !r.method.equals("GET") && !r.method.equals("HEAD");
            if (write && !s.token().equals(r.header("X-CSRF-Token"))) return r.path.startsWith("ss/user/login") || r.path.startsWith("ss/user/register");
            r.user = st.users.get(s.uid());
            r.session = s;
        }
        return true;
    }

    private Res route(Req r) {
        switch (r.seg(0)) {
            case "ss":
                return ss(r);
            case "mytest":
                return pay.handle(r, r.seg(1));
            case "file":
                return nodes.fileUpload(r);
            case "sites":
                return "files".equals(r.seg(2)) ? nodes.serve(r, false, 3) : pages.page(r);
            case "system":
                return "files".equals(r.seg(1)) ? nodes.serve(r, true, 2) : pages.page(r);
            case "sns":
            case "rest":
                return accounts.external(r);
            case "sms":
                return accounts.sms(r);
            case "sysconfig":
            case "storytype-list-json":
            case "storytag-list-json-access":
            case "storytag-list-json-check":
            case "services-list-json":
            case "checkspname":
            case "getprofile":
            case "getstories":
            case "getstorieslist":
            case "story-list-for-search-basic":
            case "story-list-for-search-advance":
            case "story-list-for-search-advance-tag":
            case "mstory-list":
                return lists.handle(r);
            case "gettaskinfo":
            case "userpoints_detail":
                return pay.handle(r, r.seg(0));
            default:
                return pages.page(r);
        }
    }

    private Res ss(Req r) {
        switch (r.seg(1)) {
            case "user":
            case "change_user_information":
            case "setUserDevice":
            case "umeng_setDeviceID":
                return accounts.handle(r);
            case "node_data":
            case "node":
                return nodes.node(r);
            case "file":
                return nodes.fileInfo(r);
            case "comment":
            case "votingapi":
            case "join_match":
            case "quit_match":
                return nodes.social(r);
            default:
                return pay.handle(r, r.seg(1));
        }
    }
}
