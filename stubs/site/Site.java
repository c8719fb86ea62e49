// Stand-in for the team's website (a Django site that can't be had here). It serves over HTTPS just
// what the app's SiteClient calls: login with a CSRF token and a sessionid cookie, the upload page and
// form, the phone-stats session, sync and ranking. Accounts are given at start; sessions and synced
// calls live in memory, uploaded files in a folder. org.json comes from android-all.
// Start: java -cp ANDROID_ALL_JAR stubs/site/Site.java KEYSTORE FOLDER NAME:PASSWORD...
package site;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import java.io.FileInputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Instant;
import java.time.LocalDate;
import java.time.ZoneId;
import java.util.*;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;
import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import org.json.JSONArray;
import org.json.JSONObject;

public class Site {
    static final long MAX_BYTES = 5_242_880L;
    static final Set<String> AUDIO = Set.of("mp3", "m4a", "wav", "aac", "amr", "flac", "ogg", "wma", "mp4");
    static final ZoneId ZONE = ZoneId.of("Asia/Shanghai");

    final Map<String, String> accounts;
    final Path folder;
    final Map<String, String> sessions = new ConcurrentHashMap<>();
    // account -> call id -> {started_ms, duration_seconds}
    public final Map<String, Map<String, long[]>> calls = new ConcurrentHashMap<>();
    final AtomicInteger uploads = new AtomicInteger();
    final HttpsServer server;

    public static void main(String[] args) throws Exception {
        Map<String, String> accounts = new HashMap<>();
        for (String a : Arrays.copyOfRange(args, 2, args.length)) accounts.put(a.substring(0, a.indexOf(':')), a.substring(a.indexOf(':') + 1));
        new Site(443, Path.of(args[0]), Path.of(args[1]), accounts);
        System.out.println("Stand-in website on https://callwork.example (127.0.0.1:443), accounts " + accounts.keySet());
    }

    public Site(int port, Path keystore, Path folder, Map<String, String> accounts) throws Exception {
        this.accounts = accounts;
        this.folder = Files.createDirectories(folder);
        KeyStore keys = KeyStore.getInstance("PKCS12");
        try (var in = new FileInputStream(keystore.toFile())) { keys.load(in, "callwork".toCharArray()); }
        KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        kmf.init(keys, "callwork".toCharArray());
        SSLContext tls = SSLContext.getInstance("TLS");
        tls.init(kmf.getKeyManagers(), null, null);
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.setExecutor(Executors.newCachedThreadPool());
        server.createContext("/", this::handle);
        server.start();
    }

    public Path stored(int number) throws IOException {
        try (var files = Files.list(folder)) { return files.filter(f -> f.getFileName().toString().startsWith(number + ".")).findFirst().orElse(null); }
    }

    private void handle(HttpExchange x) throws IOException {
        try (x) {
            String path = x.getRequestURI().getPath();
            Map<String, String> cookies = cookies(x);
            String account = sessions.get(cookies.getOrDefault("sessionid", ""));
            boolean post = x.getRequestMethod().equals("POST");
            if (path.equals("/login/") && !post) page(x, form("", csrf(x, cookies)));
            else if (path.equals("/login/")) login(x, cookies);
            else if (account == null) redirect(x, path.equals("/upload/") && !post ? "/login/?next=/upload/" : "/login/");
            else if (path.equals("/upload/") && !post) page(x, form("<input type=\"file\" name=\"audio\">", csrf(x, cookies)));
            else if (path.equals("/upload/")) upload(x, cookies);
            else if (path.equals("/phone-stats/api/session/")) json(x, 200, new JSONObject().put("csrf_token", csrf(x, cookies)));
            else if (path.equals("/phone-stats/api/sync/") && post) sync(x, cookies, account);
            else if (path.equals("/phone-stats/")) ranking(x);
            else send(x, 404, "text/plain", "Not Found");
        } catch (Exception e) {
            send(x, 400, "text/plain", String.valueOf(e.getMessage()));
        }
    }

