/*
 * Checks that MainActivity starts with its splash dialog showing and ignores saved state. An
 * earlier instance registers a "probe" provider and saves its state, yet the new instance built
 * from that bundle restores nothing under "probe".
 */
package com.welbero.android;

import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {
    @Test
    public void startsWithSplashShowingAndNoSavedStateRestored() {
        ActivityController<MainActivity> previous = Robolectric.buildActivity(MainActivity.class).setup();
        previous.get().getSavedStateRegistry().registerSavedStateProvider("probe", Bundle::new);
        Bundle saved = new Bundle();
        previous.saveInstanceState(saved);

        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup(saved).get();

        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        // Null means the saved entry never reached the new instance's registry.
        assertNull(activity.getSavedStateRegistry().consumeRestoredStateForKey("probe"));
    }
}
