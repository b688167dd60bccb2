// Stand-in for Google Sign-In's GoogleSignIn: reads the account from the sign-in screen's result.
package com.google.android.gms.auth.api.signin;

import android.app.Activity;
import android.content.Intent;

import com.google.android.gms.common.api.ApiException;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class GoogleSignIn {

    /** Status codes of GoogleSignInStatusCodes. */
    static final int SIGN_IN_FAILED = 12500, SIGN_IN_CANCELLED = 12501;

    /**
     * Ignores the activity, which the library's client is built with.
     */
    public static GoogleSignInClient getClient(Activity activity, GoogleSignInOptions options) {
        return new GoogleSignInClient(options);
    }

    public static Task<GoogleSignInAccount> getSignedInAccountFromIntent(Intent data) {
        if (data == null)
            return Tasks.forException(new ApiException(new Status(SIGN_IN_CANCELLED)));
        String idToken = data.getStringExtra("id_token");
        if (idToken == null || idToken.isEmpty())
            return Tasks.forException(new ApiException(new Status(SIGN_IN_FAILED)));
        return Tasks.forResult(new GoogleSignInAccount(idToken, data.getStringExtra("email")));
    }
}
