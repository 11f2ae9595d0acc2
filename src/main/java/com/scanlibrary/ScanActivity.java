/*
 * Runs one capture round. onCreate checks the requested mode and opens the camera, the camera app
 * writes the picture to a FileProvider Uri made in advance, and onActivityResult hands that Uri to
 * OrientationFragment. captureUri is the only state carried between these steps, so it is saved
 * with the instance state and restored if the activity is recreated while the camera is open.
 */
package com.scanlibrary;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;

import androidx.fragment.app.FragmentActivity;

/**
 * Takes a picture of a document with the camera ("selectContent" = 4) and lets the user turn it
 * upright in OrientationFragment, whose save ends this screen with RESULT_OK and the saved
 * picture's Uri as "scannedResult".
 */
public class ScanActivity extends FragmentActivity {
    public static final String OPEN_INTENT_PREFERENCE = "selectContent";
    public static final int OPEN_CAMERA = 4;
    public static final String SCANNED_RESULT = "scannedResult";
    private static final int REQUEST_CAPTURE = 1;

    private Uri captureUri;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // On recreation the saved Uri is restored instead of opening the camera again, which would
        // start a second capture and lose the pending one.
        if (savedInstanceState != null) {
            captureUri = savedInstanceState.getParcelable(SCANNED_RESULT);
        } else if (getIntent().getIntExtra(OPEN_INTENT_PREFERENCE, 0) == OPEN_CAMERA) {
            openCamera();
        } else {
            // Any other mode, including a missing extra that reads as 0, ends the screen with no
            // result set, which Android reports as RESULT_CANCELED.
            finish();
        }
    }

    private void openCamera() {
        // Creates a capture_<millis>.jpg path in the app's scans folder, shared through the scan
        // library's provider, for the camera to write into.
        captureUri = BitmapUtils.getUriForFile(this, BitmapUtils.newFile(this, "capture"));
        Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        intent.putExtra(MediaStore.EXTRA_OUTPUT, captureUri);
        // The grant flags let the camera app write the picture into the provider Uri and read it
        // back.
        intent.addFlags(Intent.FLAG_GRANT_WRITE_URI_PERMISSION | Intent.FLAG_GRANT_READ_URI_PERMISSION);
        startActivityForResult(intent, REQUEST_CAPTURE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Results of any other request are ignored.
        if (requestCode != REQUEST_CAPTURE) return;
        // A cancelled or failed capture ends the screen at once with RESULT_CANCELED.
        if (resultCode != RESULT_OK) {
            setResult(RESULT_CANCELED);
            finish();
            return;
        }
        OrientationFragment fragment = new OrientationFragment();
        Bundle args = new Bundle();
        args.putParcelable(SCANNED_RESULT, captureUri);
        fragment.setArguments(args);
        // Replaces the window's content view directly, since this activity sets no layout of its
        // own.
        getSupportFragmentManager().beginTransaction().replace(android.R.id.content, fragment).commit();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // Saved under the same key that onCreate restores from; it is null if the camera was never
        // opened.
        outState.putParcelable(SCANNED_RESULT, captureUri);
    }
}
