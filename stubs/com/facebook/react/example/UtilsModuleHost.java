// Example host for UtilsModule: does React Native's part (the context with the current activity, calls by name as from JS).
package com.facebook.react.example;

import android.app.Activity;
import android.content.Context;

import com.facebook.react.bridge.ReactApplicationContext;
import com.facebook.react.bridge.ReactMethod;
import com.welbero.android.UtilsModule;

import java.lang.reflect.Method;

public final class UtilsModuleHost {
    private final UtilsModule mModule;

    /** currentActivity may be null: no activity in front. */
    public UtilsModuleHost(Context context, Activity currentActivity) {
        ReactApplicationContext reactContext = new ReactApplicationContext(context);
        reactContext.onHostResume(currentActivity);
        mModule = new UtilsModule(reactContext);
    }

    /** As JS's NativeModules.UtilsModule.method(args...): only methods marked @ReactMethod are reachable. */
    public void call(String method, Object... args) throws Exception {
        for (Method m : mModule.getClass().getMethods()) {
            if (m.getName().equals(method) && m.isAnnotationPresent(ReactMethod.class)) {
                m.invoke(mModule, args);
                return;
            }
        }
        throw new NoSuchMethodException(mModule.getName() + "." + method);
    }
}
