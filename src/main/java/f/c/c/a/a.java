package f.c.c.a;

import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;

import okhttp3.HttpUrl;
import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * The app's request helpers that the build tool moved here: the API URL of a path, and the GET
 * and POST requests on it.
 */
public final class a {

    private a() {
    }

    /** The API URL of path (which starts with "/"), written into sb. */
    public static HttpUrl z(StringBuilder sb, String path) {
        return HttpUrl.get(sb.append(ApiConfig.getBaseUrl()).append(path).toString());
    }

    /** A GET of url. */
    public static Request A(boolean authenticated, HttpUrl url) {
        Request.Builder builder = ApiClient.getInstance().newRequestBuilder(authenticated);
        builder.url(url);
        return builder.build();
    }

    /** A POST of body to url. */
    public static Request B(boolean authenticated, HttpUrl url, RequestBody body) {
        return ApiClient.getInstance().newRequestBuilder(authenticated).url(url).post(body).build();
    }
}
