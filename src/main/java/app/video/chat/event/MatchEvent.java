package app.video.chat.event;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;
import org.webrtc.PeerConnection;

import app.video.chat.model.FriendStatus;

/**
 * A match found by the server. Built from the message data: uid (the peer), initiator,
 * ice_servers [{urls, username, credential}], video_enabled, video_bitrate, audio_enabled,
 * friend_status, veiled_name, verified, country_code, profile_picture_url.
 */
public class MatchEvent {
    public final JSONObject connectionInfo;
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
    public final String profilePictureUrl;

    public MatchEvent(JSONObject data) {
        connectionInfo = data;
        uid = data.optString("uid", null);
        initiator = data.optBoolean("initiator");
        videoEnabled = data.optBoolean("video_enabled", true);
        videoBitrate = data.optInt("video_bitrate", 500);
        audioEnabled = data.optBoolean("audio_enabled", true);
        friendStatus = FriendStatus.valueOf(data.optString("friend_status", "NONE"));
        veiledName = data.optString("veiled_name");
        verified = data.optBoolean("verified");
        countryCode = data.optString("country_code");
        profilePictureUrl = data.optString("profile_picture_url");
        JSONArray servers = data.optJSONArray("ice_servers");
        for (int i = 0; servers != null && i < servers.length(); i++) {
            JSONObject s = servers.optJSONObject(i);
            iceServers.add(PeerConnection.IceServer.builder(s.optString("urls"))
                    .setUsername(s.optString("username")).setPassword(s.optString("credential"))
                    .createIceServer());
        }
    }
}
