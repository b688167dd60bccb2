package com.welbero.android.activity;

import android.view.View;
import android.widget.Toast;

import com.welbero.android.R;
import com.welbero.android.callback.UserRequestCallback;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;

import java.io.IOException;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

/**
 * Reply to a login POST. Step 1 is the sign-in with the provider's token alone: a known user is
 * logged in, an unknown one (registered false) gets the sign-up form. Step 2 is the sign-up form's
 * submit. A login ends in updateLoginView, which starts the logged-in chain.
 */
public class FacebookLoginRequestCallback implements Callback {

    public final MainActivity activity;
    public final int step;

    public FacebookLoginRequestCallback(MainActivity activity, int step) {
        this.activity = activity;
        this.step = step;
    }

    @Override
    public void onResponse(Call call, Response response) {
        String message = null;
        try {
            JSONObject json = new JSONObject(response.body().string());
            JSONObject data = json.optJSONObject("data");
            if (json.getBoolean("status")) {
                AppSession.getInstance().authToken = data.getString("token");
                UserRequestCallback.setUser(data.getJSONObject("user"));
                activity.runOnUiThread(() -> MainActivity.updateLoginView(activity));
                return;
            }
            if (step == 1 && data != null && !data.optBoolean("registered", true)) {
                activity.runOnUiThread(this::showForm);
                return;
            }
            message = json.getJSONObject("error").optString("message", null);
        } catch (Exception e) {
            e.printStackTrace();
        }
        fail(message);
    }

    @Override
    public void onFailure(Call call, IOException e) {
        fail(null);
    }

    /** Shows the sign-up form; an e-mail the provider gave stays fixed. */
    public void showForm() {
        activity.loginSocialLayout.setVisibility(View.GONE);
        activity.loginProgress.setVisibility(View.GONE);
        activity.loginFormLayout.setVisibility(View.VISIBLE);
        activity.emailInput.setEnabled(activity.emailInput.length() == 0);
    }

    /** Step 1 goes back to the provider buttons, step 2 lets the form be sent again. */
    private void fail(final String message) {
        activity.runOnUiThread(() -> {
            if (step == 2) {
                activity.loginFormProgress.setVisibility(View.GONE);
                activity.loginFormButton.setVisibility(View.VISIBLE);
            } else {
                MainActivity.updateLoginView(activity);
            }
            Toast.makeText(activity, message != null ? message : activity.getString(R.string.login_error), Toast.LENGTH_LONG).show();
        });
    }
}
