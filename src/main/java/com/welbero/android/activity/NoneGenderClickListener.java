/*
 * Sets "none" as the form's gender through the shared pick helper, which also unselects the other
 * two pickers and resets the description colour.
 */
package com.welbero.android.activity;

import android.view.View;

/**
 * Picks "none" on the sign-up form.
 */
public class NoneGenderClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public NoneGenderClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MaleGenderClickListener.pick(activity, "none");
    }
}
