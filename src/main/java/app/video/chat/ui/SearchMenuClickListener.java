/*
 * Opens the search screen on each tap of the menu item, without finishing the camera screen that
 * started it.
 */
package app.video.chat.ui;

import android.content.Intent;
import com.welbero.android.activity.SearchActivity;
import com.welbero.android.activity.CameraActivity;

public class SearchMenuClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public SearchMenuClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(android.view.View view) {
        activity.startActivity(new Intent(activity, SearchActivity.class));
    }
}
