/*
 * Stand-in for the lamp cloud (HTTP API + WebSocket) that the app talks to. It is a plain local
 * replacement, not the real service. It listens on 127.0.0.1 and keeps users, verification codes,
 * Wi-Fi lamps, DIYs, groups, timers (cron) and manuals in memory. Every answer is worked out from
 * the request, in the envelope {"code":200,"message":..,"data":..} that the callers of
 * com.prinotia.http.ApiService read. An error is code != 200 with a message.
 * WebSocket: every text packet is recorded. A lamp packet {"type":"1","did":<wifi id>,"data":<40-hex
 * frame>} becomes that lamp's "last_command" in /device/lamp/index.
 * Point the app at it with -Dhj.base.url=<httpUrl()> and -Dhj.socket.url=<wsUrl()>.
 */
package cloud;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import org.java_websocket.WebSocket;
import org.java_websocket.handshake.ClientHandshake;
import org.java_websocket.server.WebSocketServer;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

public class CloudServer {

    private static final String[] LAMP_KEYS = {"origin_name", "later_name", "wifi_id", "type_id", "link_type", "wifi_name"};
    private static final String[] DIY_KEYS = {"diy_enable", "diy_name", "diy_bright", "diy_speed", "diy_flicker_type", "diy_colors"};
    private static final String[] GROUP_KEYS = {"group_enable", "group_name", "group_link_type", "group_device_type", "group_member"};

    private final HttpServer http;
    private final Sockets ws;
    private final CountDownLatch wsStarted = new CountDownLatch(1);
    private final List<String> packets = new CopyOnWriteArrayList<>();

    // Everything below is guarded by this.
    private final Map<String, JSONObject> users = new HashMap<>();   // account (email or mobile) -> user
    private final Map<String, String> codes = new HashMap<>();       // account -> last code issued
    private final Map<String, String> tokens = new HashMap<>();      // access token -> account
    private final List<JSONObject> lamps = new ArrayList<>();        // items carry "owner" = uid
    private final List<JSONObject> diys = new ArrayList<>();
    private final List<JSONObject> groups = new ArrayList<>();
    private final Map<String, JSONArray> crons = new HashMap<>();    // uid/group/<id> or uid/lamp/<wifi id>
    private final List<JSONObject> manuals = new ArrayList<>();
    private final List<String> feedback = new ArrayList<>();
    private final Random random = new Random();
    private int nextId = 1;

    private CloudServer(int httpPort, int wsPort) throws IOException, JSONException {
        manual("Getting started", "<h3>Getting started</h3><p>Sign in, tap + on Home and choose Wi-Fi or Bluetooth. Lamps named LED_ are found within three seconds.</p>");
        manual("Wi-Fi lamps", "<h3>Wi-Fi lamps</h3><p>Pick the lamp, enter the network name and password, then give the lamp a name. The lamp joins the network and shows in the Home list.</p>");
        manual("Groups and timers", "<h3>Groups and timers</h3><p>Lamps of one type can form a group and are then driven together. Timers switch a lamp or a group on and off on the chosen days.</p>");
        http = HttpServer.create(new InetSocketAddress("127.0.0.1", httpPort), 0);
        http.createContext("/", this::handle);
        ws = new Sockets(wsPort);
    }

    /** Starts both servers on free ports. */
    public static CloudServer start() throws Exception {
        return start(0, 0);
    }

    public static CloudServer start(int httpPort, int wsPort) throws Exception {
        CloudServer s = new CloudServer(httpPort, wsPort);
        s.http.start();
        s.ws.start();
        if (!s.wsStarted.await(10, TimeUnit.SECONDS)) {
            s.stop();
            throw new IOException("WebSocket server did not start on port " + wsPort);
        }
        return s;
    }

