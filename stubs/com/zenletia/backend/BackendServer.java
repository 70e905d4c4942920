package com.zenletia.backend;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.zenletia.internal.sdk.base.SdkConstants;

import java.io.IOException;
import java.io.OutputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.security.MessageDigest;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Stand-in for the SDK's server, which is not part of this project: an HTTP server on
 * 127.0.0.1:SdkConstants.PORT. It answers the config request (/api, Base64-encoded as ConfigParser
 * reads it), the TIT_API_URL requests by func (/tit/api, plain JSON) and the two log uploads
 * (/log/error, /log/urgent). Every answer is {status, msg, data}. The config, the account defaults,
 * the removed usernames and the signing token and salt come from backend.json beside this file.
 * Accounts live in memory.
 * It also stands in for the two outside services the SDK names, which the JVM's http.proxyHost and
 * http.proxyPort settings send here: the client-IP lookup (/cityjson, a script around a JSON object
 * whose "cip" is the caller's address) and the login error report (/mlog/, unsigned, answered 200).
 */
public class BackendServer {
    public static final String DATA_FILE = "stubs/com/zenletia/backend/backend.json";

    /** One request as received, its params (query and form merged) and the status answered. */
    public static class Hit {
        public String path;
        public String method;
        public String body;
        public Map<String, String> params = new HashMap<>();
        public int status;
    }

    public final JsonObject data;
    /** Accounts by username. */
    public final Map<String, JsonObject> accounts = new ConcurrentHashMap<>();
    /** Usernames whose Login answers 510. */
    public final Set<String> removed = ConcurrentHashMap.newKeySet();
    public final List<Hit> requests = new CopyOnWriteArrayList<>();
    /** When not 0, every request is answered with this HTTP status. */
    public volatile int failStatus;
    /** Milliseconds each answer is held back. */
    public volatile long delayMillis;
    private final AtomicInteger lastPid = new AtomicInteger(100000);
    private HttpServer server;
    private ExecutorService pool;

    public BackendServer() throws IOException {
        data = JsonParser.parseString(new String(Files.readAllBytes(Paths.get(DATA_FILE)), StandardCharsets.UTF_8)).getAsJsonObject();
        for (JsonElement name : data.getAsJsonArray("removed")) {
            removed.add(name.getAsString());
        }
    }

    public static void main(String[] args) throws IOException {
        new BackendServer().start();
        System.out.println("Backend stand-in on " + SdkConstants.HOST);
    }

    public BackendServer start() throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), SdkConstants.PORT), 0);
        pool = Executors.newCachedThreadPool();
        server.setExecutor(pool);
        server.createContext("/", this::handle);
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        pool.shutdownNow();
    }

    /** The requests whose path (like "/log/error") or func (like "GameEvent") is the key. */
    public List<Hit> requests(String key) {
        List<Hit> found = new ArrayList<>();
        for (Hit hit : requests) {
            if (key.equals(hit.path) || key.equals(hit.params.get("func"))) {
                found.add(hit);
            }
        }
        return found;
    }

    private void handle(HttpExchange exchange) throws IOException {
        Hit hit = new Hit();
        hit.path = exchange.getRequestURI().getPath();
        hit.method = exchange.getRequestMethod();
        hit.body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        parseQuery(exchange.getRequestURI().getRawQuery(), hit.params);
        String type = String.valueOf(exchange.getRequestHeaders().getFirst("Content-Type"));
        if (type.startsWith("application/x-www-form-urlencoded")) {
            parseQuery(hit.body, hit.params);
        }
        int fail = failStatus;
        JsonObject answer = fail != 0 ? status(fail, "Backend stand-in failure")
                : answer(hit, type.startsWith("application/json"));
        hit.status = answer.get("status").getAsInt();
        requests.add(hit);
        try {
            Thread.sleep(delayMillis);
        } catch (InterruptedException e) {
            return;
        }
        String text = answer.toString();
        if (hit.path.equals("/api")) {
            text = Base64.getEncoder().encodeToString(text.getBytes(StandardCharsets.UTF_8));
        } else if (hit.path.equals("/cityjson") && fail == 0) {
            JsonObject city = new JsonObject();
            city.addProperty("cip", exchange.getRemoteAddress().getAddress().getHostAddress());
            text = "var returnCitySN = " + city + ";";
        }
        byte[] out = text.getBytes(StandardCharsets.UTF_8);
        exchange.sendResponseHeaders(fail != 0 ? fail : 200, out.length);
        try (OutputStream os = exchange.getResponseBody()) {
            os.write(out);
        }
    }

    private JsonObject answer(Hit hit, boolean jsonBody) {
        Map<String, String> p = hit.params;
        // the outside services check no signature
        if (hit.path.equals("/cityjson") || hit.path.equals("/mlog/")) {
            return ok(new JsonObject());
        }
        // a JSON body carries no params, so the urgent log upload is the server's one unsigned request
        if (!jsonBody && !signed(p)) {
            return status(403, "Invalid access_token");
        }
        switch (hit.path) {
            case "/api":
                if (!md5(p.get("package") + p.get("time") + data.get("salt").getAsString()).equals(p.get("sign"))) {
                    return status(403, "Invalid sign");
                }
                return ok(data.getAsJsonObject("config"));
            case "/log/error":
            case "/log/urgent":
                return ok(new JsonObject());
            case "/tit/api":
                return api(p);
            default:
                return status(404, "Not found");
        }
    }

    private JsonObject api(Map<String, String> p) {
        switch (String.valueOf(p.get("func"))) {
            case "FastReg": {
                JsonObject account = newAccount(null, 1);
                JsonObject d = new JsonObject();
                d.add("username", account.get("username"));
                d.add("password", account.get("password"));
                return ok(d);
            }
            case "Login": {
                String username = p.get("username");
                if (removed.contains(username)) {
                    return status(510, "This account has been removed.");
                }
                JsonObject account = username == null ? null : accounts.get(username);
                if (account == null || !account.get("password").getAsString().equals(p.get("password"))) {
                    return status(401, "Wrong username or password.");
                }
                return ok(view(account));
            }
            case "FastLogin": {
                String username = "plat" + p.get("plat_type") + "_" + p.get("g_id");
                JsonObject account = accounts.get(username);
                return ok(view(account != null ? account : newAccount(username, Integer.parseInt(p.get("plat_type")))));
            }
            case "PlayerInfo":
            case "UserInfo":
                for (JsonObject account : accounts.values()) {
                    if (account.get("pid").getAsString().equals(p.get("pid"))) {
                        return ok(view(account));
                    }
                }
                return status(404, "No such player.");
            case "RoleLogin":
            case "GameEvent":
                return ok(new JsonObject());
            default:
                return status(400, "Unknown func.");
        }
    }

    /** A guest (username null) is named after its pid. */
    private JsonObject newAccount(String username, int plat) {
        String pid = String.valueOf(lastPid.incrementAndGet());
        JsonObject account = data.getAsJsonObject("account").deepCopy();
        account.addProperty("username", username == null ? "guest" + pid : username);
        account.addProperty("password", UUID.randomUUID().toString().substring(0, 8));
        account.addProperty("pid", pid);
        account.addProperty("uid", pid);
        account.addProperty("plat", plat);
        account.addProperty("token", UUID.randomUUID().toString());
        accounts.put(account.get("username").getAsString(), account);
        return account;
    }

    private static JsonObject view(JsonObject account) {
        JsonObject copy = account.deepCopy();
        copy.remove("password");
        return copy;
    }

    /** The client's UrlParams.sign: md5 of "k=>v&" by sorted key, then the token. */
    private boolean signed(Map<String, String> p) {
        StringBuilder text = new StringBuilder();
        for (Map.Entry<String, String> e : new TreeMap<>(p).entrySet()) {
            if (!e.getKey().equals("access_token")) {
                text.append(e.getKey()).append("=>").append(e.getValue()).append('&');
            }
        }
        return md5(text + data.get("token").getAsString()).equals(p.get("access_token"));
    }

    private static JsonObject ok(JsonObject d) {
        JsonObject answer = status(200, "ok");
        answer.add("data", d);
        return answer;
    }

    private static JsonObject status(int status, String msg) {
        JsonObject answer = new JsonObject();
        answer.addProperty("status", status);
        answer.addProperty("msg", msg);
        return answer;
    }

    private static String md5(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return String.format("%032x", new BigInteger(1, digest));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static void parseQuery(String query, Map<String, String> into) {
        if (query == null || query.isEmpty()) {
            return;
        }
        for (String pair : query.split("&")) {
            int eq = pair.indexOf('=');
            String key = eq < 0 ? pair : pair.substring(0, eq);
            String value = eq < 0 ? "" : pair.substring(eq + 1);
            into.put(URLDecoder.decode(key, StandardCharsets.UTF_8), URLDecoder.decode(value, StandardCharsets.UTF_8));
        }
    }
}
