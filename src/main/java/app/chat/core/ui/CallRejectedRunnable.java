package app.chat.core.ui;

import android.app.Activity;
import android.widget.Toast;

import com.welbero.android.R;

/**
 * Tells the user that the chat partner rejected the video call. Runs on the UI thread.
 */
public class CallRejectedRunnable implements Runnable {

    private final Activity activity;

    public CallRejectedRunnable(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        Toast.makeText(activity, R.string.chat_call_rejected, Toast.LENGTH_LONG).show();
    }
}
