package belrerex.stubserver;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TimeZone;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

/**
 * Stand-in for the app's backend: a small REST server (JDK HttpServer, Gson, data in memory) with
 * every endpoint the app calls. Run main (port from the first argument or -Dstub.port, default
 * 8080) or call start(port)/stop() in-process. Answers are always JSON: 200 with "status":"1", or
 * 4xx with "status":"0" and "errors":[{code,field,message}]. Dates: yyyy-MM-dd'T'HH:mm:ssZ in UTC.
 */
public class StubServer {

    static final int PAGE_SIZE = 10;
    static final Gson GSON = new GsonBuilder().serializeNulls().registerTypeAdapter(Date.class, new TypeAdapter<Date>() {
        public void write(JsonWriter out, Date d) throws IOException {
            if (d == null) out.nullValue(); else out.value(formatDate(d));
        }
        public Date read(JsonReader in) throws IOException {
            return parseDate(in.nextString());
        }
    }).create();

    static Store store;
    private static HttpServer server;
    private static ExecutorService executor;

    public static void main(String[] args) {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
        start(port);
        System.out.println("stub server listening on http://127.0.0.1:" + port);
    }

    /** Starts the server with empty data; does nothing when it is already running. */
    public static synchronized void start(int port) {
        if (server != null) return;
        try {
            store = new Store(System.getProperty("stub.breeds", "stubs/server/breeds.txt"));
            server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        executor = Executors.newCachedThreadPool();
        server.setExecutor(executor);
        server.createContext("/", StubServer::handle);
        server.start();
    }

    public static synchronized void stop() {
        if (server == null) return;
        server.stop(0);
        executor.shutdown();
        server = null;
    }

    private static void handle(HttpExchange ex) throws IOException {
        int code = 200;
        Object out;
        try {
            Req r = new Req(ex);
            synchronized (store) {
                out = Api.dispatch(r);
            }
        } catch (ApiError e) {
            code = e.http;
            out = map("status", "0", "errors", e.errors);
        } catch (RuntimeException e) {
            e.printStackTrace();
            code = 400;
            out = map("status", "0", "errors", List.of(map("code", "400", "field", "", "message", "error.badRequest")));
        }
        System.out.println(ex.getRequestMethod() + " " + ex.getRequestURI() + " -> " + code);
        byte[] b = GSON.toJson(out).getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json;charset=UTF-8");
        ex.sendResponseHeaders(code, b.length);
        ex.getResponseBody().write(b);
        ex.close();
    }

    /** One request: its path groups, query, JSON or raw body and the caller (null when anonymous). */
    static class Req {
        final String method, path, contentType, token;
        final Map<String, String> query = new HashMap<>();
        final byte[] body;
        String[] groups;
        Store.Account me;
        private JsonObject json;

        Req(HttpExchange ex) throws IOException {
            method = ex.getRequestMethod();
            path = ex.getRequestURI().getRawPath();
            contentType = ex.getRequestHeaders().getFirst("Content-Type");
            token = ex.getRequestHeaders().getFirst("X-AUTH-TOKEN");
            body = ex.getRequestBody().readAllBytes();
            String q = ex.getRequestURI().getRawQuery();
            if (q != null)
                for (String kv : q.split("&")) {
                    int i = kv.indexOf('=');
                    if (i > 0) query.put(kv.substring(0, i), decode(kv.substring(i + 1)));
                }
        }

        String group(int i) {
            return decode(groups[i]);
        }

        long id(int i) {
            return Long.parseLong(groups[i]);
        }

        JsonObject json() {
            if (json == null) {
                String s = new String(body, StandardCharsets.UTF_8).trim();
                json = s.isEmpty() ? new JsonObject() : new JsonParser().parse(s).getAsJsonObject();
            }
            return json;
        }

        /** A body value as text; absent, JSON null and the text "null" (sent by the app) all give null. */
        String str(String key) {
            return text(json(), key);
        }

        String q(String key) {
            String v = query.get(key);
            return v == null || v.isEmpty() ? null : v;
        }
    }

    /** An answer with status "0", its HTTP code and its errors. */
    static class ApiError extends RuntimeException {
        final int http;
        final List<Map<String, Object>> errors;

        ApiError(int http, List<Map<String, Object>> errors) {
            this.http = http;
            this.errors = errors;
        }
    }

    static ApiError fail(int http, String code, String field, String message) {
        return new ApiError(http, List.of(error(code, field, message)));
    }

    static Map<String, Object> error(String code, String field, String message) {
        return map("code", code, "field", field, "message", message);
    }

    static Map<String, Object> map(Object... kv) {
        Map<String, Object> m = new LinkedHashMap<>();
        for (int i = 0; i < kv.length; i += 2)
            m.put((String) kv[i], kv[i + 1]);
        return m;
    }

    static Map<String, Object> ok(Object... kv) {
        Map<String, Object> m = map("status", "1");
        m.putAll(map(kv));
        return m;
    }

    /** Page n (1-based) of PAGE_SIZE items. */
    static <T> List<T> page(List<T> all, int n) {
        int from = Math.min(all.size(), (n - 1) * PAGE_SIZE);
        return new ArrayList<>(all.subList(from, Math.min(all.size(), from + PAGE_SIZE)));
    }

    static String text(JsonObject o, String key) {
        JsonElement e = o == null ? null : o.get(key);
        if (e == null || e.isJsonNull()) return null;
        String s = e.getAsString();
        return s.equals("null") ? null : s;
    }

    static String decode(String s) {
        return URLDecoder.decode(s.replace("+", "%2B"), StandardCharsets.UTF_8);
    }

    static String formatDate(Date d) {
        SimpleDateFormat f = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssZ");
        f.setTimeZone(TimeZone.getTimeZone("UTC"));
        return f.format(d);
    }

    /** Reads yyyy-MM-dd'T'HH:mm:ssZ; a "Z" or "+00:00" offset and a plain yyyy-MM-dd are taken too. */
    static Date parseDate(String s) {
        if (s == null) return null;
        for (String p : new String[] {"yyyy-MM-dd'T'HH:mm:ssZ", "yyyy-MM-dd'T'HH:mm:ssX", "yyyy-MM-dd"}) {
            SimpleDateFormat f = new SimpleDateFormat(p);
            f.setTimeZone(TimeZone.getTimeZone("UTC"));
            try {
                return f.parse(s);
            } catch (ParseException e) {
                // next pattern
            }
        }
        throw fail(400, "400", "date", "error.badDate");
    }

    static <T> List<T> reversed(List<T> l) {
        List<T> r = new ArrayList<>(l);
        Collections.reverse(r);
        return r;
    }
}
