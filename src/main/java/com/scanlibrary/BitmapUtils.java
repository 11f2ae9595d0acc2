package com.scanlibrary;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;

import androidx.core.content.FileProvider;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Reads and writes the scanned pictures. They are files of the app's own "scans" folder, shared
 * as content Uris through the scan library's FileProvider (also to the camera app).
 */
public class BitmapUtils {

    public static Bitmap getBitmap(Context context, Uri uri) throws IOException {
        InputStream input = context.getContentResolver().openInputStream(uri);
        // openInputStream can return null for some providers; that is reported as an IOException.
        if (input == null) throw new IOException("Cannot read " + uri);
        try {
            // decodeStream returns null for data it cannot decode, so callers get null rather than
            // an exception.
            return BitmapFactory.decodeStream(input);
        } finally {
            input.close();
        }
    }

    /** Saves the bitmap as a new JPEG file and returns its content Uri. */
    public static Uri getUri(Context context, Bitmap bitmap) throws IOException {
        File file = newFile(context, "scan");
        OutputStream output = new FileOutputStream(file);
        try {
            // JPEG at quality 90, so any alpha channel is lost.
            bitmap.compress(Bitmap.CompressFormat.JPEG, 90, output);
        } finally {
            output.close();
        }
        return getUriForFile(context, file);
    }

    static File newFile(Context context, String prefix) {
        File dir = new File(context.getFilesDir(), "scans");
        // The mkdirs result is ignored. It is false when the folder already exists.
        dir.mkdirs();
        // Names are the prefix, an underscore and the current time in milliseconds.
        return new File(dir, prefix + "_" + System.currentTimeMillis() + ".jpg");
    }

    static Uri getUriForFile(Context context, File file) {
        // The authority must match a declared FileProvider whose paths cover files/scans, or
        // getUriForFile throws IllegalArgumentException.
        return FileProvider.getUriForFile(context, context.getPackageName() + ".scanlibrary.provider", file);
    }
}
