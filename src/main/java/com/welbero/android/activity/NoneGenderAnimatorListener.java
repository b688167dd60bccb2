package com.welbero.android.activity;

/**
 * The same mark as MaleGenderAnimatorListener, for the none picker's fade.
 */
public class NoneGenderAnimatorListener extends MaleGenderAnimatorListener {

    public NoneGenderAnimatorListener(MainActivity activity) {
        super(activity);
    }
}
