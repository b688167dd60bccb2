package app.chat.core.util;

import java.util.Calendar;
import java.util.Date;

/**
 * Date helpers for the chat screen; one unit is one second (the typing notification is sent at
 * most once every two).
 */
public final class DateUtils {

    private DateUtils() {
    }

    public static Date now() {
        return new Date();
    }

    public static Date addUnits(Date date, int units) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        calendar.add(Calendar.SECOND, units);
        return calendar.getTime();
    }
}
