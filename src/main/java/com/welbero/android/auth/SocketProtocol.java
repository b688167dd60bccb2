package com.welbero.android.auth;

/**
 * The WebSocket protocol between AuthManager and the backend (stubs/server uses the same names).
 *
 * App to server: {"op_code": OP_*, "data": {...}}. Server to app: {"type": TYPE_*, "data": {...}}.
 * The socket is opened with the session token from the login reply in the header
 * HEADER_AUTHORIZATION ("Bearer " + token), the same header as every authenticated REST call.
 * The server refuses the upgrade with HTTP 401 (ERROR_AUTH) or 409 (ERROR_ALREADY_CONNECTED).
 */
public final class SocketProtocol {
    private SocketProtocol() {
    }

    public static final String KEY_OP_CODE = "op_code";
    public static final String KEY_TYPE = "type";
    public static final String KEY_DATA = "data";

    public static final String HEADER_AUTHORIZATION = "Authorization";
    public static final String BEARER = "Bearer ";
    public static final String SOCKET_PATH = "/ws";
    public static final int HTTP_UNAUTHORIZED = 401;
    public static final int HTTP_ALREADY_CONNECTED = 409;

    // ---- App to server ----
    /** Search: REGION_PREFERENCE, GENDER_PREFERENCE, optional TARGETED_USER_ID (the user's numeric ID, > 0). */
    public static final int OP_SEARCH = 2001;
    /** A signalling payload for the matched or called peer: UID, PAYLOAD. Relayed as TYPE_PEER_SIGNAL. */
    public static final int OP_SIGNAL = 2002;
    /** Leave the match with UID; without a UID (or with no match) it stops the search. */
    public static final int OP_LEAVE = 2005;
    /** Typing in the chat with UID. Relayed as TYPE_TYPING. */
    public static final int OP_TYPING = 2014;
    /** Call the friend UID. The caller gets TYPE_VIDEO_CALL_RINGING (or _REJECTED), the callee TYPE_INCOMING_VIDEO_CALL. */
    public static final int OP_CALL_REQUEST = 2020;
    /** Accept the call VIDEO_CALL_UID; both sides get TYPE_VIDEO_CALL_ACCEPTED. */
    public static final int OP_CALL_ACCEPT = 2021;
    /** Reject the call VIDEO_CALL_UID; the caller gets TYPE_VIDEO_CALL_REJECTED. */
    public static final int OP_CALL_REJECT = 2022;
    /** Hang up or cancel the call VIDEO_CALL_UID; the other side gets TYPE_VIDEO_CALL_ENDED. */
    public static final int OP_CALL_HANGUP = 2023;

    // ---- Server to app ----
    /** A match: the peer's user fields, INITIATOR, ICE_SERVERS, VIDEO_ENABLED, VIDEO_BITRATE, AUDIO_ENABLED, CONNECTION_INFO. */
    public static final String TYPE_MATCH_FOUND = "MATCH_FOUND";
    /** CODE (MATCH_ERROR_*) and DATA (for MATCH_ERROR_RESTRICTED: REASON, END_DATE). */
    public static final String TYPE_MATCH_ERROR = "MATCH_ERROR";
    /** UID (the sender), PAYLOAD (the string the sender passed with OP_SIGNAL). */
    public static final String TYPE_PEER_SIGNAL = "PEER_SIGNAL";
    /** UID: the matched peer left or its socket closed. */
    public static final String TYPE_PEER_DISCONNECTED = "PEER_DISCONNECTED";
    /** A chat message for me: UID (the chat, i.e. the sender), the sender's USER_* fields and the REST message fields (ID, MESSAGE_TYPE...). */
    public static final String TYPE_CHAT_MESSAGE = "CHAT_MESSAGE";
    /** UID: the chat with this user ended (the friendship was removed). */
    public static final String TYPE_CHAT_ENDED = "CHAT_ENDED";
    /** UID: that user is typing in our chat. */
    public static final String TYPE_TYPING = "TYPING";
    /** The requesting user's fields (UID...). */
    public static final String TYPE_FRIEND_REQUEST_RECEIVED = "FRIEND_REQUEST_RECEIVED";
    /** The accepting user's fields (UID...). */
    public static final String TYPE_FRIEND_REQUEST_ACCEPTED = "FRIEND_REQUEST_ACCEPTED";
    /** VIDEO_CALL_UID and the caller's fields under USER_* (the keys of the INCOMING_VIDEO_CALL push). */
    public static final String TYPE_INCOMING_VIDEO_CALL = "INCOMING_VIDEO_CALL";
    /** VIDEO_CALL_UID, UID (the callee): the call rings. */
    public static final String TYPE_VIDEO_CALL_RINGING = "VIDEO_CALL_RINGING";
    /** VIDEO_CALL_UID, UID (the peer) and the connection fields of TYPE_MATCH_FOUND; the caller is the initiator. */
    public static final String TYPE_VIDEO_CALL_ACCEPTED = "VIDEO_CALL_ACCEPTED";
    /** VIDEO_CALL_UID, UID (the callee, i.e. the chat): rejected, offline or not a friend. */
    public static final String TYPE_VIDEO_CALL_REJECTED = "VIDEO_CALL_REJECTED";
    /** VIDEO_CALL_UID, UID (the peer): the other side hung up or cancelled. */
    public static final String TYPE_VIDEO_CALL_ENDED = "VIDEO_CALL_ENDED";
    /** DIAMONDS: the new balance (a paid search was charged or a purchase was credited). */
    public static final String TYPE_DIAMONDS_UPDATED = "DIAMONDS_UPDATED";

