/*
 * Passes its Context and AttributeSet, plus the fixed constants b.facebook and c_2.fb_logo, to the
 * superclass constructor and adds nothing else.
 */
package com.torviro.loginbuttons;

import android.content.Context;
import android.util.AttributeSet;

import f.j.a.a;
import f.j.a.b;
import f.j.a.c_2;

public class FacebookButton extends a {

    public FacebookButton(Context context, AttributeSet attrs) {
        super(context, attrs, b.facebook, c_2.fb_logo);
    }

}
