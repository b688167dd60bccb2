package com.welbero.android.config;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * Settings the server hands out at /app/config. Until a reply arrives both providers are offered,
 * so the login screen never lacks a way in.
 */
public class AppConfig {

    private static final AppConfig INSTANCE = new AppConfig();

    /** Providers the login screen offers: "facebook", "google". */
    public List<String> loginMethods = new ArrayList<>(Arrays.asList("facebook", "google"));
    /** Read permissions asked at the Facebook login. */
    public List<String> facebookPermissions = new ArrayList<>(Arrays.asList("public_profile", "email", "user_birthday"));

    public static AppConfig getInstance() {
        return INSTANCE;
    }
}
