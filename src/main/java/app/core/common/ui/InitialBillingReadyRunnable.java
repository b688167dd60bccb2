package app.core.common.ui;

import android.view.View;

import com.welbero.android.activity.ShopActivity;

// InitialBillingReadyRunnable - Billing is ready: load the products once; the loading view stays until they show,
// and goes where they are already shown.
public class InitialBillingReadyRunnable implements Runnable {
    private final ShopActivity activity;

    public InitialBillingReadyRunnable(ShopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        if (activity.productsAdapter == null) {
            ShopActivity.loadProducts(activity);
        } else {
            activity.loadingView.setVisibility(View.GONE);
        }
    }
}
