/*
 * Switches the filter dialog between its two tabs: a tap selects this tab's three views, deselects
 * the matching three of the other tab, tells the adapter which list to show and scrolls the list
 * back to the top.
 */
package app.video.chat.ui;

import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welbero.android.activity.CameraActivity;

/** The region tab of the filter dialog: it is marked selected, the other tab not, and the list shows regions. */
public class RegionFilterClickListener implements View.OnClickListener {
    private final View[] own, other;
    private final CameraActivity owner;
    private final ListView listView;

    public RegionFilterClickListener(CameraActivity activity, ConstraintLayout ownButton, ImageView ownImage, TextView ownText,
                                     ConstraintLayout otherButton, ImageView otherImage, TextView otherText,
                                     CameraActivity owner, ListView listView) {
        own = new View[]{ownButton, ownImage, ownText};
        other = new View[]{otherButton, otherImage, otherText};
        this.owner = owner;
        this.listView = listView;
    }

    /**
     * Passed to showRegions on every tap; true here means the region list.
     */
    protected boolean showsRegions() {
        return true;
    }

    @Override
    public void onClick(View view) {
        // own and other both hold button, image and text in that order, so one index pairs each
        // view with its counterpart on the other tab.
        for (int i = 0; i < own.length; i++) {
            own[i].setSelected(true);
            other[i].setSelected(false);
        }
        owner.filterAdapter.showRegions(showsRegions());
        listView.setSelection(0);
    }
}
