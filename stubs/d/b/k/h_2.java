// Stand-in name for androidx.appcompat.app.AppCompatActivity (the obfuscated superclass of the screens).
package d.b.k;

import androidx.appcompat.app.AppCompatActivity;

public class h_2 extends AppCompatActivity {

    /** getSupportActionBar(), wrapped in the obfuscated ActionBar type the screens call. */
    public a s() {
        return new a(getSupportActionBar());
    }
}
