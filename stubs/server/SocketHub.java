// Stand-in for the backend's WebSocket (see StubServer): matching, signalling relay, typing, video calls, pushes.
package server;

import com.welbero.android.auth.SocketProtocol;

import java.time.Instant;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.MockResponse;

import org.json.JSONArray;
import org.json.JSONObject;

import server.StubServer.User;

/** All state is guarded by the StubServer's lock. */
class SocketHub {
    private static final List<String> GENDERS = Arrays.asList(SocketProtocol.GENDER_ANY, SocketProtocol.GENDER_MALE, SocketProtocol.GENDER_FEMALE);

    final StubServer server;
    final Map<String, WebSocket> sockets = new HashMap<>();    // uid -> open socket (null while upgrading)
    final Map<String, Search> queue = new LinkedHashMap<>();   // uid -> search, oldest first
    final Map<String, String> pairs = new HashMap<>();         // uid -> matched peer uid
    final Map<String, List<String>> pending = new HashMap<>(); // uid -> messages sent while upgrading
    final Map<String, String[]> calls = new HashMap<>();       // call uid -> {caller, callee, "accepted" or null}
    final ScheduledExecutorService timer = Executors.newSingleThreadScheduledExecutor(r -> {
        Thread t = new Thread(r, "stub-search-timeout");
        t.setDaemon(true);
        return t;
    });
    int matches;

    static class Search {
        User user;
        String region, gender;
        int target;
    }

    SocketHub(StubServer server) {
        this.server = server;
    }

    MockResponse upgrade(User u) {
        synchronized (server) {
            if (sockets.containsKey(u.uid)) return new MockResponse().setResponseCode(SocketProtocol.HTTP_ALREADY_CONNECTED);
            sockets.put(u.uid, null);
            pending.put(u.uid, new java.util.ArrayList<>());
        }
        return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
            @Override
            public void onOpen(WebSocket ws, Response response) {
                synchronized (server) {
                    sockets.put(u.uid, ws);
                    for (String text : pending.remove(u.uid)) ws.send(text);
                }
            }

            @Override
            public void onMessage(WebSocket ws, String text) {
                synchronized (server) {
                    try {
                        if (sockets.get(u.uid) == ws) handle(u, new JSONObject(text));
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }

            @Override
            public void onClosing(WebSocket ws, int code, String reason) {
                ws.close(1000, null);
                gone(u.uid, ws);
            }

            @Override
            public void onFailure(WebSocket ws, Throwable t, Response response) {
                gone(u.uid, ws);
            }
        });
    }

    void gone(String uid, WebSocket ws) {
        synchronized (server) {
            WebSocket current = sockets.get(uid);
            if (current != null && current != ws) return;
            sockets.remove(uid);
            pending.remove(uid);
            try {
                leave(uid);
                for (String call : calls.keySet().toArray(new String[0])) {
                    String[] c = calls.get(call);
                    if (c[0].equals(uid) || c[1].equals(uid)) hangUp(call, uid);
                }
            } catch (Exception e) {
                e.printStackTrace();
            }
        }
    }

    /** Closes the socket of a deleted account. */
    void drop(String uid) {
        WebSocket ws = sockets.get(uid);
        gone(uid, ws);
        if (ws != null) ws.close(1000, "Account deleted");
    }

    void close() {
        timer.shutdownNow();
        synchronized (server) {
            for (WebSocket ws : sockets.values()) if (ws != null) ws.close(1001, "Server stopped");
        }
    }

