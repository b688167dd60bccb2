// Stands in for ViewTooltip (florent37): a text bubble beside an anchor view, shown over the window and hidden by time or a tap.
package f.e.b.a;

import android.app.Activity;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.TextView;

public class a {

    /** view: the anchor. */
    public final View a_5;
    /** tooltip_view */
    public final h b_3;

    public a(f_2 context, View anchor) {
        this.a_5 = anchor;
        this.b_3 = new h(context.activity);
    }

    /** ViewTooltip.MyContext */
    public static class f_2 {

        final Activity activity;

        public f_2(Activity activity) {
            this.activity = activity;
        }
    }

    /** ViewTooltip.ALIGN: the bubble's centre meets the anchor's centre. */
    public enum b {
        CENTER
    }

    /** ViewTooltip.Position: the side of the anchor the bubble sits on. */
    public enum g_2 {
        LEFT
    }

    /** ViewTooltip.TooltipView: the bubble. */
    public static class h extends FrameLayout {

        final TextView text;
        final GradientDrawable background = new GradientDrawable();
        boolean autoHide;
        long duration;
        boolean clickToHide;
        b align = b.CENTER;
        g_2 position = g_2.LEFT;

        h(Context context) {
            super(context);
            int pad = Math.round(8 * getResources().getDisplayMetrics().density);
            text = new TextView(context);
            text.setPadding(pad, pad / 2, pad, pad / 2);
            addView(text);
            setBackground(background);
        }

        public void setAutoHide(boolean autoHide) {
            this.autoHide = autoHide;
        }

        public void setDuration(long duration) {
            this.duration = duration;
        }

        public void setClickToHide(boolean clickToHide) {
            this.clickToHide = clickToHide;
        }

        public void setAlign(b align) {
            this.align = align;
        }

        public void setPosition(g_2 position) {
            this.position = position;
        }

        public void setText(String message) {
            text.setText(message);
        }

        public void setTextColor(int color) {
            text.setTextColor(color);
        }

        public void setColor(int color) {
            background.setColor(color);
        }

        public void setCorner(int radius) {
            background.setCornerRadius(radius);
        }
    }
}
