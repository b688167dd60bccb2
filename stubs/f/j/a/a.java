// Stands in for the login-buttons library's base button: a button in the given colour with the given logo beside its text.
package f.j.a;

import android.content.Context;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.util.AttributeSet;

import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.core.view.ViewCompat;

public class a extends AppCompatButton {

    public a(Context context, AttributeSet attrs, int colorRes, int logoRes) {
        super(context, attrs);
        ViewCompat.setBackgroundTintList(this, ColorStateList.valueOf(ContextCompat.getColor(context, colorRes)));
        setTextColor(Color.WHITE);
        setCompoundDrawablesWithIntrinsicBounds(logoRes, 0, 0, 0);
        setCompoundDrawablePadding(Math.round(8 * getResources().getDisplayMetrics().density));
    }
}
