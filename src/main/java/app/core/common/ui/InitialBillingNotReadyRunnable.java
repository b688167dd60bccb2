package app.core.common.ui;

import android.view.View;

import com.welbero.android.activity.ShopActivity;

// InitialBillingNotReadyRunnable - Billing is not connected yet: the loading view shows until it is.
public class InitialBillingNotReadyRunnable implements Runnable {
    private final ShopActivity activity;

    public InitialBillingNotReadyRunnable(ShopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.loadingView.setVisibility(View.VISIBLE);
    }
}
