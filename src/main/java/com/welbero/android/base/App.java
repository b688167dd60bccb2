package com.welbero.android.base;

import android.app.Application;

/**
 * The application: a singleton holding the app's one event bus.
 */
public class App extends Application {

    private static App instance;

    private final EventBus eventBus = new EventBus();

    public static App getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
    }

    public EventBus getEventBus() {
        return eventBus;
    }
}
