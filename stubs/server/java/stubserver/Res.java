// Stand-in server (not part of the app): one HTTP reply (JSON, HTML page or file bytes).
package stubserver;

import java.nio.charset.StandardCharsets;
import java.util.LinkedHashMap;
import java.util.Map;

final class Res {
    int code = 200;
    String type = "application/json; charset=utf-8";
    byte[] body = new byte[0];
    final Map<String, String> headers = new LinkedHashMap<>();

    static Res json(Object o) {
        return json(200, o);
    }

    static Res json(int code, Object o) {
        Res r = new Res();
        r.code = code;
        r.body = Json.write(o).getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** Drupal Services answers errors with a JSON array holding the message. */
    static Res error(int code, String msg) {
        return json(code, Json.arr(msg));
    }

    static Res text(String s) {
        Res r = new Res();
        r.type = "text/plain; charset=utf-8";
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    static Res html(int code, String s) {
        Res r = new Res();
        r.code = code;
        r.type = "text/html; charset=utf-8";
        r.body = s.getBytes(StandardCharsets.UTF_8);
        return r;
    }

    /** File bytes; a "Range: bytes=a-b" header gives a 206 part (b past the end is cut to the end). */
    static Res file(Store.FileRec f, String range) {
        Res r = new Res();
        r.type = f.mime;
        r.headers.put("Accept-Ranges", "bytes");
        byte[] d = f.data;
        if (range != null && range.startsWith("bytes=")) {
            String[] ab = range.substring(6).split("-", -1);
            long a = ab[0].isEmpty() ? 0 : Long.parseLong(ab[0].trim());
            long b = ab.length < 2 || ab[1].trim().isEmpty() ? d.length - 1 : Math.min(Long.parseLong(ab[1].trim()), d.length - 1);
            if (a >= d.length || a > b) {
                r.code = 416;
                r.headers.put("Content-Range", "bytes */" + d.length);
                return r;
            }
            r.code = 206;
            r.headers.put("Content-Range", "bytes " + a + "-" + b + "/" + d.length);
            r.body = java.util.Arrays.copyOfRange(d, (int) a, (int) b + 1);
            return r;
        }
        r.body = d;
        return r;
    }
}
