package com.welbero.android.activity;

import android.view.View;

import androidx.core.content.ContextCompat;

import com.welbero.android.R;

/**
 * Picks "male" on the sign-up form.
 */
public class MaleGenderClickListener implements View.OnClickListener {

    public final MainActivity activity;

    public MaleGenderClickListener(MainActivity activity) {
        this.activity = activity;
    }

    @Override
    public void onClick(View view) {
        pick(activity, "male");
    }

    /** Sets the form's gender, marks its picker alone as selected and clears the missing-gender mark. */
    static void pick(MainActivity activity, String gender) {
        activity.gender = gender;
        activity.maleGenderLayout.setSelected(gender.equals("male"));
        activity.femaleGenderLayout.setSelected(gender.equals("female"));
        activity.noneGenderLayout.setSelected(gender.equals("none"));
        activity.genderPickerDescription.setTextColor(ContextCompat.getColor(activity, R.color.colorGenderDescription));
    }
}
