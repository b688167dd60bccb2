// Stand-in for the worldCountryData library's World: the flag drawable of a country's ISO code, from the app's flag_<code> drawables, else the globe.
package com.blongho.country_data;

import android.content.Context;

import java.util.Locale;

public final class World {

    private static Context context;

    public static void init(Context context) {
        World.context = context.getApplicationContext();
    }

    public static int getFlagOf(String countryCode) {
        int flag = countryCode == null ? 0
                : context.getResources().getIdentifier("flag_" + countryCode.toLowerCase(Locale.ROOT), "drawable", context.getPackageName());
        return flag != 0 ? flag : context.getResources().getIdentifier("globe", "drawable", context.getPackageName());
    }
}
