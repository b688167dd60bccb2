// Stands in for androidx.core.content.ContextCompat under its obfuscated name.
package d.i.f;

import android.content.Context;

import androidx.core.content.ContextCompat;

public final class a {

    private a() {
    }

    /** getColor(Context, int) */
    public static int c(Context context, int id) {
        return ContextCompat.getColor(context, id);
    }
}
