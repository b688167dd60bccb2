package app.video.chat.event;

import org.json.JSONObject;

/**
 * A failed search. Codes: 1 region preference, 2 gender preference, 3 system, 4 not enough
 * diamonds, 5 no match found, 6 user restricted (data holds "reason" and "end_date").
 */
public class MatchErrorEvent {
    public final int code;
    public final JSONObject data;

    public MatchErrorEvent(int code, JSONObject data) {
        this.code = code;
        this.data = data;
    }
}
