/*
 * Shows the web page named by the intent's "url" extra, with the "title" extra as the screen
 * title. The loading view is hidden when a page finishes loading.
 */
package com.welbero.android.activity;

import android.os.Bundle;
import android.view.View;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import androidx.appcompat.app.AppCompatActivity;

import com.welbero.android.R;

public class WebViewActivity extends AppCompatActivity {

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_web_view);

        WebView webView = findViewById(R.id.webView);
        String url = getIntent().getStringExtra("url");
        String title = getIntent().getStringExtra("title");
        this.setTitle(title);
        WebSettings webSettings = webView.getSettings();
        // The cache is not used, so the page is always fetched from the network.
        webSettings.setCacheMode(WebSettings.LOAD_NO_CACHE);
        webSettings.setJavaScriptEnabled(true);
        webSettings.setDomStorageEnabled(true);
        webView.setHorizontalScrollBarEnabled(false);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // Returning true stops the WebView from loading links tapped inside the page, so
                // it stays on the first page.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                // The loading view is hidden when the first page finishes; later finishes only
                // hide it again.
                findViewById(R.id.loadingView).setVisibility(View.GONE);
            }
        });
        webView.loadUrl(url);
    }
}
