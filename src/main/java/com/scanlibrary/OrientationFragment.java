/*
 * Shows a scanned image passed in as a content Uri, lets the user turn it a quarter turn either
 * way, and returns the chosen image to the calling activity. The Uri from the fragment arguments
 * is decoded into the original bitmap, and its content is then deleted. Each rotate button derives
 * a new bitmap from that original and displays it. Saving rejects portrait shapes and otherwise
 * writes the image in the background to a new Uri, which becomes the activity result before the
 * activity finishes.
 */
package com.scanlibrary;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.annotation.RequiresApi;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;

import java.io.IOException;
import java.util.Objects;

public class OrientationFragment extends Fragment {

    private ImageView scannedImage;
    /**
     * Decoded input bitmap; every rotation starts from it, and it is recycled once the result has
     * been handed back.
     */
    private Bitmap original;
    /**
     * Result of the latest rotation; stays null until a rotate button is pressed, in which case
     * saving falls back to original.
     */
    private Bitmap transformed;

    @Nullable
    @Override
    public View onCreateView(@NonNull LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_orientation, container, false);
        scannedImage = (ImageView) view.findViewById(R.id.scannedImage);
        Button save = (Button) view.findViewById(R.id.btnSave);
        Button rotateLeft = (Button) view.findViewById(R.id.btnRotateLeft);
        Button rotateRight = (Button)view.findViewById(R.id.btnRotateRight);

        // Decoding runs here on the main thread before the listeners are attached, so original is
        // already assigned when any button is pressed.
        setScannedImage(getBitmap());

        save.setOnClickListener(mSaveOnClick);

        rotateLeft.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Rotates original rather than the displayed image, so the view always shows
                // original turned by exactly -90 degrees, and pressing twice gives the same
                // picture.
                rotateBitmap(original, -90);
                setScannedImage(transformed);
            }
        });

        rotateRight.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                rotateBitmap(original, 90);
                setScannedImage(transformed);
            }
        });

        return view;
    }


    View.OnClickListener mSaveOnClick = new View.OnClickListener(){

        @RequiresApi(api = Build.VERSION_CODES.KITKAT)
        @Override
        public void onClick(View v) {

            Bitmap finalBitmap;
            if(transformed == null){
                finalBitmap = original;
            }else{
                finalBitmap = transformed;
            }

            if(finalBitmap == null){
                return;
            }

            // Portrait images must be rotated before they can be saved
            if(finalBitmap.getWidth() < finalBitmap.getHeight()){
                // A square bitmap, with width equal to height, does not take this branch and is
                // saved.
                Toast.makeText(getContext(),getString(R.string.msg_rotation_req), Toast.LENGTH_LONG).show();
            }else {
                // Writing the bitmap to storage runs off the main thread; only the view and finish
                // calls are posted back through runOnUiThread.
                AsyncTask.execute(new Runnable() {
                    @Override
                    public void run() {
                        try {

                            Intent data = new Intent();
                            FragmentActivity activity = getActivity();
                            Objects.requireNonNull(activity);
                            // The output uses the same extra key that getUri reads the input from.
                            data.putExtra("scannedResult", BitmapUtils.getUri(activity,finalBitmap));
                            getActivity().setResult(Activity.RESULT_OK, data);
                            getActivity().runOnUiThread(new Runnable() {
                                @Override
                                public void run() {
                                    // The image view is cleared before original is recycled, so it
                                    // no longer holds a recycled bitmap.
                                    setScannedImage(null);
                                    original.recycle();
                                    System.gc();
                                    getActivity().finish();
                                }
                            });

                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });

            }
        }
    };

    public void rotateBitmap(Bitmap source, float angle)
    {
        Matrix matrix = new Matrix();
        matrix.postRotate(angle);
        // For plus or minus 90 degrees, width and height swap: a 1000x800 source yields an
        // 800x1000 bitmap. The true flag turns on filtering.
        transformed =  Bitmap.createBitmap(source, 0, 0, source.getWidth(), source.getHeight(), matrix, true);
    }

    private Bitmap getBitmap() {
        Uri uri = getUri();
        try {
            FragmentActivity activity = getActivity();
            Objects.requireNonNull(activity);
            original = BitmapUtils.getBitmap(activity, uri);
            // The input content is deleted right after decoding, so the incoming Uri can be read
            // only once.
            getActivity().getContentResolver().delete(uri, null, null);
            return original;
        } catch (IOException e) {
            e.printStackTrace();
            // On failure the view is given null and shows no image, and original is not assigned
            // here.
            return null;
        }
    }

    private Uri getUri() {
        return getArguments().getParcelable("scannedResult");
    }

    public void setScannedImage(Bitmap scannedImage) {
        this.scannedImage.setImageBitmap(scannedImage);
    }

}
