// Stands in for androidx.core.app.NotificationManagerCompat under its obfuscated name: wraps the real one.
package d.i.e;

import android.app.Notification;
import android.content.Context;

import androidx.core.app.NotificationManagerCompat;

public final class m_2 {

    private final NotificationManagerCompat manager;

    /** NotificationManagerCompat.from(Context) */
    public m_2(Context context) {
        this.manager = NotificationManagerCompat.from(context);
    }

    /** notify(int, Notification) */
    public void b(int id, Notification notification) {
        manager.notify(id, notification);
    }
}
