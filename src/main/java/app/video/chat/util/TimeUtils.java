package app.video.chat.util;

import java.text.DateFormat;
import java.text.ParsePosition;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class TimeUtils {

    public static Date now() {
        return new Date();
    }

    /** The server's ISO-8601 UTC time as a local date and time; text that does not parse is returned as it is. */
    public static String formatDate(String isoDate) {
        SimpleDateFormat iso = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss", Locale.US);
        iso.setTimeZone(TimeZone.getTimeZone("UTC"));
        Date date = iso.parse(isoDate, new ParsePosition(0));
        return date == null ? isoDate : DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT).format(date);
    }
}
