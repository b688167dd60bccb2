package com.welbero.android.activity;

/**
 * The same mark as MaleGenderAnimatorListener, for the female picker's fade.
 */
public class FemaleGenderAnimatorListener extends MaleGenderAnimatorListener {

    public FemaleGenderAnimatorListener(MainActivity activity) {
        super(activity);
    }
}
