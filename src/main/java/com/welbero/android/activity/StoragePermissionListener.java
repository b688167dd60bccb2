/*
 * Handles the answer to a multi-permission request made through Dexter. If every permission asked
 * for is granted, it opens the system image picker for a result. Otherwise it only shows a toast.
 * When Dexter asks for a rationale, the request is continued at once, so the system prompt appears
 * with no explanation first.
 */
package com.welbero.android.activity;

import android.app.Activity;
import android.content.Intent;
import android.provider.MediaStore;
import android.widget.Toast;

import com.karumi.dexter.MultiplePermissionsReport;
import com.karumi.dexter.PermissionToken;
import com.karumi.dexter.listener.PermissionRequest;
import com.karumi.dexter.listener.multi.MultiplePermissionsListener;
import com.welbero.android.R;

import java.util.List;

/**
 * Storage access for the profile picture: when granted, the image picker opens with request code
 * 640, whose result the activity crops.
 */
public class StoragePermissionListener implements MultiplePermissionsListener {

    public final Activity activity;

    public StoragePermissionListener(Activity activity) {
        this.activity = activity;
    }

    @Override
    public void onPermissionsChecked(MultiplePermissionsReport report) {
        // areAllPermissionsGranted is false as soon as any one permission is denied, so a partial
        // grant also ends in the error toast.
        if (report.areAllPermissionsGranted())
            activity.startActivityForResult(new Intent(Intent.ACTION_PICK, MediaStore.Images.Media.EXTERNAL_CONTENT_URI), 640);
        else
            Toast.makeText(activity, R.string.profile_picture_select_error, Toast.LENGTH_LONG).show();
    }

    @Override
    public void onPermissionRationaleShouldBeShown(List<PermissionRequest> permissions, PermissionToken token) {
        token.continuePermissionRequest();
    }
}
