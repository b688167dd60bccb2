package app.core.common.ui;

import com.welbero.android.R;
import com.welbero.android.activity.ShopActivity;

// PurchaseSuccessRunnable - The purchase went through; the balance follows by DiamondsUpdatedEvent.
public class PurchaseSuccessRunnable extends ShopMessageRunnable {
    public PurchaseSuccessRunnable(ShopActivity activity) {
        super(activity, R.string.shop_purchase_success);
    }
}