    void handle(User me, JSONObject msg) throws Exception {
        JSONObject d = msg.optJSONObject(SocketProtocol.KEY_DATA);
        if (d == null) d = new JSONObject();
        String uid = d.optString(SocketProtocol.UID, null);
        String call = d.optString(SocketProtocol.VIDEO_CALL_UID, "");
        String[] c = calls.get(call);
        switch (msg.getInt(SocketProtocol.KEY_OP_CODE)) {
            case SocketProtocol.OP_SEARCH:
                search(me, d);
                break;
            case SocketProtocol.OP_LEAVE:
                if (uid == null || uid.equals(pairs.get(me.uid))) leave(me.uid);
                break;
            case SocketProtocol.OP_SIGNAL:
                if (uid != null && (uid.equals(pairs.get(me.uid)) || inCall(me.uid, uid))) {
                    send(uid, SocketProtocol.TYPE_PEER_SIGNAL, new JSONObject().put(SocketProtocol.UID, me.uid)
                            .put(SocketProtocol.PAYLOAD, d.getString(SocketProtocol.PAYLOAD)));
                }
                break;
            case SocketProtocol.OP_TYPING:
                if (me.friends.contains(uid)) send(uid, SocketProtocol.TYPE_TYPING, new JSONObject().put(SocketProtocol.UID, me.uid));
                break;
            case SocketProtocol.OP_CALL_REQUEST:
                String id = UUID.randomUUID().toString();
                JSONObject reply = new JSONObject().put(SocketProtocol.VIDEO_CALL_UID, id).put(SocketProtocol.UID, uid);
                if (!me.friends.contains(uid) || sockets.get(uid) == null || busy(uid) || busy(me.uid)) {
                    send(me.uid, SocketProtocol.TYPE_VIDEO_CALL_REJECTED, reply);
                    break;
                }
                calls.put(id, new String[]{me.uid, uid, null});
                send(uid, SocketProtocol.TYPE_INCOMING_VIDEO_CALL, new JSONObject().put(SocketProtocol.VIDEO_CALL_UID, id)
                        .put(SocketProtocol.USER_UID, me.uid).put(SocketProtocol.USER_VEILED_NAME, me.veiledName)
                        .put(SocketProtocol.USER_VERIFIED, me.verified).put(SocketProtocol.USER_COUNTRY_CODE, me.countryCode)
                        .put(SocketProtocol.USER_LANGUAGE, me.language).put(SocketProtocol.USER_PROFILE_PICTURE_URL, me.profilePictureUrl));
                send(me.uid, SocketProtocol.TYPE_VIDEO_CALL_RINGING, reply);
                break;
            case SocketProtocol.OP_CALL_ACCEPT:
                if (c != null && c[1].equals(me.uid) && c[2] == null) {
                    c[2] = "accepted";
                    int match = ++matches;
                    send(c[0], SocketProtocol.TYPE_VIDEO_CALL_ACCEPTED, connection(match, c[1], true).put(SocketProtocol.VIDEO_CALL_UID, call));
                    send(c[1], SocketProtocol.TYPE_VIDEO_CALL_ACCEPTED, connection(match, c[0], false).put(SocketProtocol.VIDEO_CALL_UID, call));
                }
                break;
            case SocketProtocol.OP_CALL_REJECT:
                if (c != null && c[1].equals(me.uid) && c[2] == null) {
                    calls.remove(call);
                    send(c[0], SocketProtocol.TYPE_VIDEO_CALL_REJECTED, new JSONObject().put(SocketProtocol.VIDEO_CALL_UID, call).put(SocketProtocol.UID, me.uid));
                }
                break;
            case SocketProtocol.OP_CALL_HANGUP:
                if (c != null && (c[0].equals(me.uid) || c[1].equals(me.uid))) hangUp(call, me.uid);
                break;
            default:
        }
    }

    void hangUp(String call, String by) throws Exception {
        String[] c = calls.remove(call);
        String other = c[0].equals(by) ? c[1] : c[0];
        send(other, SocketProtocol.TYPE_VIDEO_CALL_ENDED, new JSONObject().put(SocketProtocol.VIDEO_CALL_UID, call).put(SocketProtocol.UID, by));
    }

    boolean busy(String uid) {
        for (String[] c : calls.values()) if (c[0].equals(uid) || c[1].equals(uid)) return true;
        return false;
    }

    boolean inCall(String a, String b) {
        for (String[] c : calls.values()) {
            if (c[2] != null && (c[0].equals(a) && c[1].equals(b) || c[0].equals(b) && c[1].equals(a))) return true;
        }
        return false;
    }

