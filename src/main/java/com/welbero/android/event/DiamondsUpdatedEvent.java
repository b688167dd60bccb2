package com.welbero.android.event;

/**
 * Posted after AppSession.diamonds changed; the screens read the new balance from the session.
 */
public class DiamondsUpdatedEvent {
}
