package com.welbero.android.activity;

import com.google.android.gms.auth.api.signin.GoogleSignInAccount;

/**
 * Reply to the sign-in with a Google account's ID token. A new user's form gets the account's
 * token and e-mail; Google gives no birthday.
 */
public class GoogleSignInRequestCallback extends GoogleLoginRequestCallback {

    public final GoogleSignInAccount account;

    public GoogleSignInRequestCallback(MainActivity activity, GoogleSignInAccount account) {
        super(activity, 1);
        this.account = account;
    }

    @Override
    public void showForm() {
        activity.accessToken = account.getIdToken();
        activity.emailInput.setText(account.getEmail());
        super.showForm();
    }
}
