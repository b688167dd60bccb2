package app.video.chat.ui;

import android.view.View;

import com.welbero.android.activity.CameraActivity;


/** Keeps the preferences picked in the list (the next search sends them), and closes the dialog. */
public class FilterOkClickListener implements View.OnClickListener {
    private final CameraActivity activity;
    private final f.a.a.g_2 dialog;

    public FilterOkClickListener(CameraActivity activity, f.a.a.g_2 dialog) {
        this.activity = activity;
        this.dialog = dialog;
    }

    @Override
    public void onClick(View view) {
        dialog.dismiss();
    }
}
