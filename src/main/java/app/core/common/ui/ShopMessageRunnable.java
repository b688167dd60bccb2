package app.core.common.ui;

import android.view.View;
import android.widget.Toast;

import com.welbero.android.activity.ShopActivity;

// ShopMessageRunnable - Ends the shop's wait: hides the loading view and tells the user the outcome.
public class ShopMessageRunnable implements Runnable {
    private final ShopActivity activity;
    private final int message;

    public ShopMessageRunnable(ShopActivity activity, int message) {
        this.activity = activity;
        this.message = message;
    }

    @Override
    public void run() {
        activity.loadingView.setVisibility(View.GONE);
        Toast.makeText(activity, message, Toast.LENGTH_LONG).show();
    }
}
