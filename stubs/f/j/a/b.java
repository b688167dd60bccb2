// Stands in for the login-buttons library's colour resources (R.color): the buttons' background colours.
package f.j.a;

import com.welbero.android.R;

public final class b {

    public static final int facebook = R.color.login_button_facebook;
    public static final int google = R.color.login_button_google;

    private b() {
    }
}
