/*
 * Builds a full-screen black dialog whose only content is an ImageView made in code and scaled
 * with FIT_CENTER. A tap on the image dismisses the dialog.
 */
package app.chat.core.ui;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.widget.ImageView;

import com.squareup.picasso.Picasso;

/**
 * Shows a photo message full screen; a tap closes it.
 */
public class ImagePreviewDialog extends Dialog {

    public ImagePreviewDialog(Context context, String mediaUrl) {
        super(context, android.R.style.Theme_Black_NoTitleBar_Fullscreen);
        ImageView imageView = new ImageView(context);
        imageView.setBackgroundColor(Color.BLACK);
        imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
        imageView.setOnClickListener(v -> dismiss());
        setContentView(imageView);
        // Picasso loads asynchronously, so the dialog can appear before the photo does.
        Picasso.get().load(mediaUrl).into(imageView);
    }
}
