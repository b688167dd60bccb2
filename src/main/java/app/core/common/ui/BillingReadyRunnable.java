package app.core.common.ui;

import com.welbero.android.activity.ShopActivity;

// BillingReadyRunnable - Billing became ready while the shop was open.
public class BillingReadyRunnable extends InitialBillingReadyRunnable {
    public BillingReadyRunnable(ShopActivity activity) {
        super(activity);
    }
}
