// Stands in for the login-buttons library's drawable resources (R.drawable): the buttons' logos.
package f.j.a;

import com.welbero.android.R;

public final class c_2 {

    public static final int fb_logo = R.drawable.fb_logo;
    public static final int google_logo = R.drawable.google_logo;

    private c_2() {
    }
}
