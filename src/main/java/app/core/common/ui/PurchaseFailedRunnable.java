package app.core.common.ui;

import com.welbero.android.R;
import com.welbero.android.activity.ShopActivity;

// PurchaseFailedRunnable - The purchase was not paid or not credited.
public class PurchaseFailedRunnable extends ShopMessageRunnable {
    public PurchaseFailedRunnable(ShopActivity activity) {
        super(activity, R.string.shop_purchase_failed);
    }
}
