// Stands in for com.squareup.picasso.Picasso (2.71828) under its obfuscated name: hands on to Picasso.get().
package f.k.a;

import com.squareup.picasso.Picasso;

public final class u {

    private final Picasso picasso;

    private u(Picasso picasso) {
        this.picasso = picasso;
    }

    /** Picasso.get() */
    public static u d() {
        return new u(Picasso.get());
    }

    /** load(String) */
    public y e(String path) {
        return new y(picasso.load(path));
    }
}
