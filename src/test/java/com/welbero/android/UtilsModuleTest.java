/*
 * Calls native-module methods by name through UtilsModuleHost against a live MainActivity and
 * checks their effects: country names returned through callbacks, FLAG_SECURE on the window, and
 * soft keyboard visibility.
 */
package com.welbero.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;

import com.facebook.react.bridge.Callback;
import com.facebook.react.example.UtilsModuleHost;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@RunWith(RobolectricTestRunner.class)
public class UtilsModuleTest {
    private MainActivity activity;
    private UtilsModuleHost host;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        host = new UtilsModuleHost(activity, activity);
    }

    @Test
    public void displayCountryNameAnswersOnceThroughTheCallback() throws Exception {
        Locale before = Locale.getDefault();
        // The default locale is JVM-wide, so it is set for the English country name and restored
        // in finally for later tests.
        Locale.setDefault(Locale.ENGLISH);
        try {
            List<Object[]> germany = new ArrayList<>();
            host.call("getDisplayCountryName", "DE", (Callback) germany::add);
            List<Object[]> odd = new ArrayList<>();
            host.call("getDisplayCountryName", "Q1", (Callback) odd::add);

            assertEquals(1, germany.size());
            assertEquals("Germany", germany.get(0)[0]);
            assertEquals(1, odd.size());
            assertEquals("Q1", odd.get(0)[0]);
        } finally {
            Locale.setDefault(before);
        }
    }

    @Test
    public void flagSecureIsSetAndClearedOnTheCurrentActivityOnly() throws Exception {
        host.call("addFlagSecure");
        assertTrue(isSecure());
        host.call("clearFlagSecure");
        assertFalse(isSecure());

        // With null as the second argument, addFlagSecure leaves this activity's window untouched.
        new UtilsModuleHost(activity, null).call("addFlagSecure");
        assertFalse(isSecure());
    }

    @Test
    public void showKeyboardToggles() throws Exception {
        InputMethodManager imm = activity.getSystemService(InputMethodManager.class);
        host.call("showKeyboard");
        assertTrue(shadowOf(imm).isSoftInputVisible());
        // A second showKeyboard hides the keyboard again.
        host.call("showKeyboard");
        assertFalse(shadowOf(imm).isSoftInputVisible());
    }

    private boolean isSecure() {
        // True when FLAG_SECURE is among the window's layout flags.
        return (activity.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_SECURE) != 0;
    }
}
