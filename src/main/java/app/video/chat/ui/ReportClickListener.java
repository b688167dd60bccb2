package app.video.chat.ui;


import com.welbero.android.activity.CameraActivity;

public class ReportClickListener implements android.view.View.OnClickListener {
    private final CameraActivity activity;

    public ReportClickListener(CameraActivity activity) {
        this.activity = activity;
    }

    /** Reports the current peer; the button goes once the server has the report (ReportCallback). */
    @Override
    public void onClick(android.view.View view) {
        if (activity.currentMatch != null) {
            CameraActivity.reportMatch(activity, activity.currentMatch.uid, "NUDITY");
        }
    }
}
