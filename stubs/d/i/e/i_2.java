// Stands in for androidx.core.app.NotificationCompat.Builder under its obfuscated name: a real Builder whose fields the callers set.
package d.i.e;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.graphics.Bitmap;

import androidx.core.app.NotificationCompat;

public class i_2 extends NotificationCompat.Builder {

    /** mNotification: its icon and defaults are taken at a(). */
    public final Notification y = new Notification();
    /** mPriority */
    public int j;
    /** mGroupKey */
    public String m;
    /** mGroupSummary */
    public boolean n;
    /** mContentIntent */
    public PendingIntent g;
    /** mCategory */
    public String p;

    public i_2(Context context, String channelId) {
        super(context, channelId);
    }

    /** setLargeIcon(Bitmap) */
    public i_2 f(Bitmap icon) {
        setLargeIcon(icon);
        return this;
    }

    /** setContentTitle */
    public i_2 e(CharSequence title) {
        setContentTitle(title);
        return this;
    }

    /** setContentText */
    public i_2 d(CharSequence text) {
        setContentText(text);
        return this;
    }

    /** setStyle */
    public i_2 g(NotificationCompat.Style style) {
        setStyle(style);
        return this;
    }

    /** setAutoCancel */
    public i_2 c(boolean autoCancel) {
        setAutoCancel(autoCancel);
        return this;
    }

    /** build() */
    public Notification a() {
        setSmallIcon(y.icon);
        setDefaults(y.defaults);
        setPriority(j);
        setGroup(m);
        setGroupSummary(n);
        setContentIntent(g);
        setCategory(p);
        return build();
    }
}
