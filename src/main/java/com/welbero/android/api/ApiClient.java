package com.welbero.android.api;

import com.welbero.android.auth.SocketProtocol;
import com.welbero.android.session.AppSession;

import okhttp3.MediaType;

/**
 * The one HTTP client of the app, and the builder every request starts from.
 */
public class ApiClient {

    private static ApiClient instance;

    private static final MediaType JSON = MediaType.get("application/json; charset=utf-8");

    public final l.d0 httpClient = new l.d0();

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
    public l.f0.a newRequestBuilder(boolean authenticated) {
        l.f0.a builder = new l.f0.a();
        String token = AppSession.getInstance().authToken;
        if (authenticated && token != null) {
            builder.header(SocketProtocol.HEADER_AUTHORIZATION, SocketProtocol.BEARER + token);
        }
        return builder;
    }

    public static MediaType getJsonMediaType() {
        return JSON;
    }

    /** The same JSON type for the requests built with the short names. */
    public static l.b0 jsonMediaType() {
        return l.b0.c(JSON.toString());
    }
}
