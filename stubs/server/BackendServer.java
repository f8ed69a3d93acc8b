/*
 * Stand-in for the app's backend: the four requests of w.AdSettingsProvider (app_data,
 * shayari_categories, shayari, ideas) and the images their answers point at. A small HTTP server on
 * 127.0.0.1 that computes each answer from the JSON files of its data folder and the request's form
 * parameters, in the shapes the app's com.android.objects classes read.
 *
 *   java stubs/server/BackendServer.java [port]      (default 8321; 0 = a free port)
 *
 * Data folder: the system property backend.data, else stubs/server/data under the working
 * directory (read on every request). Tests call start(0) / stop() in-process.
 */
package server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public class BackendServer {
    private static HttpServer server;

    public static void main(String[] args) throws IOException {
        int port = start(args.length > 0 ? Integer.parseInt(args[0]) : 8321);
        System.out.println("Backend stand-in on http://127.0.0.1:" + port + "/ with data from " + dataDir().getAbsolutePath());
    }

    /** Starts the server unless it runs already; returns its port. */
    public static synchronized int start(int port) throws IOException {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
            server.createContext("/", BackendServer::handle);
            server.start();
        }
        return server.getAddress().getPort();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }

    static File dataDir() {
        return new File(System.getProperty("backend.data", "stubs/server/data"));
    }

    private static void handle(HttpExchange ex) throws IOException {
        String path = ex.getRequestURI().getPath().substring(1);
        byte[] body = null;
        String type = "application/json; charset=utf-8";
        try {
            if (path.startsWith("images/")) {
                File file = new File(new File(dataDir(), "images"), new File(path).getName());
                body = file.isFile() ? Files.readAllBytes(file.toPath()) : null;
                type = "image/png";
            } else {
                Object answer = answer(path, params(ex), "http://127.0.0.1:" + server.getAddress().getPort() + "/images/");
                body = answer == null ? null : write(answer).getBytes(StandardCharsets.UTF_8);
            }
        } catch (IOException | RuntimeException e) {
            e.printStackTrace(); // answered as not found
        }
        ex.getResponseHeaders().set("Content-Type", body == null ? "text/plain" : type);
        if (body == null) {
            body = ("not found: /" + path).getBytes(StandardCharsets.UTF_8);
            ex.sendResponseHeaders(404, body.length);
        } else {
            ex.sendResponseHeaders(200, body.length);
        }
        try (OutputStream out = ex.getResponseBody()) {
            out.write(body);
        }
    }

    /** The answer to one request, or null for an unknown path. */
    @SuppressWarnings("unchecked")
    static Object answer(String path, Map<String, String> q, String images) throws IOException {
        Map<String, Object> a = new LinkedHashMap<>();
        a.put("statuscode", 1);
        switch (path) {
            case "app_data": {
                // settings.json answers its own package only; meta_data goes out as a JSON string
                // and lists the top verse categories (parent_id "0").
                Map<String, Object> s = (Map<String, Object>) read("settings.json");
                if (!String.valueOf(s.get("package_name")).equals(q.get("package_name"))) {
                    a.put("statuscode", 0);
                    return a;
                }
                a.putAll(s);
                a.put("token", q.get("token"));
                Map<String, Object> meta = (Map<String, Object>) s.get("meta_data");
                meta.put("shayari_categoryDatas", select("verse_categories.json", "parent_id", "0", q));
                a.put("meta_data", write(urls(meta, images)));
                return urls(a, images);
            }
            case "shayari_categories":
                a.put("shayariCategoryDatas", select("verse_categories.json", "parent_id", q.get("parent_id"), q));
                return a;
            case "shayari":
                a.put("shayariDatas", select("verses.json", "category_id", q.get("category_id"), q));
                return a;
            case "ideas": {
                List<Object> all = select("ideas.json", "category_id", q.get("category_id"), new LinkedHashMap<String, String>());
                a.put("imageData", urls(page(all, q), images));
                a.put("total_count", String.valueOf(all.size()));
                return a;
            }
            default:
                return null;
        }
    }

    /** Entries of a list file whose key equals value (without that key), paged by offset/limit if given. */
    @SuppressWarnings("unchecked")
    static List<Object> select(String file, String key, String value, Map<String, String> q) throws IOException {
        List<Object> out = new ArrayList<>();
        for (Object o : (List<Object>) read(file)) {
            Map<String, Object> m = new LinkedHashMap<>((Map<String, Object>) o);
            if (String.valueOf(m.remove(key)).equals(value)) {
                out.add(m);
            }
        }
        return page(out, q);
    }

    static List<Object> page(List<Object> list, Map<String, String> q) {
        int from = Math.min(list.size(), Math.max(0, Integer.parseInt(q.getOrDefault("offset", "0"))));
        int limit = Integer.parseInt(q.getOrDefault("limit", String.valueOf(list.size())));
        return new ArrayList<>(list.subList(from, Math.min(list.size(), from + Math.max(0, limit))));
    }

    /** Points every image/thumb/icon file name (anywhere inside o) at this server's images. */
    @SuppressWarnings("unchecked")
    static <T> T urls(T o, String images) {
        if (o instanceof Map) {
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                Object v = e.getValue();
                if (v instanceof String && e.getKey().matches("image|thumb|icon") && !((String) v).contains("://")) {
                    e.setValue(images + v);
                } else {
                    urls(v, images);
                }
            }
        } else if (o instanceof List) {
            for (Object v : (List<Object>) o) {
                urls(v, images);
            }
        }
        return o;
    }

    /** Form fields of the body (android-async-http posts them url-encoded) and the query string. */
    static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> q = new LinkedHashMap<>();
        String body = new String(ex.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String query = ex.getRequestURI().getRawQuery();
        for (String pair : ((query == null ? "" : query) + "&" + body).split("&")) {
            int i = pair.indexOf('=');
            if (i > 0) {
                q.put(URLDecoder.decode(pair.substring(0, i), StandardCharsets.UTF_8), URLDecoder.decode(pair.substring(i + 1), StandardCharsets.UTF_8));
            }
        }
        return q;
    }

    static Object read(String file) throws IOException {
        String text = new String(Files.readAllBytes(new File(dataDir(), file).toPath()), StandardCharsets.UTF_8);
        return new Json(text).value();
    }

    /* ------------------------------ a small JSON reader and writer ------------------------------ */

    static String write(Object o) {
        StringBuilder sb = new StringBuilder();
        write(o, sb);
        return sb.toString();
    }

    @SuppressWarnings("unchecked")
    private static void write(Object o, StringBuilder sb) {
        if (o instanceof Map) {
            sb.append('{');
            for (Map.Entry<String, Object> e : ((Map<String, Object>) o).entrySet()) {
                if (sb.charAt(sb.length() - 1) != '{') sb.append(',');
                write(e.getKey(), sb);
                sb.append(':');
                write(e.getValue(), sb);
            }
            sb.append('}');
        } else if (o instanceof List) {
            sb.append('[');
            for (Object v : (List<Object>) o) {
                if (sb.charAt(sb.length() - 1) != '[') sb.append(',');
                write(v, sb);
            }
            sb.append(']');
        } else if (o instanceof String) {
            sb.append('"');
            for (char c : ((String) o).toCharArray()) {
                if (c == '"' || c == '\\') sb.append('\\').append(c);
                else if (c < 0x20) sb.append(String.format("\\u%04x", (int) c));
                else sb.append(c);
            }
            sb.append('"');
        } else {
            sb.append(o);
        }
    }

    /** Reads objects (LinkedHashMap), arrays (ArrayList), strings, numbers (Long/Double), true/false/null. */
    static class Json {
        private final String s;
        private int i;

        Json(String s) {
            this.s = s;
        }

        Object value() {
            char c = skip();
            if (c == '{') {
                Map<String, Object> m = new LinkedHashMap<>();
                i++;
                if (skip() == '}') { i++; return m; }
                do {
                    skip();
                    String key = (String) value();
                    expect(':');
                    m.put(key, value());
                } while (next(','));
                expect('}');
                return m;
            }
            if (c == '[') {
                List<Object> l = new ArrayList<>();
                i++;
                if (skip() == ']') { i++; return l; }
                do {
                    l.add(value());
                } while (next(','));
                expect(']');
                return l;
            }
            if (c == '"') {
                StringBuilder sb = new StringBuilder();
                for (i++; s.charAt(i) != '"'; i++) {
                    char d = s.charAt(i);
                    if (d == '\\') {
                        d = s.charAt(++i);
                        if (d == 'u') { d = (char) Integer.parseInt(s.substring(i + 1, i + 5), 16); i += 4; }
                        else if (d == 'n') d = '\n';
                        else if (d == 't') d = '\t';
                        else if (d == 'r') d = '\r';
                        else if (d == 'b') d = '\b';
                        else if (d == 'f') d = '\f';
                    }
                    sb.append(d);
                }
                i++;
                return sb.toString();
            }
            int start = i;
            while (i < s.length() && "{}[],: \t\r\n".indexOf(s.charAt(i)) < 0) i++;
            String word = s.substring(start, i);
            switch (word) {
                case "true": return Boolean.TRUE;
                case "false": return Boolean.FALSE;
                case "null": return null;
                default: return word.matches("-?\\d+") ? (Object) Long.valueOf(word) : (Object) Double.valueOf(word);
            }
        }

        private char skip() {
            while (Character.isWhitespace(s.charAt(i))) i++;
            return s.charAt(i);
        }

        private boolean next(char c) {
            if (skip() != c) return false;
            i++;
            return true;
        }

        private void expect(char c) {
            if (!next(c)) throw new IllegalArgumentException("JSON: '" + c + "' expected at " + i);
        }
    }
}
