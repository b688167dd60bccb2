/*
 * Turns product JSON objects into list rows. getView reuses or inflates the row layout chosen at
 * construction, writes the formatted diamond count into labelProductDiamonds, and makes a tap
 * start BillingManager.purchase with the product's product_id. The protected constructor lets a
 * subclass supply another layout that has the same label view.
 */
package app.core.common.adapter;

import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import com.welbero.android.R;
import com.welbero.android.activity.ShopActivity;

import org.json.JSONObject;

import java.util.List;

import app.core.common.billing.BillingManager;

// ShopProductAdapter - Rows of the diamond products; a tap starts the purchase of that product.
public class ShopProductAdapter extends ArrayAdapter<JSONObject> {
    private final ShopActivity activity;
    private final int rowLayout;

    public ShopProductAdapter(ShopActivity activity, List<JSONObject> products) {
        this(activity, products, R.layout.row_shop_product);
    }

    protected ShopProductAdapter(ShopActivity activity, List<JSONObject> products, int rowLayout) {
        super(activity, rowLayout, products);
        this.activity = activity;
        this.rowLayout = rowLayout;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A recycled row is rebound in full, click listener included, so a reused row buys the
        // product it now shows.
        View row = convertView != null ? convertView : LayoutInflater.from(activity).inflate(rowLayout, parent, false);
        JSONObject product = getItem(position);
        ((TextView) row.findViewById(R.id.labelProductDiamonds)).setText(activity.getString(R.string.shop_product_diamonds, product.optInt("diamonds")));
        // The singleton is fetched on each tap, so it is created here if nothing created it
        // earlier.
        row.setOnClickListener(v -> BillingManager.getInstance(activity).purchase(activity, product.optString("product_id")));
        return row;
    }
}