    private void login(HttpExchange x, Map<String, String> cookies) throws IOException {
        Map<String, String> form = params(body(x));
        String name = form.getOrDefault("username", "");
        if (!tokenOk(cookies, form.get("csrfmiddlewaretoken")) || !form.getOrDefault("password", "").equals(accounts.get(name))) {
            page(x, "<ul class=\"errorlist\"><li>请输入正确的用户名和密码。注意两个字段都可能区分大小写。</li></ul>" + form("", csrf(x, cookies)));
            return;
        }
        // The csrftoken cookie is kept across login here. Django's login() rotates it, so there a
        // token taken before logging in no longer passes.
        String session = UUID.randomUUID().toString().replace("-", "");
        sessions.put(session, name);
        x.getResponseHeaders().add("Set-Cookie", "sessionid=" + session + "; Path=/; HttpOnly; Secure");
        redirect(x, form.getOrDefault("next", "/"));
    }

    private void upload(HttpExchange x, Map<String, String> cookies) throws IOException {
        String type = x.getRequestHeaders().getFirst("Content-Type");
        byte[] body = x.getRequestBody().readAllBytes();
        byte[] boundary = ("\r\n--" + type.substring(type.indexOf("boundary=") + 9)).getBytes(StandardCharsets.ISO_8859_1);
        String token = null, name = null;
        byte[] audio = null;
        // Each part runs from after its boundary line to the next "\r\n--boundary".
        int start = indexOf(body, Arrays.copyOfRange(boundary, 2, boundary.length), 0);
        while (start >= 0) {
            int head = start + boundary.length, end = indexOf(body, boundary, head);
            int blank = indexOf(body, "\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1), head);
            if (end < 0 || blank < 0) break;
            String headers = new String(body, head, blank - head, StandardCharsets.UTF_8);
            byte[] data = Arrays.copyOfRange(body, blank + 4, end);
            if (headers.contains("name=\"csrfmiddlewaretoken\"")) token = new String(data, StandardCharsets.UTF_8);
            if (headers.contains("name=\"audio\"")) {
                audio = data;
                int at = headers.indexOf("filename=\"");
                name = at < 0 ? "" : headers.substring(at + 10, headers.indexOf('"', at + 10));
            }
            start = end + 2;
        }
        if (!tokenOk(cookies, token)) { send(x, 403, "text/plain", "CSRF verification failed"); return; }
        if (audio != null && audio.length > MAX_BYTES) { send(x, 413, "text/plain", "Request Entity Too Large"); return; }
        String extension = name == null ? "" : name.substring(name.lastIndexOf('.') + 1).toLowerCase(Locale.ROOT);
        if (audio == null || audio.length == 0 || !name.contains(".") || !AUDIO.contains(extension)) { redirect(x, "/upload/"); return; }
        int number = uploads.incrementAndGet();
        Files.write(folder.resolve(number + "." + extension), audio);
        redirect(x, "/recordings/" + number + "/");
    }

    private void sync(HttpExchange x, Map<String, String> cookies, String account) throws Exception {
        if (!tokenOk(cookies, x.getRequestHeaders().getFirst("X-CSRFToken"))) { send(x, 403, "text/plain", "CSRF verification failed"); return; }
        JSONArray sent = new JSONObject(body(x)).getJSONArray("calls");
        Map<String, long[]> mine = calls.computeIfAbsent(account, a -> new ConcurrentHashMap<>());
        JSONArray accepted = new JSONArray();
        for (int i = 0; i < sent.length(); i++) {
            JSONObject call = sent.getJSONObject(i);
            mine.put(call.getString("id"), new long[] {call.getLong("started_ms"), call.getLong("duration_seconds")});
            accepted.put(call.getString("id"));
        }
        json(x, 200, new JSONObject().put("accepted", accepted));
    }

    private void ranking(HttpExchange x) throws Exception {
        Map<String, String> query = params(Objects.toString(x.getRequestURI().getRawQuery(), ""));
        String period = query.getOrDefault("period", ""), metric = query.getOrDefault("metric", "");
        LocalDate today = LocalDate.now(ZONE);
        LocalDate from = switch (period) { case "today" -> today; case "yesterday" -> today.minusDays(1); case "7" -> today.minusDays(6); case "30" -> today.minusDays(29); default -> null; };
        if (from == null || !List.of("attempts", "connected", "effective", "duration").contains(metric)) { send(x, 400, "text/plain", "Bad Request"); return; }
        LocalDate to = period.equals("yesterday") ? from : today;
        List<Object[]> rows = new ArrayList<>();
        calls.forEach((account, mine) -> {
            long value = 0;
            for (long[] call : mine.values()) {
                LocalDate day = Instant.ofEpochMilli(call[0]).atZone(ZONE).toLocalDate();
                if (day.isBefore(from) || day.isAfter(to)) continue;
                value += switch (metric) { case "attempts" -> 1; case "connected" -> call[1] > 0 ? 1 : 0; case "effective" -> call[1] >= 45 ? 1 : 0; default -> call[1]; };
            }
            rows.add(new Object[] {account, value});
        });
        rows.sort(Comparator.comparing((Object[] r) -> -(long) r[1]).thenComparing(r -> (String) r[0]));
        JSONArray out = new JSONArray();
        for (Object[] r : rows) out.put(new JSONObject().put("name", r[0]).put("value", r[1]));
        json(x, 200, new JSONObject().put("rows", out));
    }

    // Django's double-submit check: the posted token must equal the csrftoken cookie.
    private static boolean tokenOk(Map<String, String> cookies, String token) {
        return token != null && token.equals(cookies.get("csrftoken"));
    }

    private static String csrf(HttpExchange x, Map<String, String> cookies) {
        String token = cookies.get("csrftoken");
        if (token == null) {
            token = UUID.randomUUID().toString().replace("-", "");
            x.getResponseHeaders().add("Set-Cookie", "csrftoken=" + token + "; Path=/; Secure");
        }
        return token;
    }

    private static Map<String, String> params(String text) {
        Map<String, String> out = new HashMap<>();
        for (String pair : text.split("&")) {
            String[] kv = pair.split("=", 2);
            if (kv.length == 2) out.put(URLDecoder.decode(kv[0], StandardCharsets.UTF_8), URLDecoder.decode(kv[1], StandardCharsets.UTF_8));
        }
        return out;
    }

    private static Map<String, String> cookies(HttpExchange x) {
        Map<String, String> out = new HashMap<>();
        for (String line : x.getRequestHeaders().getOrDefault("Cookie", List.of()))
            for (String pair : line.split(";")) if (pair.contains("=")) out.put(pair.substring(0, pair.indexOf('=')).trim(), pair.substring(pair.indexOf('=') + 1).trim());
        return out;
    }

    /**
     * The hidden field carries the csrftoken cookie value itself. Django's csrf_token tag renders
     * a masked token that changes per page and is unmasked before comparison, so exact equality
     * with the cookie holds only here.
     */
    private static String form(String extra, String token) {
        return "<form method=\"post\" enctype=\"multipart/form-data\"><input type=\"hidden\" name=\"csrfmiddlewaretoken\" value=\"" + token + "\">" + extra + "</form>";
    }

    private static int indexOf(byte[] data, byte[] part, int from) {
        outer:
        for (int i = from; i <= data.length - part.length; i++) {
            for (int j = 0; j < part.length; j++) if (data[i + j] != part[j]) continue outer;
            return i;
        }
        return -1;
    }

    private static String body(HttpExchange x) throws IOException {
        return new String(x.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
    }

    private static void page(HttpExchange x, String html) throws IOException {
        send(x, 200, "text/html; charset=utf-8", "<!DOCTYPE html><html><body>" + html + "</body></html>");
    }

    private static void json(HttpExchange x, int code, JSONObject data) throws IOException {
        send(x, code, "application/json", data.toString());
    }

    private static void redirect(HttpExchange x, String location) throws IOException {
        x.getResponseHeaders().add("Location", location);
        x.sendResponseHeaders(302, -1);
    }

    private static void send(HttpExchange x, int code, String type, String text) throws IOException {
        byte[] bytes = text.getBytes(StandardCharsets.UTF_8);
        x.getResponseHeaders().add("Content-Type", type);
        x.sendResponseHeaders(code, bytes.length);
        x.getResponseBody().write(bytes);
    }
}
