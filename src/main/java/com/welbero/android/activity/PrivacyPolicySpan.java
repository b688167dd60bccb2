package com.welbero.android.activity;

import android.app.Activity;

/**
 * Link to the privacy policy, opened like the terms of service.
 */
public class PrivacyPolicySpan extends TermsOfServiceSpan {

    public PrivacyPolicySpan(Activity activity, String label) {
        super(activity, label, "/privacy");
    }
}