    public void stop() {
        http.stop(0);
        try {
            ws.stop(1000);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    public String httpUrl() {
        return "http://127.0.0.1:" + http.getAddress().getPort();
    }

    public String wsUrl() {
        return "ws://127.0.0.1:" + ws.getPort();
    }

    // ---- for tests ----

    /** Every WebSocket text packet received, in order. */
    public List<String> packets() {
        return packets;
    }

    public synchronized String lastCode(String account) {
        return codes.get(account);
    }

    /** The stored user (uid, email, mobile, country, password), or null. */
    public synchronized JSONObject user(String account) throws JSONException {
        JSONObject u = users.get(account);
        return u == null ? null : new JSONObject(u.toString());
    }

    /** Registers an account as user/reg/* would; returns its uid. */
    public synchronized String addUser(String account, String password) throws JSONException {
        return newUser(account, account.contains("@"), password, "").getString("uid");
    }

    /** Issues a token as login does. */
    public synchronized String signIn(String account) {
        String token = UUID.randomUUID().toString().replace("-", "");
        tokens.put(token, account);
        return token;
    }

    /** Adds a Wi-Fi lamp to the account as device_add does; returns its id. */
    public synchronized String addLamp(String account, String wifiId, String typeId, String name) throws JSONException {
        Map<String, String> p = new HashMap<>();
        p.put("origin_name", "LED_" + wifiId);
        p.put("later_name", name);
        p.put("wifi_id", wifiId);
        p.put("type_id", typeId);
        p.put("link_type", "0");
        p.put("wifi_name", "");
        return storeLamp(uidOf(account), p).getString("id");
    }

    /** Adds a DIY to the account as diy_create does ("r_g_b,r_g_b" colours); returns its id. */
    public synchronized String addDiy(String account, String name, String enable, String bright, String speed, String colors) throws JSONException {
        Map<String, String> p = new HashMap<>();
        p.put("diy_name", name);
        p.put("diy_enable", enable);
        p.put("diy_bright", bright);
        p.put("diy_speed", speed);
        p.put("diy_flicker_type", "0");
        p.put("diy_colors", colors);
        return save(diys, uidOf(account), p, DIY_KEYS).getString("id");
    }

    public synchronized JSONArray lamps(String account) throws JSONException {
        return listOf(lamps, uidOf(account));
    }

    /** The lamp's link to the cloud came up or went down: its "online_status" in the lamp list. */
    public synchronized void setOnline(String account, String wifiId, boolean online) throws JSONException {
        for (JSONObject lamp : lamps) {
            if (lamp.getString("owner").equals(uidOf(account)) && lamp.getString("wifi_id").equals(wifiId)) {
                lamp.put("online_status", online ? "1" : "0");
            }
        }
    }

    public synchronized JSONArray diys(String account) throws JSONException {
        return listOf(diys, uidOf(account));
    }

    public synchronized JSONArray groups(String account) throws JSONException {
        return listOf(groups, uidOf(account));
    }

    /** The timers /device/cron/index answers for group_id (or, when null, wifi_id). */
    public synchronized JSONArray timers(String account, String groupId, String wifiId) throws JSONException {
        JSONArray list = crons.get(cronKey(uidOf(account), groupId, wifiId));
        return new JSONArray(list == null ? "[]" : list.toString());
    }

    public synchronized List<String> feedback() {
        return new ArrayList<>(feedback);
    }

    // ---- HTTP ----

    private void handle(HttpExchange ex) throws IOException {
        int status = 200;
        String reply;
        try {
            Map<String, String> p = params(ex);
            String route = ex.getRequestMethod() + " " + ex.getRequestURI().getPath();
            JSONObject answer = route(route, p, ex.getRequestHeaders().getFirst("Authorization"));
            if (answer == null) {
                status = 404;
                answer = fail(404, "no such endpoint: " + route);
            }
            reply = answer.toString();
        } catch (JSONException e) {
            reply = "{\"code\":400,\"message\":\"bad JSON in request: " + e.getMessage().replace("\"", "'") + "\"}";
        }
        byte[] out = reply.getBytes(StandardCharsets.UTF_8);
        ex.getResponseHeaders().set("Content-Type", "application/json; charset=utf-8");
        ex.sendResponseHeaders(status, out.length);
        ex.getResponseBody().write(out);
        ex.close();
    }

    private synchronized JSONObject route(String route, Map<String, String> p, String auth) throws JSONException {
        switch (route) {
            case "POST /site/code/sms": return code(p.get("mobile"), p.get("type"));
            case "POST /site/code/email": return code(p.get("email"), p.get("type"));
            case "POST /user/reg/mobile": return register(p.get("mobile"), false, p);
            case "POST /user/reg/email": return register(p.get("email"), true, p);
            case "POST /user/login/mobile": return login(p.get("mobile"), p.get("password"));
            case "POST /user/login/email": return login(p.get("email"), p.get("password"));
            case "POST /user/password/mobile": return reset(p.get("mobile"), p);
            case "POST /user/password/email": return reset(p.get("email"), p);
            case "GET /site/article/index": return ok(page(listOf(manuals, null)));
            case "GET /site/article/detail": {
                JSONObject m = find(manuals, null, p.get("id"));
                return m == null ? fail(404, "no manual " + p.get("id")) : ok(m);
            }
            default: break;
        }
        String token = token(auth);
        JSONObject me = tokens.containsKey(token) ? users.get(tokens.get(token)) : null;
        if (me == null) return fail(401, "please sign in");
        String uid = me.getString("uid");
        switch (route) {
            case "GET /user/info/basic": {
                JSONObject info = new JSONObject(me.toString());
                info.remove("password");
                return ok(info);
            }
            case "POST /user/login/logout":
                tokens.remove(token);
                return ok(null);
            case "POST /user/password/edit":
                if (!me.getString("password").equals(p.get("oldpass"))) return fail(400, "the old password is wrong");
                if (empty(p.get("newpass"))) return fail(400, "the new password is empty");
                me.put("password", p.get("newpass"));
                return ok(null);
            case "POST /site/data/feedback":
                if (empty(p.get("content"))) return fail(400, "feedback is empty");
                feedback.add(uid + ": " + p.get("content"));
                return ok(null);
            case "GET /device/lamp/index": return ok(page(listOf(lamps, uid)));
            case "POST /device/lamp/store":
                if (empty(p.get("wifi_id"))) return fail(400, "wifi_id is empty");
                storeLamp(uid, p);
                return ok(null);
            case "POST /device/lamp/update": return save(lamps, uid, p, new String[]{"later_name"}) == null ? fail(404, "no lamp " + p.get("id")) : ok(null);
            case "POST /device/lamp/destroy": return remove(lamps, uid, p.get("id"));
            case "GET /device/diy/index": return ok(page(listOf(diys, uid)));
            case "POST /device/diy/store": save(diys, uid, without(p, "id"), DIY_KEYS); return ok(null);
            case "POST /device/diy/update": return save(diys, uid, p, DIY_KEYS) == null ? fail(404, "no DIY " + p.get("id")) : ok(null);
            case "POST /device/diy/destroy": return remove(diys, uid, p.get("id"));
            case "GET /device/group/index": return ok(page(listOf(groups, uid)));
            case "POST /device/group/store": save(groups, uid, without(p, "id"), GROUP_KEYS); return ok(null);
            case "POST /device/group/update": return save(groups, uid, p, GROUP_KEYS) == null ? fail(404, "no group " + p.get("id")) : ok(null);
            case "POST /device/group/destroy": return remove(groups, uid, p.get("id"));
            case "GET /device/cron/index": {
                String key = cronKey(uid, p.get("group_id"), p.get("wifi_id"));
                if (key == null) return fail(400, "group_id or wifi_id is needed");
                JSONArray list = crons.get(key);
                return ok(list == null ? new JSONArray() : list);
            }
            case "POST /device/cron/store": {
                String key = cronKey(uid, p.get("group_id"), p.get("wifi_id"));
                if (key == null) return fail(400, "group_id or wifi_id is needed");
                JSONArray sent = new JSONArray(empty(p.get("crontab")) ? "[]" : p.get("crontab"));
                JSONArray list = new JSONArray();
                for (int i = 0; i < sent.length(); i++) {
                    list.put(new JSONObject(sent.getJSONObject(i).toString()).put("id", String.valueOf(nextId++)));
                }
                crons.put(key, list);   // the list sent replaces the stored one
                return ok(null);
            }
            default: return null;
        }
    }

    private JSONObject code(String account, String type) throws JSONException {
        if (empty(account)) return fail(400, "account is empty");
        String code = String.format("%06d", random.nextInt(1000000));
        codes.put(account, code);
        System.out.println("[cloud] code " + code + " for " + account + " (type " + type + ")");
        return ok(null);
    }

    private JSONObject register(String account, boolean isEmail, Map<String, String> p) throws JSONException {
        if (empty(account) || empty(p.get("password"))) return fail(400, "account or password is empty");
        if (users.containsKey(account)) return fail(400, account + " is already registered");
        if (empty(p.get("code")) || !p.get("code").equals(codes.get(account))) return fail(400, "wrong verification code");
        codes.remove(account);
        newUser(account, isEmail, p.get("password"), p.get("country"));
        return ok(null);
    }

    private JSONObject login(String account, String password) throws JSONException {
        JSONObject u = empty(account) ? null : users.get(account);
        if (u == null) return fail(404, "no account " + account);
        if (!u.getString("password").equals(password)) return fail(400, "wrong password");
        return ok(new JSONObject().put("access_token", signIn(account)));
    }

    private JSONObject reset(String account, Map<String, String> p) throws JSONException {
        JSONObject u = empty(account) ? null : users.get(account);
        if (u == null) return fail(404, "no account " + account);
        if (empty(p.get("code")) || !p.get("code").equals(codes.get(account))) return fail(400, "wrong verification code");
        if (empty(p.get("password"))) return fail(400, "password is empty");
        codes.remove(account);
        u.put("password", p.get("password"));
        return ok(null);
    }

    private JSONObject newUser(String account, boolean isEmail, String password, String country) throws JSONException {
        JSONObject u = new JSONObject()
                .put("uid", String.valueOf(nextId++))
                .put("email", isEmail ? account : "")
                .put("mobile", isEmail ? "" : account)
                .put("country", country == null ? "" : country)
                .put("password", password);
        users.put(account, u);
        return u;
    }

    /** device_add for a lamp the user already has updates that entry. */
    private JSONObject storeLamp(String uid, Map<String, String> p) throws JSONException {
        for (JSONObject lamp : lamps) {
            if (lamp.getString("owner").equals(uid) && lamp.getString("wifi_id").equals(p.get("wifi_id"))) {
                p = new HashMap<>(p);
                p.put("id", lamp.getString("id"));
            }
        }
        JSONObject lamp = save(lamps, uid, p, LAMP_KEYS);
        if (!lamp.has("online_status")) lamp.put("online_status", "1");   // it reported CONNECTED before device_add
        return lamp;
    }

    /** Creates (no "id" sent) or updates the user's item; null if the id is not the user's. */
    private JSONObject save(List<JSONObject> list, String uid, Map<String, String> p, String[] keys) throws JSONException {
        JSONObject values = new JSONObject();
        for (String k : keys) {
            if (!p.containsKey(k)) continue;
            // group_member arrives as a JSON array text and is answered as a real array
            values.put(k, k.equals("group_member") ? new JSONArray(empty(p.get(k)) ? "[]" : p.get(k)) : p.get(k));
        }
        JSONObject item;
        if (p.containsKey("id")) {
            item = find(list, uid, p.get("id"));
            if (item == null) return null;
        } else {
            item = new JSONObject().put("id", String.valueOf(nextId++)).put("owner", uid);
            list.add(item);
        }
        for (String k : keys) {
            if (values.has(k)) item.put(k, values.get(k));
        }
        return item;
    }

    private JSONObject remove(List<JSONObject> list, String uid, String id) throws JSONException {
        JSONObject item = find(list, uid, id);
        if (item == null) return fail(404, "no item " + id);
        list.remove(item);
        return ok(null);
    }

    private static JSONObject find(List<JSONObject> list, String uid, String id) {
        for (JSONObject item : list) {
            if (item.optString("id").equals(id) && (uid == null || item.optString("owner").equals(uid))) return item;
        }
        return null;
    }

    /** The user's items as the list endpoints show them (uid null: all). */
    private static JSONArray listOf(List<JSONObject> list, String uid) throws JSONException {
        JSONArray arr = new JSONArray();
        for (JSONObject item : list) {
            if (uid != null && !item.optString("owner").equals(uid)) continue;
            JSONObject copy = new JSONObject(item.toString());
            copy.remove("owner");
            arr.put(copy);
        }
        return arr;
    }

    private String uidOf(String account) {
        JSONObject u = users.get(account);
        return u == null ? "" : u.optString("uid");
    }

    private static String cronKey(String uid, String groupId, String wifiId) {
        if (!empty(groupId)) return uid + "/group/" + groupId;
        return empty(wifiId) ? null : uid + "/lamp/" + wifiId;
    }

    private void manual(String title, String html) throws JSONException {
        manuals.add(new JSONObject().put("id", String.valueOf(nextId++)).put("title", title)
                .put("content", html).put("created_at", String.format("2024-05-%02d 10:00:00", manuals.size() + 1)));
    }

    private static JSONObject page(JSONArray items) throws JSONException {
        return new JSONObject().put("data", items);
    }

    private static JSONObject ok(Object data) throws JSONException {
        return new JSONObject().put("code", 200).put("message", "ok").put("data", data == null ? JSONObject.NULL : data);
    }

    private static JSONObject fail(int code, String message) throws JSONException {
        return new JSONObject().put("code", code).put("message", message);
    }

    private static Map<String, String> without(Map<String, String> p, String key) {
        Map<String, String> copy = new HashMap<>(p);
        copy.remove(key);
        return copy;
    }

    private static boolean empty(String s) {
        return s == null || s.trim().isEmpty();
    }

    /** "Bearer  <token>" (two spaces as the app sends it) -> token. */
    private static String token(String auth) {
        String t = auth == null ? "" : auth.trim();
        return t.startsWith("Bearer") ? t.substring(6).trim() : t;
    }

    /** Query string plus x-www-form-urlencoded body; the body wins. */
    private static Map<String, String> params(HttpExchange ex) throws IOException {
        Map<String, String> p = new HashMap<>();
        decode(ex.getRequestURI().getRawQuery(), p);
        try (InputStream in = ex.getRequestBody()) {
            decode(new String(in.readAllBytes(), StandardCharsets.UTF_8), p);
        }
        return p;
    }

    private static void decode(String s, Map<String, String> p) {
        if (s == null || s.isEmpty()) return;
        for (String pair : s.split("&")) {
            int eq = pair.indexOf('=');
            String k = eq < 0 ? pair : pair.substring(0, eq);
            String v = eq < 0 ? "" : pair.substring(eq + 1);
            p.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
        }
    }

    // ---- WebSocket ----

    /** A lamp packet's 40-hex "data" frame becomes the lamp's last command; the rest is only recorded. */
    private synchronized void lampPacket(String text) {
        try {
            JSONObject o = new JSONObject(text);
            if (!o.optString("type").equals("1")) return;   // "0" is the hello
            String wifiId = o.optString("did", o.optString("wifi_id"));
            String frame = o.opt("data") instanceof String ? o.getString("data") : "";
            if (!frame.matches("[0-9a-fA-F]{40}")) return;
            for (JSONObject lamp : lamps) {
                if (lamp.optString("wifi_id").equals(wifiId)) lamp.put("last_command", frame);
            }
        } catch (JSONException e) {
            System.out.println("[cloud] packet is not JSON: " + text);
        }
    }

    private class Sockets extends WebSocketServer {
        Sockets(int port) {
            super(new InetSocketAddress("127.0.0.1", port));
            setReuseAddr(true);
            setDaemon(true);
        }

        @Override public void onOpen(WebSocket conn, ClientHandshake handshake) { }

        @Override public void onClose(WebSocket conn, int code, String reason, boolean remote) { }

        @Override public void onMessage(WebSocket conn, String message) {
            packets.add(message);
            lampPacket(message);
        }

        @Override public void onError(WebSocket conn, Exception ex) {
            System.out.println("[cloud] WebSocket error: " + ex);
        }

        @Override public void onStart() {
            wsStarted.countDown();
        }
    }

    /** Runs the stand-in by hand: args [httpPort [wsPort]], defaults 8080 and 6604. */
    public static void main(String[] args) throws Exception {
        CloudServer s = start(args.length > 0 ? Integer.parseInt(args[0]) : 8080, args.length > 1 ? Integer.parseInt(args[1]) : 6604);
        System.out.println("cloud HTTP      " + s.httpUrl() + "   (app: -Dhj.base.url=" + s.httpUrl() + ")");
        System.out.println("cloud WebSocket " + s.wsUrl() + "   (app: -Dhj.socket.url=" + s.wsUrl() + ")");
    }
}
