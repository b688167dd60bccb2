// Stand-in for the app's own backend (REST under ApiConfig's base URL, the WebSocket, the service-status document): in memory, on loopback.
package server;

import com.welbero.android.auth.SocketProtocol;

import java.io.IOException;
import java.net.InetAddress;
import java.time.Instant;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import okhttp3.HttpUrl;
import okhttp3.MultipartReader;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okio.Buffer;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Start: {@code new StubServer().start(port)} (0 picks a free port), or main with the port as the first argument
 * (or the system property stub.port). The base URL is {@link #baseUrl()}, the socket URL {@link #socketUrl()}, the
 * service-status document {@link #statusUrl()}. Replies: {"status": true|false, "data": ..., "error": {"message": ...}}.
 */
public class StubServer extends Dispatcher {
    // Settings (system properties stub.*), public so a test can change them
    public int minVersion = Integer.getInteger("stub.minVersion", 0);
    public int latestVersion = Integer.getInteger("stub.latestVersion", 1);
    public int genderPreferenceCost = Integer.getInteger("stub.genderPreferenceCost", 5);
    public int startDiamonds = Integer.getInteger("stub.startDiamonds", 20);
    public long searchTimeoutMs = Long.getLong("stub.searchTimeoutMs", 60000L);
    public int reportsToRestrict = Integer.getInteger("stub.reportsToRestrict", 3);
    /** When set, the service-status document reports the service down with this message. */
    public volatile String maintenanceMessage = System.getProperty("stub.maintenance");

    final MockWebServer web = new MockWebServer();
    final SocketHub hub = new SocketHub(this);
    final Map<String, User> users = new HashMap<>();          // by uid
    final Map<String, User> sessions = new HashMap<>();       // by session token
    final Map<String, Chat> chats = new HashMap<>();          // by Chat.key
    final Map<String, Object[]> files = new java.util.concurrent.ConcurrentHashMap<>(); // path -> {content type, bytes}
    final List<JSONObject> feedback = new ArrayList<>();
    final Set<String> purchaseTokens = new LinkedHashSet<>();
    final AtomicInteger ids = new AtomicInteger();

    static class User {
        int id;
        String uid, login, veiledName, firstName = "", lastName = "", email, gender, birthday, countryCode, language;
        String profilePictureUrl = "", restrictionReason, restrictedUntil, messagingToken;
        boolean verified;
        int diamonds;
        final Set<String> friends = new LinkedHashSet<>(), sent = new LinkedHashSet<>(), incoming = new LinkedHashSet<>();
        final Set<String> recentMatches = new LinkedHashSet<>(), dismissed = new LinkedHashSet<>(), reporters = new LinkedHashSet<>();
    }

    static class Chat {
        final List<JSONObject> messages = new ArrayList<>(); // each with "from", oldest first
        final Map<String, Integer> unread = new HashMap<>();

        static String key(String a, String b) {
            return a.compareTo(b) < 0 ? a + "|" + b : b + "|" + a;
        }
    }

    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : Integer.getInteger("stub.port", 8080);
        StubServer server = new StubServer();
        server.start(port);
        System.out.println("Stub server at " + server.baseUrl() + " socket " + server.socketUrl() + " status " + server.statusUrl());
        Thread.currentThread().join(); // serves until the process is stopped
    }

    public void start(int port) throws IOException {
        web.setDispatcher(this);
        web.start(InetAddress.getLoopbackAddress(), port);
    }

    public void stop() throws IOException {
        hub.close();
        web.shutdown();
    }

    public String baseUrl() {
        return "http://" + web.getHostName() + ":" + web.getPort();
    }

    public String socketUrl() {
        return "ws://" + web.getHostName() + ":" + web.getPort() + SocketProtocol.SOCKET_PATH;
    }

    public String statusUrl() {
        return baseUrl() + "/status/service.json";
    }

    @Override
    public MockResponse dispatch(RecordedRequest request) {
        try {
            HttpUrl url = request.getRequestUrl();
            List<String> p = url.pathSegments();
            String m = request.getMethod(), path = url.encodedPath();
            if (path.equals(SocketProtocol.SOCKET_PATH)) {
                User u;
                synchronized (this) {
                    u = userOf(request);
                }
                if (u == null) return new MockResponse().setResponseCode(SocketProtocol.HTTP_UNAUTHORIZED);
                return hub.upgrade(u);
            }
            if (path.equals("/status/service.json")) {
                String down = maintenanceMessage;
                return json(new JSONObject().put("service_status", down == null)
                        .put("service_error_title", down == null ? "" : "Service unavailable")
                        .put("service_error_message", down == null ? "" : down));
            }
            if (path.equals("/terms") || path.equals("/privacy")) {
                String title = path.equals("/terms") ? "Terms of Service" : "Privacy Policy";
                return new MockResponse().setHeader("Content-Type", "text/html; charset=utf-8").setBody("<html><head><title>"
                        + title + "</title></head><body><h1>" + title + "</h1><p>The " + title + " of this service.</p></body></html>");
            }
            if (p.get(0).equals("files") && files.containsKey(path)) {
                Object[] f = files.get(path);
                return new MockResponse().setHeader("Content-Type", f[0]).setBody(new Buffer().write((byte[]) f[1]));
            }
            synchronized (this) {
                if (p.get(0).equals("auth") || p.get(0).equals("app")) return open(m, path, request);
                User me = userOf(request);
                if (me == null) return json(fail("Not signed in")).setResponseCode(401);
                return authed(me, m, p, request);
            }
        } catch (Exception e) {
            return new MockResponse().setResponseCode(400).setBody("{\"status\":false,\"data\":null,\"error\":{\"message\":" + JSONObject.quote(e.toString()) + "}}");
        }
    }

    User userOf(RecordedRequest request) {
        String h = request.getHeader(SocketProtocol.HEADER_AUTHORIZATION);
        return h == null ? null : sessions.get(h.replace(SocketProtocol.BEARER, "").trim());
    }

    MockResponse open(String m, String path, RecordedRequest request) throws Exception {
        if (path.equals("/app/version")) {
            long version = Long.parseLong(request.getRequestUrl().queryParameter("version"));
            return ok(new JSONObject().put("latest_version", latestVersion).put("min_version", minVersion)
                    .put("update_required", version < minVersion));
        }
        if (path.equals("/app/config")) {
            return ok(new JSONObject().put("login_methods", new JSONArray().put("facebook").put("google"))
                    .put("facebook_permissions", new JSONArray().put("public_profile").put("email").put("user_birthday"))
                    .put("match_count", 0).put("cooldown_seconds", 0).put("cooldown_enabled", false)
                    .put("frame_listener_enabled", true).put("engine_mode", 0).put("match_stats_enabled", true)
                    .put("interstitial_enabled", true).put("interstitial_delay_minutes", 5).put("interstitial_interval_seconds", 300)
                    .put("gender_preference_cost", genderPreferenceCost));
        }
        JSONObject body = new JSONObject(request.getBody().readUtf8());
        if (path.equals("/auth/veiled-name")) {
            String error = veiledNameError(body.optString("veiled_name"), null);
            return json(error == null ? new JSONObject().put("status", true) : fail(error));
        }
        if (path.equals("/auth/login-google") || path.equals("/auth/login-facebook")) return login(path.substring(12), body);
        return notFound();
    }

    /** The sign-in stand-in's token names the account; a known account gets a session, a new one needs the sign-up fields. */
    MockResponse login(String provider, JSONObject body) throws Exception {
        String login = provider + ":" + body.getString("token");
        User u = null;
        for (User x : users.values()) if (login.equals(x.login)) u = x;
        if (u == null) {
            if (!body.has("veiled_name") || body.optString("gender").isEmpty()) {
                return json(fail("Not registered").put("data", new JSONObject().put("registered", false)));
            }
            String error = veiledNameError(body.getString("veiled_name"), null);
            if (error != null) return json(fail(error));
            u = new User();
            u.id = ids.incrementAndGet();
            u.uid = UUID.randomUUID().toString();
            u.login = login;
            u.veiledName = body.getString("veiled_name");
            u.email = body.optString("email");
            u.gender = body.getString("gender").toUpperCase(Locale.ROOT);
            u.birthday = body.optString("birthday");
            u.firstName = body.optString("first_name");
            u.lastName = body.optString("last_name");
            JSONObject locale = body.optJSONObject("locale_info");
            u.countryCode = locale == null || locale.optString("country_code").isEmpty() ? "XX" : locale.getString("country_code").toUpperCase(Locale.ROOT);
            u.language = locale == null ? "" : locale.optString("language_code");
            u.diamonds = startDiamonds;
            users.put(u.uid, u);
        }
        String token = UUID.randomUUID().toString();
        sessions.put(token, u);
        return ok(new JSONObject().put("registered", true).put("token", token).put("user", self(u)));
    }

    String veiledNameError(String name, User me) {
        if (!name.matches("[A-Za-z0-9_.]{3,20}")) return "A veiled name has 3 to 20 letters, digits, '_' or '.'";
        for (User x : users.values()) if (x != me && name.equalsIgnoreCase(x.veiledName)) return "This veiled name is taken";
        return null;
    }

    MockResponse authed(User me, String m, List<String> p, RecordedRequest request) throws Exception {
        String a = p.get(0), b = p.size() > 1 ? p.get(1) : null, c = p.size() > 2 ? p.get(2) : null;
        if (a.equals("user")) {
            if (b == null) return ok(self(me));
            if (b.equals("veiled-name")) {
                String name = new JSONObject(request.getBody().readUtf8()).optString("veiled_name");
                String error = veiledNameError(name, me);
                if (error != null) return json(fail(error));
                me.veiledName = name;
                return ok(self(me));
            }
            if (b.equals("profile-picture")) {
                Map<String, Object[]> parts = multipart(request);
                if (!parts.containsKey("profile_picture")) return json(fail("No picture"));
                me.profilePictureUrl = store(request, parts.get("profile_picture"));
                return ok(new JSONObject().put("profile_picture_url", me.profilePictureUrl));
            }
            if (b.equals("fcm-token")) {
                me.messagingToken = new JSONObject(request.getBody().readUtf8()).getString("token");
                return ok(null);
            }
            if (b.equals("delete-account")) {
                for (String f : new ArrayList<>(me.friends)) unfriend(me, users.get(f));
                for (User x : users.values()) { x.sent.remove(me.uid); x.incoming.remove(me.uid); x.recentMatches.remove(me.uid); }
                users.remove(me.uid);
                sessions.values().removeIf(x -> x == me);
                hub.drop(me.uid);
                return ok(null);
            }
        }
        if (a.equals("chats")) {
            if (b == null) return ok(chatList(me));
            User other = users.get(b);
            Chat chat = other == null ? null : chats.get(Chat.key(me.uid, b));
            if (chat == null) return json(fail("No chat with this user"));
            if (c.equals("messages")) {
                HttpUrl url = request.getRequestUrl();
                int before = Integer.parseInt(url.queryParameter("chatMessageId")), limit = Integer.parseInt(url.queryParameter("limit"));
                JSONArray list = new JSONArray();
                for (int i = chat.messages.size() - 1; i >= 0 && list.length() < limit; i--) {
                    JSONObject msg = chat.messages.get(i);
                    if (before <= 0 || msg.getInt("id") < before) list.put(view(msg, me));
                }
                return ok(list);
            }
            if (c.equals("read-messages")) {
                chat.unread.put(me.uid, 0);
                return ok(null);
            }
            JSONObject msg = new JSONObject().put("id", ids.incrementAndGet()).put("from", me.uid).put("media_type", 0)
                    .put("media_content_type", JSONObject.NULL).put("media_url", JSONObject.NULL).put("message", "")
                    .put("translated_message", JSONObject.NULL).put("created_at", Instant.now().toString());
            if (c.equals("text")) {
                msg.put("message", new JSONObject(request.getBody().readUtf8()).getString("message"));
            } else {
                Map<String, Object[]> parts = multipart(request);
                if (!parts.containsKey("content")) return json(fail("No content"));
                msg.put("media_type", Integer.parseInt((String) parts.get("media_type")[1]))
                        .put("media_content_type", parts.get("content")[0]).put("media_url", store(request, parts.get("content")));
            }
            chat.messages.add(msg);
            chat.unread.merge(b, 1, Integer::sum);
            hub.send(b, SocketProtocol.TYPE_CHAT_MESSAGE, view(msg, other).put(SocketProtocol.UID, me.uid)
                    .put(SocketProtocol.USER_VEILED_NAME, me.veiledName).put(SocketProtocol.USER_VERIFIED, me.verified)
                    .put(SocketProtocol.USER_COUNTRY_CODE, me.countryCode).put(SocketProtocol.USER_PROFILE_PICTURE_URL, me.profilePictureUrl));
            return ok(view(msg, me));
        }
        if (a.equals("friends")) {
            if (b == null) {
                JSONArray list = new JSONArray();
                for (Set<String> set : List.of(me.incoming, me.friends, me.sent)) {
                    for (String uid : set) list.put(entry(users.get(uid), me));
                }
                return ok(list);
            }
            User other = users.get(b);
            if (other == null || other == me) return json(fail("User not found"));
            return m.equals("PUT") ? befriend(me, other) : unbefriend(me, other);
        }
        if (a.equals("friend-suggestions")) {
            if (b != null) {
                me.dismissed.add(b);
                return ok(null);
            }
            String query = request.getRequestUrl().queryParameter("query");
            JSONArray list = new JSONArray();
            if (query == null) {
                for (String uid : me.recentMatches) {
                    if (!me.friends.contains(uid) && !me.dismissed.contains(uid)) list.put(entry(users.get(uid), me).put("type", "USER"));
                }
            } else {
                for (User x : users.values()) {
                    if (x != me && x.veiledName.toLowerCase(Locale.ROOT).contains(query.toLowerCase(Locale.ROOT))) list.put(entry(x, me).put("type", "USER"));
                }
            }
            return ok(list);
        }
        if (a.equals("feedback")) {
            feedback.add(new JSONObject(request.getBody().readUtf8()).put("uid", me.uid));
            return ok(null);
        }
        if (a.equals("shop")) {
            JSONArray products = new JSONArray();
            int[][] catalog = {{100, 1}, {250, 0}, {600, 0}, {1500, 0}};
            for (int[] product : catalog) {
                products.put(new JSONObject().put("product_id", "diamonds_" + product[0]).put("diamonds", product[0]).put("special", product[1] == 1));
            }
            if (m.equals("GET")) return ok(new JSONObject().put("products", products).put("diamonds", me.diamonds));
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            String product = body.getString("product_id");
            if (!product.matches("diamonds_(100|250|600|1500)")) return json(fail("Unknown product"));
            if (!purchaseTokens.add(body.getString("purchase_token"))) return json(fail("Purchase already credited"));
            me.diamonds += Integer.parseInt(product.substring(9));
            hub.send(me.uid, SocketProtocol.TYPE_DIAMONDS_UPDATED, new JSONObject().put(SocketProtocol.DIAMONDS, me.diamonds));
            return ok(new JSONObject().put("diamonds", me.diamonds));
        }
        if (a.equals("match") && b.equals("stats")) {
            Map<String, Object[]> parts = multipart(request);
            String match = parts.containsKey("match_id") ? (String) parts.get("match_id")[1] : "";
            if (!me.recentMatches.contains(match) || !parts.containsKey("image")) return json(fail("No such match"));
            return ok(new JSONObject().put("image_url", store(request, parts.get("image"))));
        }
        if (a.equals("match") && b.equals("report")) {
            JSONObject body = new JSONObject(request.getBody().readUtf8());
            User other = users.get(body.optString("matchUId"));
            if (other == null || !me.recentMatches.contains(other.uid)) return json(fail("No such match"));
            if (other.reporters.add(me.uid) && other.reporters.size() >= reportsToRestrict) {
                other.restrictionReason = body.getString("reason");
                other.restrictedUntil = Instant.now().plusSeconds(86400).toString();
                other.reporters.clear();
            }
            return ok(null);
        }
        return notFound();
    }

    MockResponse befriend(User me, User other) throws Exception {
        if (me.friends.contains(other.uid)) return json(fail("Already friends"));
        if (me.incoming.remove(other.uid)) {
            other.sent.remove(me.uid);
            me.friends.add(other.uid);
            other.friends.add(me.uid);
            chats.put(Chat.key(me.uid, other.uid), new Chat());
            hub.send(other.uid, SocketProtocol.TYPE_FRIEND_REQUEST_ACCEPTED, entry(me, other));
        } else if (me.sent.add(other.uid)) {
            other.incoming.add(me.uid);
            hub.send(other.uid, SocketProtocol.TYPE_FRIEND_REQUEST_RECEIVED, entry(me, other));
        }
        return ok(new JSONObject().put(SocketProtocol.FRIEND_STATUS, friendStatus(other, me)));
    }

    MockResponse unbefriend(User me, User other) throws Exception {
        boolean removed = me.incoming.remove(other.uid) | other.sent.remove(me.uid) | me.sent.remove(other.uid) | other.incoming.remove(me.uid);
        if (me.friends.contains(other.uid)) {
            unfriend(me, other);
            removed = true;
        }
        return json(removed ? new JSONObject().put("status", true) : fail("Not a friend"));
    }

    void unfriend(User me, User other) throws Exception {
        me.friends.remove(other.uid);
        other.friends.remove(me.uid);
        chats.remove(Chat.key(me.uid, other.uid));
        hub.send(other.uid, SocketProtocol.TYPE_CHAT_ENDED, new JSONObject().put(SocketProtocol.UID, me.uid));
    }

    JSONArray chatList(User me) throws Exception {
        List<Object[]> rows = new ArrayList<>();
        for (String f : me.friends) {
            Chat chat = chats.get(Chat.key(me.uid, f));
            JSONObject last = chat.messages.isEmpty() ? null : chat.messages.get(chat.messages.size() - 1);
            rows.add(new Object[]{last == null ? 0 : last.getInt("id"), entry(users.get(f), me)
                    .put("unread_count", chat.unread.getOrDefault(me.uid, 0))
                    .put("last_message", last == null ? "" : last.getString("message"))
                    .put("last_message_at", last == null ? JSONObject.NULL : last.get("created_at"))});
        }
        rows.sort((x, y) -> (Integer) y[0] - (Integer) x[0]);
        JSONArray list = new JSONArray();
        for (Object[] row : rows) list.put(row[1]);
        return list;
    }

    /** A message as the viewer sees it: message_type 0 when the viewer sent it, 1 when received. */
    static JSONObject view(JSONObject msg, User viewer) throws Exception {
        JSONObject v = new JSONObject(msg.toString());
        v.put("message_type", viewer.uid.equals(v.remove("from")) ? 0 : 1);
        return v;
    }

    /** The public fields of user as viewer sees them. */
    JSONObject entry(User u, User viewer) throws Exception {
        return new JSONObject().put("id", u.id).put("uid", u.uid).put("veiled_name", u.veiledName).put("verified", u.verified)
                .put("profile_picture_url", u.profilePictureUrl).put("country_iso_code", u.countryCode)
                .put("country_name", new Locale("", u.countryCode).getDisplayCountry(Locale.ENGLISH))
                .put("language", u.language).put("gender", u.gender).put("friend_status", friendStatus(u, viewer));
    }

    static String friendStatus(User u, User viewer) {
        if (viewer.friends.contains(u.uid)) return SocketProtocol.FRIEND;
        if (viewer.sent.contains(u.uid)) return SocketProtocol.FRIEND_REQUEST_SENT;
        if (viewer.incoming.contains(u.uid)) return SocketProtocol.INCOMING_FRIEND_REQUEST;
        return u == viewer ? SocketProtocol.FRIEND_NOT_AVAILABLE : SocketProtocol.FRIEND_AVAILABLE;
    }

    JSONObject self(User u) throws Exception {
        int unread = 0;
        for (String f : u.friends) unread += chats.get(Chat.key(u.uid, f)).unread.getOrDefault(u.uid, 0);
        return entry(u, u).put("email", u.email).put("first_name", u.firstName).put("last_name", u.lastName)
                .put("birthday", u.birthday).put("diamonds", u.diamonds).put("friend_request_count", u.incoming.size())
                .put("unread_count", unread);
    }

    /** Form fields as {null, value}, file parts as {content type, bytes, file name}. */
    static Map<String, Object[]> multipart(RecordedRequest request) throws IOException {
        Map<String, Object[]> parts = new HashMap<>();
        String type = request.getHeader("Content-Type");
        try (MultipartReader reader = new MultipartReader(request.getBody(), type.substring(type.indexOf("boundary=") + 9))) {
            for (MultipartReader.Part part; (part = reader.nextPart()) != null; ) {
                String disposition = part.headers().get("Content-Disposition");
                String name = param(disposition, "name"), file = param(disposition, "filename");
                byte[] bytes = part.body().readByteArray();
                parts.put(name, file == null ? new Object[]{null, new String(bytes, "UTF-8")}
                        : new Object[]{part.headers().get("Content-Type"), bytes, file});
            }
        }
        return parts;
    }

    static String param(String header, String name) {
        java.util.regex.Matcher m = java.util.regex.Pattern.compile("(?:^|;)\\s*" + name + "=\"([^\"]*)\"").matcher(header);
        return m.find() ? m.group(1) : null;
    }

    /** Keeps an uploaded file and returns the URL it is served at. */
    String store(RecordedRequest request, Object[] part) {
        String name = (String) part[2], ext = name.contains(".") ? name.substring(name.lastIndexOf('.')) : "";
        String path = "/files/" + UUID.randomUUID() + ext;
        files.put(path, new Object[]{part[0] == null ? "application/octet-stream" : part[0], part[1]});
        HttpUrl url = request.getRequestUrl();
        return url.scheme() + "://" + url.host() + ":" + url.port() + path;
    }

    static JSONObject fail(String message) throws Exception {
        return new JSONObject().put("status", false).put("data", JSONObject.NULL).put("error", new JSONObject().put("message", message));
    }

    static MockResponse ok(Object data) throws Exception {
        return json(new JSONObject().put("status", true).put("data", data == null ? JSONObject.NULL : data));
    }

    static MockResponse json(JSONObject body) {
        return new MockResponse().setHeader("Content-Type", "application/json; charset=utf-8")
                .setHeader("Date", java.time.format.DateTimeFormatter.RFC_1123_DATE_TIME.format(java.time.ZonedDateTime.now(java.time.ZoneOffset.UTC)))
                .setBody(body.toString());
    }

    static MockResponse notFound() throws Exception {
        return json(fail("Not found")).setResponseCode(404);
    }
}
