/*
 * OkHttp callback for the shop's product request. onResponse splits the data.products array into
 * special and regular lists by each product's special flag. Then, on the UI thread, it installs a
 * ShopSpecialAdapter and a ShopProductAdapter on their lists and hides the loading view. A network
 * failure or parse error instead hides the loading view and shows a toast, and leaves
 * productsAdapter as it was. InitialBillingReadyRunnable checks productsAdapter for null to decide
 * whether to load again.
 */
package app.core.common.ui;

import android.view.View;
import android.widget.Toast;

import com.welbero.android.R;
import com.welbero.android.activity.ShopActivity;

import org.json.JSONArray;
import org.json.JSONObject;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.core.common.adapter.ShopProductAdapter;
import app.core.common.adapter.ShopSpecialAdapter;
import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.Response;

// ShopProductsCallback - Lists the products of /shop/google-play, special offers apart, and hides the loading view.
public class ShopProductsCallback implements Callback {
    private final ShopActivity activity;

    public ShopProductsCallback(ShopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onFailure(Call call, IOException e) {
        // Callbacks run off the main thread, so view work is posted to it.
        activity.runOnUiThread(this::showError);
    }

    @Override
    public void onResponse(Call call, Response response) {
        List<JSONObject> special = new ArrayList<>();
        List<JSONObject> products = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response.body().string());
            // A false status gives an empty array, so the shop shows two empty lists, not the
            // error toast.
            JSONArray array = json.getBoolean("status") ? json.getJSONObject("data").getJSONArray("products") : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                // optBoolean returns false when special is missing, so such a product goes to the
                // regular list.
                JSONObject product = array.getJSONObject(i);
                (product.optBoolean("special") ? special : products).add(product);
            }
        } catch (Exception e) {
            // Any exception, a missing data or products key included, discards the products read
            // so far.
            e.printStackTrace();
            activity.runOnUiThread(this::showError);
            return;
        }
        // The adapters are assigned on the UI thread, where the billing runnables read
        // productsAdapter.
        activity.runOnUiThread(() -> {
            activity.specialProductsAdapter = new ShopSpecialAdapter(activity, special);
            // A non-null productsAdapter is what later marks the products as loaded.
            activity.productsAdapter = new ShopProductAdapter(activity, products);
            activity.specialProductsList.setAdapter(activity.specialProductsAdapter);
            activity.productsList.setAdapter(activity.productsAdapter);
            activity.loadingView.setVisibility(View.GONE);
        });
    }

    private void showError() {
        activity.loadingView.setVisibility(View.GONE);
        Toast.makeText(activity, R.string.shop_products_error, Toast.LENGTH_LONG).show();
    }
}
