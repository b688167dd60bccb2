// Stand-in name for androidx.appcompat.app.ActionBar: hands each call on to the real action bar.
package d.b.k;

import android.graphics.drawable.Drawable;
import android.view.View;

import androidx.appcompat.app.ActionBar;

public class a {
    private final ActionBar bar;

    a(ActionBar bar) {
        this.bar = bar;
    }

    public void p(int options) {
        bar.setDisplayOptions(options);
    }

    public void q(boolean showCustom) {
        bar.setDisplayShowCustomEnabled(showCustom);
    }

    public void n(int layoutRes) {
        bar.setCustomView(layoutRes);
    }

    public void m(Drawable background) {
        bar.setBackgroundDrawable(background);
    }

    public View d() {
        return bar.getCustomView();
    }
}
