/*
 * A clickable span that opens an API page in WebViewActivity. It passes the full URL as the "url"
 * extra and the link label as the "title" extra. The path is "/terms" unless a class in this
 * package passes its own.
 */
package com.welbero.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.text.style.ClickableSpan;
import android.view.View;

import com.welbero.android.api.ApiConfig;

/**
 * Link to the terms of service: opens the page in WebViewActivity, titled with the link's label.
 */
public class TermsOfServiceSpan extends ClickableSpan {

    public final Activity activity;
    public final String label;
    private final String path;

    public TermsOfServiceSpan(Activity activity, String label) {
        this(activity, label, "/terms");
    }

    /**
     * path must start with "/", because it is appended as-is to the base URL.
     */
    TermsOfServiceSpan(Activity activity, String label, String path) {
        this.activity = activity;
        this.label = label;
        this.path = path;
    }

    @Override
    public void onClick(View widget) {
        activity.startActivity(new Intent(activity, WebViewActivity.class)
                .putExtra("url", ApiConfig.getBaseUrl() + path)
                .putExtra("title", label));
    }
}
