package com.welbero.android.session;

import android.content.Context;
import android.content.SharedPreferences;

import com.welbero.android.base.App;
import com.welbero.android.event.VideoCallData;

import org.json.JSONObject;

import java.util.ArrayList;
import java.util.List;

import app.chat.core.model.Chat;
import app.video.chat.model.MatchState;

/**
 * The signed-in session, held in memory for the life of the process. A null currentUser means
 * signed out; clear() returns every field to that state.
 */
public class AppSession {

    private static AppSession instance;

    /** The signed-in user's record from the server, or null when signed out. */
    public volatile JSONObject currentUser;
    /** The token sent with every authenticated request and with the socket. */
    public volatile String authToken;
    public volatile String deviceId;

    public String veiledName;
    public String firstName;
    public String lastName;
    public boolean verified;
    public String countryCode;
    public String profilePictureUrl;
    public volatile int diamonds;

    // Server-provided match limits
    public int matchCount;
    public int cooldownSeconds;
    public boolean cooldownEnabled;

    /** The user's chats, newest first. The list is changed in place by the screens. */
    public List<Chat> chats = new ArrayList<>();
    /** The uid of the chat (the other user) that is open on screen, or null. */
    public volatile String currentChatUid;
    /** Incoming friend requests not yet answered. */
    public volatile int friendRequestCount;
    /** A call that arrived before a screen could show it, or null. */
    public volatile VideoCallData pendingCallData;
    /** The match and call state, shared by the camera and call screens and read by the others. */
    public volatile MatchState matchState = MatchState.NOT_READY;

    private long sessionStartTime = System.currentTimeMillis();

    public static synchronized AppSession getInstance() {
        if (instance == null) {
            instance = new AppSession();
        }
        return instance;
    }

    public JSONObject getCurrentUser() {
        return currentUser;
    }

    public SharedPreferences getPreferences() {
        return App.getInstance().getSharedPreferences("session", Context.MODE_PRIVATE);
    }

    /** Epoch ms when this session began. */
    public long getSessionStartTime() {
        return sessionStartTime;
    }

    public synchronized void clear() {
        currentUser = null;
        authToken = null;
        deviceId = null;
        veiledName = null;
        firstName = null;
        lastName = null;
        verified = false;
        countryCode = null;
        profilePictureUrl = null;
        diamonds = 0;
        matchCount = 0;
        cooldownSeconds = 0;
        cooldownEnabled = false;
        chats = new ArrayList<>();
        currentChatUid = null;
        friendRequestCount = 0;
        pendingCallData = null;
        matchState = MatchState.NOT_READY;
        sessionStartTime = System.currentTimeMillis();
    }
}
