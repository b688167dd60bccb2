// Stand-in for uCrop's UCropActivity: crops the input to the asked aspect ratio (centred), scales it down to the max size and writes it to the output file URI.
package com.yalantis.ucrop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;

import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Shows no screen, unlike uCrop's interactive crop view; the centred crop is written at once.
 */
public class UCropActivity extends Activity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Intent in = getIntent();
        Uri output = in.getParcelableExtra(UCrop.EXTRA_OUTPUT_URI);
        try (InputStream is = getContentResolver().openInputStream((Uri) in.getParcelableExtra(UCrop.EXTRA_INPUT_URI))) {
            Bitmap source = BitmapFactory.decodeStream(is);
            if (source == null)
                throw new IllegalArgumentException("The input is not an image.");

            int w = source.getWidth(), h = source.getHeight();
            float ax = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_X, 0), ay = in.getFloatExtra(UCrop.EXTRA_ASPECT_RATIO_Y, 0);
            if (ax > 0 && ay > 0) {
                // The largest centred rectangle of ratio ax:ay.
                w = Math.min(w, Math.round(h * ax / ay));
                h = Math.min(h, Math.round(w * ay / ax));
            }
            Bitmap cropped = Bitmap.createBitmap(source, (source.getWidth() - w) / 2, (source.getHeight() - h) / 2, w, h);

            int maxX = in.getIntExtra(UCrop.EXTRA_MAX_SIZE_X, 0), maxY = in.getIntExtra(UCrop.EXTRA_MAX_SIZE_Y, 0);
            float scale = 1;
            if (maxX > 0 && maxY > 0)
                scale = Math.min(1, Math.min((float) maxX / w, (float) maxY / h));
            if (scale < 1)
                cropped = Bitmap.createScaledBitmap(cropped, Math.max(1, Math.round(w * scale)), Math.max(1, Math.round(h * scale)), true);

            // Format follows the file extension here; uCrop takes it from its compression-format
            // option.
            Bitmap.CompressFormat format = output.getPath().toLowerCase().endsWith(".png") ? Bitmap.CompressFormat.PNG : Bitmap.CompressFormat.JPEG;
            try (OutputStream os = new FileOutputStream(output.getPath())) {
                cropped.compress(format, in.getIntExtra(UCrop.Options.EXTRA_COMPRESSION_QUALITY, 90), os);
            }
            setResult(RESULT_OK, new Intent().putExtra(UCrop.EXTRA_OUTPUT_URI, output));
        } catch (Exception e) {
            setResult(UCrop.RESULT_ERROR, new Intent().putExtra(UCrop.EXTRA_ERROR, e));
        }
        finish();
    }
}
