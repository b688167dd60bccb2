// Stands in for com.squareup.picasso.RequestCreator (2.71828) under its obfuscated name: wraps the real one.
package f.k.a;

import android.widget.ImageView;

import com.squareup.picasso.Callback;
import com.squareup.picasso.RequestCreator;

public final class y {

    private final RequestCreator creator;

    y(RequestCreator creator) {
        this.creator = creator;
    }

    /** placeholder(int) */
    public y c(int placeholderResId) {
        creator.placeholder(placeholderResId);
        return this;
    }

    /** into(ImageView, Callback) */
    public void b(ImageView target, Callback callback) {
        creator.into(target, callback);
    }
}
