package com.welbero.android.activity;

/** Back on the camera screen: it is the root of the signed-in app, so the press is consumed and nothing closes. */
public class BackPressHandler {

    public static void handle() {
    }
}
