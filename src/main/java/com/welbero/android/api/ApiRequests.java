package com.welbero.android.api;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's request helpers: the API URL of a path, and the GET and POST requests on it.
 */
public final class ApiRequests {

    private ApiRequests() {
    }

    /** The API URL of path (which starts with "/"). */
    public static HttpUrl url(String path) {
        return HttpUrl.get(ApiConfig.getBaseUrl() + path);
    }

    /** A GET of url. */
    public static Request get(boolean authenticated, HttpUrl url) {
        Request.Builder builder = ApiClient.getInstance().newRequestBuilder(authenticated);
        builder.url(url);
        return builder.build();
    }

    /** A POST of body to url. */
    public static Request post(boolean authenticated, HttpUrl url, RequestBody body) {
        return ApiClient.getInstance().newRequestBuilder(authenticated).url(url).post(body).build();
    }
}
