package com.welbero.android.util;

import android.content.ContentResolver;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.BitmapShader;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Shader;
import android.net.Uri;
import android.provider.OpenableColumns;

import androidx.core.content.pm.PackageInfoCompat;

import com.welbero.android.api.ApiClient;
import com.welbero.android.base.App;

import java.io.File;

import okhttp3.Request;
import okhttp3.Response;

/**
 * The app's small helpers: version code, picked file name, downloaded picture and round crop.
 */
public final class AppUtils {

    private AppUtils() {
    }

    /** The app's version code. */
    public static long getVersionCode() {
        App app = App.getInstance();
        try {
            return PackageInfoCompat.getLongVersionCode(app.getPackageManager().getPackageInfo(app.getPackageName(), 0));
        } catch (PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The bare file name of the picked content uri, or null when it cannot be read. */
    public static String getFileName(ContentResolver resolver, Uri uri) {
        String name = null;
        try (Cursor cursor = resolver.query(uri, new String[]{OpenableColumns.DISPLAY_NAME}, null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                name = cursor.getString(0);
            }
        } catch (RuntimeException e) {
            e.printStackTrace();
        }
        if (name == null && ContentResolver.SCHEME_FILE.equals(uri.getScheme())) {
            name = uri.getPath();
        }
        return name == null ? null : new File(name).getName();
    }

    /** The picture at url, or null when it cannot be fetched or decoded. Blocks: not on the main thread. */
    public static Bitmap downloadBitmap(String url) {
        try (Response response = ApiClient.getInstance().httpClient.newCall(new Request.Builder().url(url).build()).execute()) {
            return response.isSuccessful() ? BitmapFactory.decodeStream(response.body().byteStream()) : null;
        } catch (Exception e) {
            e.printStackTrace();
            return null;
        }
    }

    /** A round crop of the centre of bitmap. */
    public static Bitmap getCircleBitmap(Bitmap bitmap) {
        int size = Math.min(bitmap.getWidth(), bitmap.getHeight());
        Bitmap output = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
        BitmapShader shader = new BitmapShader(bitmap, Shader.TileMode.CLAMP, Shader.TileMode.CLAMP);
        android.graphics.Matrix matrix = new android.graphics.Matrix();
        matrix.setTranslate(-(bitmap.getWidth() - size) / 2f, -(bitmap.getHeight() - size) / 2f);
        shader.setLocalMatrix(matrix);
        paint.setShader(shader);
        new Canvas(output).drawCircle(size / 2f, size / 2f, size / 2f, paint);
        return output;
    }
}
