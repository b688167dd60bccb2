// Stands in for the Runnable inside ViewTooltip.show(): adds the bubble to the window's decor view beside its anchor.
package f.e.b.a;

import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

public class b implements Runnable {

    private final a tooltip;
    private final ViewGroup decorView;

    public b(a tooltip, ViewGroup decorView) {
        this.tooltip = tooltip;
        this.decorView = decorView;
    }

    @Override
    public void run() {
        final a.h bubble = tooltip.b_3;
        View anchor = tooltip.a_5;
        bubble.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        int[] anchorAt = new int[2];
        int[] decorAt = new int[2];
        anchor.getLocationInWindow(anchorAt);
        decorView.getLocationInWindow(decorAt);
        // LEFT and CENTER, the one placement there is: left of the anchor, centred on it.
        bubble.setTranslationX(anchorAt[0] - decorAt[0] - bubble.getMeasuredWidth());
        bubble.setTranslationY(anchorAt[1] - decorAt[1] + (anchor.getHeight() - bubble.getMeasuredHeight()) / 2f);
        decorView.addView(bubble, new FrameLayout.LayoutParams(
                FrameLayout.LayoutParams.WRAP_CONTENT, FrameLayout.LayoutParams.WRAP_CONTENT));
        Runnable hide = () -> decorView.removeView(bubble);
        if (bubble.clickToHide) {
            bubble.setOnClickListener(v -> hide.run());
        }
        if (bubble.autoHide) {
            bubble.postDelayed(hide, bubble.duration);
        }
    }
}
