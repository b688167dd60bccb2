package com.welbero.android.event;

import java.io.Serializable;

import app.chat.core.model.CallUser;

/**
 * A video call between friends: posted on the bus when a call comes in, and handed to the call
 * screen in the "videoCallData" extra. An outgoing call starts from the default values.
 */
public class VideoCallData implements Serializable {

    public long matchId;
    public boolean accepted;
    public int durationSeconds;
    public String videoCallUid;
    /** The caller makes the WebRTC offer. */
    public boolean initiator;
    /** The ICE servers as the server's JSON array text, or null. */
    public String iceServers;
    public boolean videoEnabled;
    public boolean audioEnabled;
    public int videoBitrate;
    public boolean rejected;
    public boolean ended;
    /** The other side of the call. */
    public CallUser user;

    public VideoCallData(long matchId, boolean accepted, int durationSeconds, String videoCallUid, boolean initiator,
                         String iceServers, boolean videoEnabled, boolean audioEnabled, int videoBitrate,
                         boolean rejected, boolean ended, CallUser user) {
        this.matchId = matchId;
        this.accepted = accepted;
        this.durationSeconds = durationSeconds;
        this.videoCallUid = videoCallUid;
        this.initiator = initiator;
        this.iceServers = iceServers;
        this.videoEnabled = videoEnabled;
        this.audioEnabled = audioEnabled;
        this.videoBitrate = videoBitrate;
        this.rejected = rejected;
        this.ended = ended;
        this.user = user;
    }
}
