/*
 * Reuses all of RegionFilterClickListener's tab-switching behavior for the gender tab. The only
 * difference is the hook that tells the parent which data the shared list view should display.
 */
package app.video.chat.ui;

import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.constraintlayout.widget.ConstraintLayout;

import com.welbero.android.activity.CameraActivity;

/** The gender tab of the filter dialog: as the region tab, with the list showing genders. */
public class GenderFilterClickListener extends RegionFilterClickListener {

    public GenderFilterClickListener(CameraActivity activity, ConstraintLayout ownButton, ImageView ownImage, TextView ownText,
                                     ConstraintLayout otherButton, ImageView otherImage, TextView otherText,
                                     CameraActivity owner, ListView listView) {
        super(activity, ownButton, ownImage, ownText, otherButton, otherImage, otherText, owner, listView);
    }

    /**
     * Returning false makes the inherited click handling fill the list with gender choices instead
     * of regions.
     */
    @Override
    protected boolean showsRegions() {
        return false;
    }
}
