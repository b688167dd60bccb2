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
import l.f_2;
import l.g_2;
import l.i0;

// ShopProductsCallback - Lists the products of /shop/google-play, special offers apart, and hides the loading view.
public class ShopProductsCallback implements g_2 {
    private final ShopActivity activity;

    public ShopProductsCallback(ShopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void b(f_2 call, IOException e) {
        activity.runOnUiThread(this::showError);
    }

    @Override
    public void a(f_2 call, i0 response) {
        List<JSONObject> special = new ArrayList<>();
        List<JSONObject> products = new ArrayList<>();
        try {
            JSONObject json = new JSONObject(response.s.o());
            JSONArray array = json.getBoolean("status") ? json.getJSONObject("data").getJSONArray("products") : new JSONArray();
            for (int i = 0; i < array.length(); i++) {
                JSONObject product = array.getJSONObject(i);
                (product.optBoolean("special") ? special : products).add(product);
            }
        } catch (Exception e) {
            e.printStackTrace();
            activity.runOnUiThread(this::showError);
            return;
        }
        activity.runOnUiThread(() -> {
            activity.specialProductsAdapter = new ShopSpecialAdapter(activity, special);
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
