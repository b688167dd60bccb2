// Stands in for material-dialogs' MaterialDialog (and its Builder): a plain Dialog with a custom view, or a title, content and OK button.
package f.a.a;

import android.app.Dialog;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

/**
 * A plain Dialog, not the library's themed MaterialDialog; no negative or neutral buttons and no
 * callbacks exist here.
 */
public class g_2 extends Dialog {

    /** MaterialDialog(Builder), the dialog that Builder.build() makes. */
    public g_2(a builder) {
        super(builder.context);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        Context context = getContext();
        // With a custom view, title, content and buttons are dropped here, while the library shows
        // them around the view.
        if (builder.customView != 0) {
            View view = LayoutInflater.from(context).inflate(builder.customView, null);
            if (builder.wrapInScrollView) {
                ScrollView scroll = new ScrollView(context);
                scroll.addView(view);
                view = scroll;
            }
            setContentView(view);
            // Like the library's dialogs: across the screen, less the dialog's margins, not wrapped to the view.
            getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT,
                    android.view.ViewGroup.LayoutParams.WRAP_CONTENT);
        } else {
            int pad = Math.round(24 * context.getResources().getDisplayMetrics().density);
            LinearLayout box = new LinearLayout(context);
            box.setOrientation(LinearLayout.VERTICAL);
            box.setPadding(pad, pad, pad, pad / 2);
            if (builder.title != 0) {
                TextView title = new TextView(context);
                title.setText(builder.title);
                title.setTextSize(20);
                box.addView(title);
            }
            if (builder.content != null) {
                TextView content = new TextView(context);
                content.setText(builder.content);
                content.setPadding(0, pad / 2, 0, pad / 2);
                box.addView(content);
            }
            if (builder.positiveText != 0) {
                Button positive = new Button(context);
                positive.setText(builder.positiveText);
                // Only dismisses; the library's positive button also calls the onPositive callback
                // and can be kept from dismissing (autoDismiss).
                positive.setOnClickListener(v -> dismiss());
                LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT);
                params.gravity = android.view.Gravity.END;
                box.addView(positive, params);
            }
            setContentView(box);
        }
        setCancelable(builder.K);
        setCanceledOnTouchOutside(builder.L);
    }

    /** MaterialDialog.Builder */
    public static class a {

        final Context context;
        int customView;
        boolean wrapInScrollView;
        int title;
        CharSequence content;
        int positiveText;

        /** cancelable: back press cancels the dialog. */
        public boolean K = true;
        /** canceledOnTouchOutside */
        public boolean L = true;

        public a(Context context) {
            this.context = context;
        }

        /** customView(@LayoutRes int, boolean wrapInScrollView) */
        public a c(int layoutRes, boolean wrapInScrollView) {
            this.customView = layoutRes;
            this.wrapInScrollView = wrapInScrollView;
            return this;
        }

        /** title(@StringRes int) */
        public a g(int titleRes) {
            this.title = titleRes;
            return this;
        }

        /** content(CharSequence) */
        public a b(CharSequence content) {
            this.content = content;
            return this;
        }

        /** positiveText(@StringRes int): a button that closes the dialog. */
        public a d(int positiveRes) {
            this.positiveText = positiveRes;
            return this;
        }

        /** show(): builds the dialog and shows it. */
        public g_2 f() {
            g_2 dialog = new g_2(this);
            dialog.show();
            return dialog;
        }
    }
}
