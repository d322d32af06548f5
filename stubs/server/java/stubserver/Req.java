// Stand-in server (not part of the app): one HTTP request, with query, JSON, form (PHP keys) and multipart bodies read into one nested map.
package stubserver;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

final class Req {
    static final class Upload {
        String name, filename, type;
        byte[] data;
    }

    final String method;
    final String path;
    final List<String> seg = new ArrayList<>();
    final Map<String, Object> params = new LinkedHashMap<>();
    final Map<String, Upload> uploads = new LinkedHashMap<>();
    final HttpExchange ex;
    final String base;
    String body = "";
    Store.User user;
    Store.Session session;
    boolean staleSession;

    Req(HttpExchange ex) throws IOException {
        this.ex = ex;
        method = ex.getRequestMethod().toUpperCase();
        String host = ex.getRequestHeaders().getFirst("Host");
        base = host == null ? null : "http://" + host + "/";
        for (String s : ex.getRequestURI().getRawPath().split("/")) {
            // URLDecoder form-decodes, so a "+" in a path segment becomes a space here, while a
            // web server leaves "+" in a URL path as it is.
            if (!s.isEmpty()) seg.add(dec(s));
        }
        path = String.join("/", seg);
        String q = ex.getRequestURI().getRawQuery();
        if (q != null) form(params, q);
        byte[] raw = readAll(ex.getRequestBody());
        String ct = header("Content-Type").toLowerCase();
        if (ct.startsWith("multipart/form-data")) {
            multipart(raw, ct);
        } else if (raw.length > 0) {
            body = new String(raw, StandardCharsets.UTF_8);
            String t = body.trim();
            Object o = null;
            // Text that starts with "{" is tried as JSON whatever the Content-Type says, whereas
            // Drupal Services picks its body parser from the Content-Type header.
            if (ct.contains("json") || t.startsWith("{")) {
                try {
                    o = Json.parse(t);
                } catch (IllegalArgumentException e) {
                    o = null;
                }
            }
            if (o != null) {
                if (o instanceof Map) {
                    for (Map.Entry<?, ?> e : ((Map<?, ?>) o).entrySet()) put(params, e.getKey().toString(), e.getValue());
                }
            } else {
                form(params, body);
            }
        }
    }

    String header(String name) {
        String v = ex.getRequestHeaders().getFirst(name);
        return v == null ? "" : v;
    }

    String seg(int i) {
        return i < seg.size() ? seg.get(i) : "";
    }

    /** A top-level parameter as text ("" when absent). */
    String p(String name) {
        Object v = params.get(name);
        if (v == null) return "";
        return v instanceof String ? (String) v : (v instanceof Map || v instanceof List) ? Json.write(v) : v.toString();
    }

    /** Follows nested keys, e.g. p("commerce_price", "und", "0", "amount"); list items are reached by index. */
    String p(String... path) {
        Object v = params;
        for (String k : path) {
            if (v instanceof Map) v = ((Map<?, ?>) v).get(k);
            else if (v instanceof List && k.matches("\\d+") && Integer.parseInt(k) < ((List<?>) v).size()) v = ((List<?>) v).get(Integer.parseInt(k));
            else return "";
        }
        return v == null || v instanceof Map || v instanceof List ? "" : v.toString();
    }