    // ---- Data fields ----
    public static final String REGION_PREFERENCE = "region_preference";
    public static final String GENDER_PREFERENCE = "gender_preference";
    public static final String TARGETED_USER_ID = "targeted_user_id";
    public static final String UID = "uid";
    public static final String PAYLOAD = "payload";
    public static final String CODE = "code";
    public static final String DATA = "data";
    public static final String REASON = "reason";
    public static final String END_DATE = "end_date";
    public static final String DIAMONDS = "diamonds";
    public static final String VIDEO_CALL_UID = "video_call_uid";

    // User fields (the same keys as the REST user entries)
    public static final String ID = "id";
    public static final String VEILED_NAME = "veiled_name";
    public static final String VERIFIED = "verified";
    public static final String PROFILE_PICTURE_URL = "profile_picture_url";
    public static final String COUNTRY_ISO_CODE = "country_iso_code";
    public static final String COUNTRY_NAME = "country_name";
    public static final String LANGUAGE = "language";
    public static final String GENDER = "gender";
    public static final String FRIEND_STATUS = "friend_status";

    // Caller fields of TYPE_INCOMING_VIDEO_CALL, sender fields of TYPE_CHAT_MESSAGE
    public static final String USER_UID = "user_uid";
    public static final String USER_VEILED_NAME = "user_veiled_name";
    public static final String USER_VERIFIED = "user_verified";
    public static final String USER_COUNTRY_CODE = "user_country_code";
    public static final String USER_LANGUAGE = "user_language";
    public static final String USER_PROFILE_PICTURE_URL = "user_profile_picture_url";

    // Connection fields
    public static final String INITIATOR = "initiator";
    /** An array of {URLS: [string], USERNAME, CREDENTIAL}. */
    public static final String ICE_SERVERS = "ice_servers";
    public static final String URLS = "urls";
    public static final String USERNAME = "username";
    public static final String CREDENTIAL = "credential";
    public static final String VIDEO_ENABLED = "video_enabled";
    public static final String VIDEO_BITRATE = "video_bitrate";
    public static final String AUDIO_ENABLED = "audio_enabled";
    /** {MATCH_ID: the match's number, UID: the peer}. */
    public static final String CONNECTION_INFO = "connection_info";
    public static final String MATCH_ID = "match_id";

    // Chat message fields (as in GET /chats/{uid}/messages)
    public static final String MESSAGE_TYPE = "message_type";
    public static final String MEDIA_TYPE = "media_type";
    public static final String MEDIA_CONTENT_TYPE = "media_content_type";
    public static final String MEDIA_URL = "media_url";
    public static final String MESSAGE = "message";
    public static final String TRANSLATED_MESSAGE = "translated_message";
    public static final String CREATED_AT = "created_at";

    // ---- Values ----
    /** REGION_PREFERENCE: anyone, or a country code: only users of that country. */
    public static final String REGION_GLOBAL = "GLOBAL";
    /** GENDER_PREFERENCE; MALE and FEMALE cost diamonds per search. The user's own GENDER is one of these too. */
    public static final String GENDER_ANY = "ANY";
    public static final String GENDER_MALE = "MALE";
    public static final String GENDER_FEMALE = "FEMALE";

    /** MATCH_ERROR codes, as CameraActivity.showMatchError reads them. */
    public static final int MATCH_ERROR_REGION = 1;
    public static final int MATCH_ERROR_GENDER = 2;
    public static final int MATCH_ERROR_SYSTEM = 3;
    public static final int MATCH_ERROR_INSUFFICIENT_DIAMONDS = 4;
    public static final int MATCH_ERROR_NOT_FOUND = 5;
    public static final int MATCH_ERROR_RESTRICTED = 6;

    /** FRIEND_STATUS values (the names of FriendStatus). */
    public static final String FRIEND = "FRIEND";
    public static final String FRIEND_AVAILABLE = "FRIEND_AVAILABLE";
    public static final String FRIEND_REQUEST_SENT = "FRIEND_REQUEST_SENT";
    public static final String INCOMING_FRIEND_REQUEST = "INCOMING_FRIEND_REQUEST";
    public static final String FRIEND_NOT_AVAILABLE = "FRIEND_NOT_AVAILABLE";
}
