package com.welbero.android.activity;

/**
 * Reply to a Google login POST; the same steps as FacebookLoginRequestCallback.
 */
public class GoogleLoginRequestCallback extends FacebookLoginRequestCallback {

    public GoogleLoginRequestCallback(MainActivity activity, int step) {
        super(activity, step);
    }
}
