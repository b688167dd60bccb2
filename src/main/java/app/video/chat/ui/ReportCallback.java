/*
 * Handles the server's answer to a report request: a true status hides the report button on the UI
 * thread, and any other answer leaves the button as it is.
 */
package app.video.chat.ui;

import android.view.View;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

import org.json.JSONObject;
import com.welbero.android.activity.CameraActivity;

public class ReportCallback implements Callback {
    private final CameraActivity activity;

    public ReportCallback(CameraActivity activity) {
        this.activity = activity;
    }

    /** Once the server has the report, the peer cannot be reported again in this match. */
    @Override
    public void onResponse(Call call, Response response) throws IOException {
        try {
            // optBoolean gives false when status is missing, so only an explicit true hides the
            // button; a body that is not JSON is only logged.
            if (new JSONObject(response.body().string()).optBoolean("status")) {
                activity.runOnUiThread(() -> activity.reportButton.setVisibility(View.GONE));
            }
        } catch (org.json.JSONException e) {
            e.printStackTrace();
        } finally {
            response.close();
        }
    }

    @Override
    public void onFailure(Call call, IOException e) {
        e.printStackTrace();
    }
}
