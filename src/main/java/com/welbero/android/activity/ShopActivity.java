/*
 * Shows the store screen: a list of special products, a list of regular products and the user's
 * diamond count in the custom action bar. loadProducts fetches the product data and hands the
 * response to ShopProductsCallback. The billing connection state is read once from BillingManager
 * when the screen opens, and later changes arrive as bus events in onEvent. Each state or purchase
 * result is turned into a runnable posted to the main thread. The bus subscription made in
 * onCreate lives until onDestroy.
 */
package com.welbero.android.activity;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.os.Bundle;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.constraintlayout.widget.ConstraintLayout;

import com.welbero.android.R;
import com.welbero.android.base.App;

import app.core.common.adapter.ShopProductAdapter;
import app.core.common.adapter.ShopSpecialAdapter;
import app.core.common.billing.BillingManager;
import app.core.common.event.BillingStatusEvent;
import com.welbero.android.event.DiamondsUpdatedEvent;
import app.core.common.event.PurchaseEvent;
import com.welbero.android.api.ApiClient;
import com.welbero.android.api.ApiConfig;
import app.core.common.ui.BillingErrorRunnable;
import app.core.common.ui.BillingNotReadyRunnable;
import app.core.common.ui.BillingReadyRunnable;
import app.core.common.ui.InitialBillingErrorRunnable;
import app.core.common.ui.InitialBillingNotReadyRunnable;
import app.core.common.ui.InitialBillingReadyRunnable;
import app.core.common.ui.PurchaseFailedRunnable;
import app.core.common.ui.PurchaseProcessingRunnable;
import app.core.common.ui.PurchaseSuccessRunnable;
import app.core.common.ui.ShopProductsCallback;
import app.core.common.ui.UpdateDiamondsRunnable;

import io.reactivex.disposables.Disposable;

import okhttp3.Call;
import okhttp3.HttpUrl;
import okhttp3.Request;

public class ShopActivity extends AppCompatActivity {
    // Layout
    public ListView specialProductsList;
    public ListView productsList;

    /**
     * Made visible in onCreate before any billing state is handled.
     */
    public ConstraintLayout loadingView;

    // Data
    public ShopSpecialAdapter specialProductsAdapter;
    public ShopProductAdapter productsAdapter;

    // Custom action bar
    public ImageView closeButton;
    public TextView diamondsLabel;
    public TextView titleLabel;

    // RX
    public Disposable subscription;

    /**
     * Sends a GET to the Google Play shop endpoint. The response is handled by a
     * ShopProductsCallback bound to the given activity.
     */
    public static void loadProducts(ShopActivity activity) {
        Request request = ApiClient.getInstance().newRequestBuilder(true).url(HttpUrl.get(ApiConfig.getBaseUrl() + "/shop/google-play")).build();
        Call call = ApiClient.getInstance().httpClient.newCall(request);
        ShopProductsCallback callback = new ShopProductsCallback(activity);
        call.enqueue(callback);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_shop);

        // configure custom action bar
        getSupportActionBar().setDisplayOptions(ActionBar.DISPLAY_SHOW_CUSTOM);
        getSupportActionBar().setDisplayShowCustomEnabled(true);
        getSupportActionBar().setCustomView(R.layout.custom_action_bar);
        getSupportActionBar().setBackgroundDrawable(new ColorDrawable(Color.WHITE));

        // The custom view exists only after setCustomView has inflated it.
        View view = getSupportActionBar().getCustomView();
        closeButton = view.findViewById(R.id.imageViewClosePage);
        diamondsLabel = view.findViewById(R.id.labelMyDiamonds);
        titleLabel = view.findViewById(R.id.labelTitle);

        loadingView = findViewById(R.id.loadingView);

        specialProductsList = findViewById(R.id.specialProductsListView);
        productsList = findViewById(R.id.productsListView);

        closeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                finish();
            }
        });
        titleLabel.setText(getResources().getString(R.string.shop_page_title));

        loadingView.setVisibility(View.VISIBLE);
        // Called on the main thread, runOnUiThread runs this at once, so the diamond label is
        // filled before the subscription starts.
        runOnUiThread(new UpdateDiamondsRunnable(this));
        // Subscribing before reading the billing state means later state changes arrive through
        // onEvent.
        subscription = App.getInstance().getEventBus().subject.subscribe(this::onEvent, (Throwable e) -> {
            e.printStackTrace();
        });

        // Trigger the UI updates for the current billing state
        if (BillingManager.getInstance(this).state == BillingManager.ConnectionState.READY) {
            runOnUiThread(new InitialBillingReadyRunnable(this));
        } else if (BillingManager.getInstance(this).state == BillingManager.ConnectionState.NOT_READY) {
            runOnUiThread(new InitialBillingNotReadyRunnable(this));
        } else if (BillingManager.getInstance(this).state == BillingManager.ConnectionState.ERROR) {
            runOnUiThread(new InitialBillingErrorRunnable(this));
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // The subscription is disposed only if it is still live.
        if (subscription != null) {
            if (!subscription.isDisposed()) {
                subscription.dispose();
            }
        }
    }

    /**
     * Handles diamond updates, billing status changes and purchase events; any other event is
     * ignored.
     */
    public void onEvent(Object event) {
        if (event instanceof DiamondsUpdatedEvent) {
            runOnUiThread(new UpdateDiamondsRunnable(this));
        } else if (event instanceof BillingStatusEvent) {
            BillingManager.ConnectionState state = ((BillingStatusEvent) event).state;

            if (state == BillingManager.ConnectionState.READY) {
                runOnUiThread(new BillingReadyRunnable(this));
            } else if (state == BillingManager.ConnectionState.NOT_READY) {
                runOnUiThread(new BillingNotReadyRunnable(this));
            } else if (state == BillingManager.ConnectionState.ERROR) {
                runOnUiThread(new BillingErrorRunnable(this));
            }
        } else if (event instanceof PurchaseEvent) {
            PurchaseEvent purchaseEvent = (PurchaseEvent) event;
            BillingManager.PurchaseState state = purchaseEvent.state;

            // PROCESSING shows the processing state. COMPLETED shows success only when resultCode
            // is 0, and failure for any other code; other purchase states are ignored.
            if (state == BillingManager.PurchaseState.PROCESSING) {
                runOnUiThread(new PurchaseProcessingRunnable(this));
            } else if (state == BillingManager.PurchaseState.COMPLETED) {
                if (purchaseEvent.resultCode == 0) {
                    runOnUiThread(new PurchaseSuccessRunnable(this));
                } else {
                    runOnUiThread(new PurchaseFailedRunnable(this));
                }
            }
        }
    }

}