    /** Puts a value under a PHP-style key: "a[b][0]" becomes a -> b -> 0. "a[]" appends to a list. */
    @SuppressWarnings("unchecked")
    static void put(Map<String, Object> root, String key, Object value) {
        int b = key.indexOf('[');
        // Names stay as sent; PHP turns dots and spaces in the top-level part of a name into
        // underscores, so "a.b=1" gives a_b there and "a.b" here.
        if (b <= 0 || !key.endsWith("]")) {
            root.put(key, value);
            return;
        }
        List<String> keys = new ArrayList<>();
        keys.add(key.substring(0, b));
        for (String k : key.substring(b + 1, key.length() - 1).split("\\]\\[", -1)) keys.add(k);
        Map<String, Object> m = root;
        for (int i = 0; i < keys.size() - 1; i++) {
            String k = keys.get(i);
            Object next = m.get(k);
            if (!(next instanceof Map)) {
                next = new LinkedHashMap<String, Object>();
                m.put(k, next);
            }
            m = (Map<String, Object>) next;
        }
        String last = keys.get(keys.size() - 1);
        // An empty last key takes the map's size as its index, where PHP takes one more than the
        // largest integer key: for a[x]=1&a[]=2 this gives a -> {x, 1} here and a -> {x, 0} in
        // PHP.
        m.put(last.isEmpty() ? String.valueOf(m.size()) : last, value);
    }

    private static void form(Map<String, Object> into, String s) {
        for (String pair : s.split("&")) {
            if (pair.isEmpty()) continue;
            int e = pair.indexOf('=');
            String k = dec(e < 0 ? pair : pair.substring(0, e));
            String v = e < 0 ? "" : dec(pair.substring(e + 1));
            put(into, k, v);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (Exception e) {
            return s;
        }
    }

    private void multipart(byte[] raw, String ct) {
        if (!ct.contains("boundary=")) return;
        String bs = ex.getRequestHeaders().getFirst("Content-Type");
        bs = bs.substring(bs.toLowerCase().indexOf("boundary=") + 9).split(";")[0].trim();
        if (bs.startsWith("\"")) bs = bs.substring(1, bs.length() - 1);
        byte[] delim = ("--" + bs).getBytes(StandardCharsets.ISO_8859_1);
        int pos = indexOf(raw, delim, 0);
        while (pos >= 0) {
            int start = pos + delim.length;
            if (start + 1 < raw.length && raw[start] == '-' && raw[start + 1] == '-') break;
            start += 2; // CRLF after the delimiter
            int headEnd = indexOf(raw, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), start);
            int next = headEnd < 0 ? -1 : indexOf(raw, delim, headEnd + 4);
            if (headEnd < 0 || next < 0) break;
            String head = new String(raw, start, headEnd - start, StandardCharsets.UTF_8);
            int dataEnd = next - 2; // CRLF before the next delimiter
            byte[] data = java.util.Arrays.copyOfRange(raw, headEnd + 4, Math.max(headEnd + 4, dataEnd));
            String name = attr(head, "name"), filename = attr(head, "filename");
            if (filename != null) {
                Upload u = new Upload();
                u.name = name;
                u.filename = filename;
                u.data = data;
                u.type = "application/octet-stream";
                for (String line : head.split("\r\n")) {
                    if (line.toLowerCase().startsWith("content-type:")) u.type = line.substring(13).trim();
                }
                uploads.put(name == null ? "file" : name, u);
            } else if (name != null) {
                put(params, name, new String(data, StandardCharsets.UTF_8));
            }
            pos = next;
        }
    }

    private static String attr(String head, String name) {
        for (String part : head.split(";")) {
            String t = part.trim();
            int nl = t.indexOf("\r\n");
            if (nl >= 0) t = t.substring(0, nl);
            if (t.startsWith(name + "=")) {
                String v = t.substring(name.length() + 1);
                return v.startsWith("\"") && v.endsWith("\"") ? v.substring(1, v.length() - 1) : v;
            }
        }
        return null;
    }

    private static int indexOf(byte[] a, byte[] b, int from) {
        outer:
        for (int i = Math.max(0, from); i <= a.length - b.length; i++) {
            for (int j = 0; j < b.length; j++) if (a[i + j] != b[j]) continue outer;
            return i;
        }
        return -1;
    }

    static byte[] readAll(InputStream in) throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buf = new byte[8192];
        for (int n; (n = in.read(buf)) > 0; ) out.write(buf, 0, n);
        return out.toByteArray();
    }
}
