package app.core.common.ui;

import com.welbero.android.activity.ShopActivity;

// BillingErrorRunnable - Billing failed while the shop was open.
public class BillingErrorRunnable extends InitialBillingErrorRunnable {
    public BillingErrorRunnable(ShopActivity activity) {
        super(activity);
    }
}
