/*
 * Receives the result of a token request task and, on success, posts the token as {"token": ...}
 * through ApiClient's shared client. The reply is closed unread, and every failure only logs a
 * warning.
 */
package app.video.chat.push;

import android.util.Log;

import com.google.android.gms.tasks.OnCompleteListener;
import com.google.android.gms.tasks.Task;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiRequests;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.RequestBody;
import okhttp3.Response;

import org.json.JSONObject;

/** Sends the device's messaging token to the server (POST /user/fcm-token), so pushes reach this device. */
public class TokenCompleteListener implements OnCompleteListener<String> {
    private static final String TAG = "TokenCompleteListener";

    @Override
    public void onComplete(Task<String> task) {
        // A failed task or a null result ends here without sending any request.
        if (!task.isSuccessful() || task.getResult() == null) {
            Log.w(TAG, "No messaging token", task.getException());
            return;
        }
        try {
            RequestBody body = RequestBody.create(ApiClient.getJsonMediaType(),
                    new JSONObject().put("token", task.getResult()).toString());
            ApiClient.getInstance().httpClient.newCall(ApiClient.getInstance().newRequestBuilder(true)
                    .url(ApiRequests.url("/user/fcm-token")).post(body).build()).enqueue(new Callback() {
                @Override
                public void onResponse(Call call, Response response) {
                    // Closing releases the connection; the status of the reply is not checked.
                    response.close();
                }

                @Override
                public void onFailure(Call call, IOException e) {
                    Log.w(TAG, "Token not sent", e);
                }
            });
        } catch (Exception e) {
            // Catches a JSON error or any exception raised while building or enqueuing the call.
            Log.w(TAG, "Token not sent", e);
        }
    }
}
