package app.core.common.adapter;

import com.welbero.android.R;
import com.welbero.android.activity.ShopActivity;

import org.json.JSONObject;

import java.util.List;

// ShopSpecialAdapter - Rows of the special offers, drawn in their own highlighted row.
public class ShopSpecialAdapter extends ShopProductAdapter {
    public ShopSpecialAdapter(ShopActivity activity, List<JSONObject> products) {
        super(activity, products, R.layout.row_shop_special);
    }
}
