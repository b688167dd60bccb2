package com.welbero.android.activity;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;

import androidx.core.content.ContextCompat;

import com.welbero.android.R;

/**
 * Runs with the fade that points at the gender pickers when the form is sent without a gender:
 * the pickers' description turns to the error colour until a gender is picked.
 */
public class MaleGenderAnimatorListener extends AnimatorListenerAdapter {

    public final MainActivity activity;

    public MaleGenderAnimatorListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onAnimationStart(Animator animation) {
        activity.genderPickerDescription.setTextColor(ContextCompat.getColor(activity, R.color.colorGenderMissing));
    }
}
