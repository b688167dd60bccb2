// Stands in for androidx.core.app.NotificationCompat.BigTextStyle under its obfuscated name.
package d.i.e;

import androidx.core.app.NotificationCompat;

public class h_2 extends NotificationCompat.BigTextStyle {

    /** bigText(CharSequence) */
    public h_2 d(CharSequence text) {
        bigText(text);
        return this;
    }
}
