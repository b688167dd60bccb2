/*
 * Passes its Context and AttributeSet, plus the fixed constants b.google and c_2.google_logo, to
 * the superclass constructor and adds nothing else.
 */
package com.torviro.loginbuttons;

import android.content.Context;
import android.util.AttributeSet;

import f.j.a.a;
import f.j.a.b;
import f.j.a.c_2;

public class GoogleButton extends a {

    public GoogleButton(Context context, AttributeSet attrs) {
        super(context, attrs, b.google, c_2.google_logo);
    }

}
