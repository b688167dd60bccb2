/*
 * Turns the server's match data into typed fields, filling in defaults for anything missing, and
 * converts the listed ICE servers into WebRTC IceServer objects.
 */
package app.video.chat.event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import app.video.chat.model.FriendStatus;

import static com.welbero.android.auth.SocketProtocol.*;

/** A match found by the server (SocketProtocol.TYPE_MATCH_FOUND), built from the message data. */
public class MatchEvent {
    public final JSONObject connectionInfo;
    /** The peer. */
    public final String uid;
    public final List<PeerConnection.IceServer> iceServers = new ArrayList<>();
    public final boolean videoEnabled;
    public final int videoBitrate;
    public final boolean audioEnabled;
    public final boolean initiator;
    public FriendStatus friendStatus;
    public final String veiledName;
    public final boolean verified;
    public final String countryCode;
    public final String countryName;
    public final String profilePictureUrl;

    public MatchEvent(JSONObject data) {
        // Only uid defaults to null; the other strings below default to an empty string when
        // absent.
        uid = data.optString(UID, null);
        connectionInfo = data.optJSONObject(CONNECTION_INFO);
        initiator = data.optBoolean(INITIATOR);
        // Video and audio default to on when their keys are absent. initiator and verified default
        // to false, and the bitrate defaults to 0.
        videoEnabled = data.optBoolean(VIDEO_ENABLED, true);
        videoBitrate = data.optInt(VIDEO_BITRATE);
        audioEnabled = data.optBoolean(AUDIO_ENABLED, true);
        String status = data.optString(FRIEND_STATUS);
        // Any status other than the three known values, including a missing one, maps to NONE.
        // friendStatus is not final, so it can be reassigned after construction.
        friendStatus = status.equals(FRIEND) ? FriendStatus.FRIEND
                : status.equals(FRIEND_REQUEST_SENT) ? FriendStatus.FRIEND_REQUEST_SENT
                : status.equals(INCOMING_FRIEND_REQUEST) ? FriendStatus.FRIEND_REQUEST_RECEIVED : FriendStatus.NONE;
        veiledName = data.optString(VEILED_NAME);
        verified = data.optBoolean(VERIFIED);
        countryCode = data.optString(COUNTRY_ISO_CODE);
        countryName = data.optString(COUNTRY_NAME);
        profilePictureUrl = data.optString(PROFILE_PICTURE_URL);
        JSONArray servers = data.optJSONArray(ICE_SERVERS);
        // A missing server list leaves iceServers empty, and an entry without a urls array gets an
        // empty URL list.
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject server = servers.optJSONObject(i);
            JSONArray urls = server.optJSONArray(URLS);
            List<String> list = new ArrayList<>();
            for (int j = 0; urls != null && j < urls.length(); j++) {
                list.add(urls.optString(j));
            }
            // A server without a username or credential gets empty strings for them, not null.
            iceServers.add(PeerConnection.IceServer.builder(list).setUsername(server.optString(USERNAME))
                    .setPassword(server.optString(CREDENTIAL)).createIceServer());
        }
    }
}
