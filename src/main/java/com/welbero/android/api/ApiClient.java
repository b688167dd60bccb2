package com.welbero.android.api;

import com.welbero.android.auth.SocketProtocol;
import com.welbero.android.session.AppSession;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;

/**
 * The one HTTP client of the app, and the builder every request starts from.
 */
public class ApiClient {

    private static ApiClient instance;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public final OkHttpClient httpClient = new OkHttpClient();

    public static synchronized ApiClient getInstance() {
        if (instance == null) {
            instance = new ApiClient();
        }
        return instance;
    }

    /**
     * A new request builder; an authenticated one carries the session token (when there is one),
     * the same header the socket uses.
     */
    public Request.Builder newRequestBuilder(boolean authenticated) {
        Request.Builder builder = new Request.Builder();
        String token = AppSession.getInstance().authToken;
        if (authenticated && token != null) {
            builder.header(SocketProtocol.HEADER_AUTHORIZATION, SocketProtocol.BEARER + token);
        }
        return builder;
    }

    public static MediaType getJsonMediaType() {
        return JSON;
    }
}
