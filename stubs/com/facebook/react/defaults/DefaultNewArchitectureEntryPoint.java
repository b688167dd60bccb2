// Stand-in for React Native's com.facebook.react.defaults.DefaultNewArchitectureEntryPoint (no new architecture here).
package com.facebook.react.defaults;

public final class DefaultNewArchitectureEntryPoint {
    public static final boolean fabricEnabled = false;

    private DefaultNewArchitectureEntryPoint() {
    }
}
