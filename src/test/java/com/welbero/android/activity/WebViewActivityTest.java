package com.welbero.android.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.webkit.WebView;

import com.welbero.android.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowWebView;

@RunWith(RobolectricTestRunner.class)
public class WebViewActivityTest {

    @Test
    public void showsTitleLoadsUrlAndHidesLoadingWhenPageFinishes() {
        Intent intent = new Intent().putExtra("url", "http://127.0.0.1/terms").putExtra("title", "Terms");
        ActivityController<WebViewActivity> controller =
                Robolectric.buildActivity(WebViewActivity.class, intent).setup();
        WebViewActivity activity = controller.get();
        WebView webView = activity.findViewById(R.id.webView);
        ShadowWebView shadow = shadowOf(webView);

        assertEquals("Terms", activity.getTitle().toString());
        assertEquals("Terms", activity.getSupportActionBar().getTitle().toString());
        assertEquals("http://127.0.0.1/terms", shadow.getLastLoadedUrl());
        assertEquals(View.VISIBLE, activity.findViewById(R.id.loadingView).getVisibility());

        shadow.getWebViewClient().onPageFinished(webView, "http://127.0.0.1/terms");
        assertEquals(View.GONE, activity.findViewById(R.id.loadingView).getVisibility());
    }
}
