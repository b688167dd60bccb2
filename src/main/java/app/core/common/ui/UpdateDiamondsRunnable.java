package app.core.common.ui;

import com.welbero.android.activity.ShopActivity;
import com.welbero.android.session.AppSession;

// UpdateDiamondsRunnable - Shows the session's diamond balance in the action bar.
public class UpdateDiamondsRunnable implements Runnable {
    private final ShopActivity activity;

    public UpdateDiamondsRunnable(ShopActivity activity) {
        this.activity = activity;
    }

    @Override
    public void run() {
        activity.diamondsLabel.setText(Integer.toString(AppSession.getInstance().diamonds));
    }
}
