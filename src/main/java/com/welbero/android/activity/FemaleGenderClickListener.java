/*
 * Sets the sign-up gender to female through the same pick routine the male option uses.
 */
package com.welbero.android.activity;

import android.view.View;

/**
 * Picks "female" on the sign-up form.
 */
public class FemaleGenderClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public FemaleGenderClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        MaleGenderClickListener.pick(activity, "female");
    }
}
