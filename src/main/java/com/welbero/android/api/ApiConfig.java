package com.welbero.android.api;

/**
 * Where the app's servers are. Each URL is a setting (a system property, or the setter), by default
 * this machine. None ends with a slash.
 */
public final class ApiConfig {

    public static final String BASE_URL = "welbero.baseUrl";
    public static final String SOCKET_URL = "welbero.socketUrl";
    public static final String STATUS_URL = "welbero.statusUrl";

    private ApiConfig() {
    }

    /** The REST API; paths starting with "/" are appended. */
    public static String getBaseUrl() {
        return System.getProperty(BASE_URL, "http://127.0.0.1:8080");
    }

    /** The WebSocket that AuthManager opens. */
    public static String getSocketUrl() {
        return System.getProperty(SOCKET_URL, "ws://127.0.0.1:8080/ws");
    }

    /** The service status document read before the app starts. */
    public static String getStatusUrl() {
        return System.getProperty(STATUS_URL, "http://127.0.0.1:8080/status/service.json");
    }

    public static void setBaseUrl(String url) {
        System.setProperty(BASE_URL, url);
    }

    public static void setSocketUrl(String url) {
        System.setProperty(SOCKET_URL, url);
    }

    public static void setStatusUrl(String url) {
        System.setProperty(STATUS_URL, url);
    }

    /** The friendship with a user: DELETE removes it or declines the user's request. */
    public static String friendUrl(String uid) {
        return getBaseUrl() + "/friends/" + uid;
    }

    /** The same resource, for PUT: sends a friend request, or accepts the user's own request. */
    public static String friendProfileUrl(String uid) {
        return friendUrl(uid);
    }
}
