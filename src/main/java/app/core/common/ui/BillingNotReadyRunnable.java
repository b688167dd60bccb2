package app.core.common.ui;

import com.welbero.android.activity.ShopActivity;

// BillingNotReadyRunnable - Billing lost its connection while the shop was open.
public class BillingNotReadyRunnable extends InitialBillingNotReadyRunnable {
    public BillingNotReadyRunnable(ShopActivity activity) {
        super(activity);
    }
}
