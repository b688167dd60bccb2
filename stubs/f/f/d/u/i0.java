// Stands in for com.google.firebase.messaging.RemoteMessage under its obfuscated name: wraps the real (final) message.
package f.f.d.u;

import com.google.firebase.messaging.RemoteMessage;

import java.util.Map;

public final class i0 {

    private final RemoteMessage message;

    public i0(RemoteMessage message) {
        this.message = message;
    }

    /** getData() */
    public Map<String, String> k() {
        return message.getData();
    }
}
