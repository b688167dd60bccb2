package app.core.common.ui;

import com.welbero.android.R;
import com.welbero.android.activity.ShopActivity;

// InitialBillingErrorRunnable - Billing is unavailable: nothing can be bought.
public class InitialBillingErrorRunnable extends ShopMessageRunnable {
    public InitialBillingErrorRunnable(ShopActivity activity) {
        super(activity, R.string.shop_billing_error);
    }
}
