package app.core.common.ui;

import com.welbero.android.activity.ShopActivity;

// PurchaseProcessingRunnable - A purchase is under way: the loading view shows until it completes.
public class PurchaseProcessingRunnable extends InitialBillingNotReadyRunnable {
    public PurchaseProcessingRunnable(ShopActivity activity) {
        super(activity);
    }
}
