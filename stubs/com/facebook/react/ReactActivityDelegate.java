// Stand-in for React Native's com.facebook.react.ReactActivityDelegate: shows an empty root where the JS app would render.
package com.facebook.react;

import android.app.Activity;
import android.os.Bundle;
import android.widget.FrameLayout;

public class ReactActivityDelegate {
    private final Activity mActivity;

    /** No JS runs here, so the component named mainComponentName is not started. */
    public ReactActivityDelegate(ReactActivity activity, String mainComponentName) {
        mActivity = activity;
    }

    public void onCreate(Bundle savedInstanceState) {
        mActivity.setContentView(new FrameLayout(mActivity));
    }
}
