// Stand-in for the Facebook SDK's CallbackManager: turns the login screen's activity result into a LoginResult.
package com.facebook;

import android.app.Activity;
import android.content.Intent;

import com.facebook.login.LoginResult;

public class CallbackManager {

    /** Request code of the login screen; its result extras are "token", "email" and "birthday". */
    public static final int LOGIN_REQUEST_CODE = 64206;

    public FacebookCallback<LoginResult> loginCallback;

    public static class Factory {
        public static CallbackManager create() {
            return new CallbackManager();
        }
    }

    public boolean onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode != LOGIN_REQUEST_CODE || loginCallback == null)
            return false;

        String token = data == null ? null : data.getStringExtra("token");
        if (resultCode == Activity.RESULT_CANCELED)
            loginCallback.onCancel();
        else if (token == null || token.isEmpty())
            loginCallback.onError(new FacebookException("Login returned no access token."));
        else
            loginCallback.onSuccess(new LoginResult(new AccessToken(token),
                    new AuthenticationToken(new AuthenticationTokenClaims(data.getStringExtra("email"), data.getStringExtra("birthday")))));
        return true;
    }
}