    /** A new search ends the user's earlier search or match; it waits for a partner whose preferences fit both ways. */
    void search(User me, JSONObject d) throws Exception {
        leave(me.uid);
        Search s = new Search();
        s.user = me;
        s.region = d.optString(SocketProtocol.REGION_PREFERENCE, SocketProtocol.REGION_GLOBAL).toUpperCase(Locale.ROOT);
        s.gender = d.optString(SocketProtocol.GENDER_PREFERENCE, SocketProtocol.GENDER_ANY).toUpperCase(Locale.ROOT);
        s.target = d.optInt(SocketProtocol.TARGETED_USER_ID, 0);
        if (!s.region.equals(SocketProtocol.REGION_GLOBAL) && !Arrays.asList(Locale.getISOCountries()).contains(s.region)) {
            error(me.uid, SocketProtocol.MATCH_ERROR_REGION, null);
        } else if (!GENDERS.contains(s.gender)) {
            error(me.uid, SocketProtocol.MATCH_ERROR_GENDER, null);
        } else if (me.restrictedUntil != null && Instant.parse(me.restrictedUntil).isAfter(Instant.now())) {
            error(me.uid, SocketProtocol.MATCH_ERROR_RESTRICTED, new JSONObject().put(SocketProtocol.REASON, me.restrictionReason)
                    .put(SocketProtocol.END_DATE, me.restrictedUntil));
        } else if (me.diamonds < cost(s)) {
            error(me.uid, SocketProtocol.MATCH_ERROR_INSUFFICIENT_DIAMONDS, null);
        } else {
            for (Search o : queue.values()) {
                if (fits(s, o) && fits(o, s)) {
                    queue.remove(o.user.uid);
                    match(o, s);
                    return;
                }
            }
            queue.put(me.uid, s);
            timer.schedule(() -> {
                synchronized (server) {
                    if (queue.get(me.uid) != s) return;
                    queue.remove(me.uid);
                    try {
                        error(me.uid, SocketProtocol.MATCH_ERROR_NOT_FOUND, null);
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
            }, server.searchTimeoutMs, TimeUnit.MILLISECONDS);
        }
    }

    int cost(Search s) {
        return s.gender.equals(SocketProtocol.GENDER_ANY) ? 0 : server.genderPreferenceCost;
    }

    static boolean fits(Search a, Search b) {
        return (a.region.equals(SocketProtocol.REGION_GLOBAL) || a.region.equals(b.user.countryCode))
                && (a.gender.equals(SocketProtocol.GENDER_ANY) || a.gender.equals(b.user.gender))
                && (a.target == 0 || a.target == b.user.id);
    }

    /** The newer searcher b makes the offer. Each side pays for its gender preference. */
    void match(Search a, Search b) throws Exception {
        int match = ++matches;
        pairs.put(a.user.uid, b.user.uid);
        pairs.put(b.user.uid, a.user.uid);
        for (Search[] s : new Search[][]{{a, b}, {b, a}}) {
            User me = s[0].user, peer = s[1].user;
            if (cost(s[0]) > 0) {
                me.diamonds -= cost(s[0]);
                send(me.uid, SocketProtocol.TYPE_DIAMONDS_UPDATED, new JSONObject().put(SocketProtocol.DIAMONDS, me.diamonds));
            }
            me.recentMatches.remove(peer.uid);
            me.recentMatches.add(peer.uid);
            JSONObject found = server.entry(peer, me);
            JSONObject conn = connection(match, peer.uid, s[0] == b);
            for (java.util.Iterator<String> keys = conn.keys(); keys.hasNext(); ) {
                String key = keys.next();
                found.put(key, conn.get(key));
            }
            send(me.uid, SocketProtocol.TYPE_MATCH_FOUND, found);
        }
    }

    JSONObject connection(int match, String peer, boolean initiator) throws Exception {
        return new JSONObject().put(SocketProtocol.UID, peer).put(SocketProtocol.INITIATOR, initiator)
                .put(SocketProtocol.ICE_SERVERS, new JSONArray()).put(SocketProtocol.VIDEO_ENABLED, true)
                .put(SocketProtocol.VIDEO_BITRATE, 1000).put(SocketProtocol.AUDIO_ENABLED, true)
                .put(SocketProtocol.CONNECTION_INFO, new JSONObject().put(SocketProtocol.MATCH_ID, match).put(SocketProtocol.UID, peer));
    }

    /** Stops the search and ends the match; the peer is told. */
    void leave(String uid) throws Exception {
        queue.remove(uid);
        String peer = pairs.remove(uid);
        if (peer != null) {
            pairs.remove(peer);
            send(peer, SocketProtocol.TYPE_PEER_DISCONNECTED, new JSONObject().put(SocketProtocol.UID, uid));
        }
    }

    void error(String uid, int code, JSONObject data) throws Exception {
        send(uid, SocketProtocol.TYPE_MATCH_ERROR, new JSONObject().put(SocketProtocol.CODE, code)
                .put(SocketProtocol.DATA, data == null ? new JSONObject() : data));
    }

    void send(String uid, String type, JSONObject data) throws Exception {
        String text = new JSONObject().put(SocketProtocol.KEY_TYPE, type).put(SocketProtocol.KEY_DATA, data).toString();
        WebSocket ws = sockets.get(uid);
        if (ws != null) ws.send(text);
        else if (pending.containsKey(uid)) pending.get(uid).add(text);
    }
}
