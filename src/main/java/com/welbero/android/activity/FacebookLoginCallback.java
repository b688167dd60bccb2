/*
 * Turns a Facebook login result into a backend sign-in: it stores the token and birthday, fills
 * the e-mail field, swaps the provider buttons for a spinner and posts the token, and
 * FacebookLoginRequestCallback at step 1 takes the reply. Cancel and error both return to the
 * login view.
 */
package com.welbero.android.activity;

import android.view.View;
import android.widget.Toast;

import com.facebook.AuthenticationTokenClaims;
import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginResult;
import com.welbero.android.R;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import com.welbero.android.session.AppSession;

import org.json.JSONObject;

import okhttp3.Request;
import okhttp3.RequestBody;

/**
 * Result of the Facebook login. The token, e-mail and birthday are kept for the sign-up form, then
 * the token is sent to /auth/login-facebook.
 */
public class FacebookLoginCallback implements FacebookCallback<LoginResult> {

    public final MainActivity activity;

    public FacebookLoginCallback(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onSuccess(LoginResult result) {
        AuthenticationTokenClaims claims = result.getAuthenticationToken().getClaims();
        activity.accessToken = result.getAccessToken().getToken();
        activity.birthday = claims.getUserBirthday();
        // An e-mail taken from the claims is later locked in the sign-up form, because showForm
        // enables the field only when it is empty.
        activity.emailInput.setText(claims.getEmail());
        // The result arrives before onResume, which restores the stored values: store these first.
        AppSession.getInstance().getPreferences().edit()
                .putString("login_access_token", activity.accessToken)
                .putString("login_birthday", activity.birthday)
                .apply();

        // INVISIBLE keeps the buttons' space in the layout while the spinner shows, until the
        // reply's callback redraws the login view or shows the form.
        activity.loginProgress.setVisibility(View.VISIBLE);
        activity.facebookButton.setVisibility(View.INVISIBLE);
        activity.googleButton.setVisibility(View.INVISIBLE);

        JSONObject params = new JSONObject();
        try {
            params.put("device_id", AppSession.getInstance().deviceId);
            params.put("token", activity.accessToken);
        } catch (Exception e) {
            e.printStackTrace();
        }
        Request request = ApiClient.getInstance().newRequestBuilder(true)
                .url(ApiConfig.getBaseUrl() + "/auth/login-facebook")
                .post(RequestBody.create(ApiClient.getJsonMediaType(), params.toString()))
                .build();
        // Step 1 is the sign-in with the token alone; an unregistered user comes back as the
        // sign-up form.
        ApiClient.getInstance().httpClient.newCall(request).enqueue(new FacebookLoginRequestCallback(activity, 1));
    }

    @Override
    public void onCancel() {
        MainActivity.updateLoginView(activity);
    }

    @Override
    public void onError(FacebookException error) {
        MainActivity.updateLoginView(activity);
        // Unlike cancel, an error also tells the user with a long toast.
        Toast.makeText(activity, R.string.login_error, Toast.LENGTH_LONG).show();
    }
}
