/*
 * Backs out of the match filter dialog by copying the snapshot fields kept on the preferences
 * singleton back into the live region and gender values, then dismissing the dialog.
 */
package app.video.chat.ui;

import android.view.View;

import com.welbero.android.activity.CameraActivity;

import app.video.chat.session.MatchPreferences;

/** Puts back the preferences the dialog opened with, and closes it. */
public class FilterCancelClickListener implements View.OnClickListener {
    private final CameraActivity activity;
    private final f.a.a.g_2 dialog;

    public FilterCancelClickListener(CameraActivity activity, f.a.a.g_2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        // The saved fields must have been filled when the dialog opened; if they are still null,
        // null is written into the live preferences.
        MatchPreferences.getInstance().setRegionPreference(MatchPreferences.getInstance().savedRegionPreference);
        MatchPreferences.getInstance().setGenderPreference(MatchPreferences.getInstance().savedGenderPreference);
        dialog.dismiss();
    }
}
