/*
 * Shows a dialog holding a continent map and turns a tap on it into a continent choice. When the
 * finger lifts, the touch point is mapped from view coordinates back to bitmap pixels. The colour
 * of that pixel is passed to the callback as the id, and the dialog then closes. A tap outside the
 * bitmap or on a fully transparent pixel keeps the dialog open and shows a message.
 */
package com.lorvolia.corona.presentation.fragments

import android.app.Dialog
import android.graphics.Bitmap
import android.graphics.Matrix
import android.graphics.drawable.BitmapDrawable
import android.os.Bundle
import android.view.MotionEvent
import android.widget.ImageView
import androidx.appcompat.app.AlertDialog
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.corona.R

/**
 * Instances are made through newInstance, which sets the callback; the public no-argument
 * constructor lets the framework recreate the fragment.
 */
class ContinentDialogFragment : DialogFragment() {

    /**
     * Set only by newInstance; when it is null, a hit still dismisses the dialog but reports
     * nothing.
     */
    private var mCallback: ((id: Int) -> Unit)? = null

    companion object {
        fun newInstance(mCallback: (id: Int) -> Unit): ContinentDialogFragment {
            val fragment = ContinentDialogFragment()
            fragment.mCallback = mCallback
            return fragment
        }
    }

    /**
     * Throws IllegalStateException when the fragment has no host activity.
     */
    override fun onCreateDialog(savedInstanceState: Bundle?): Dialog {
        return activity?.let {
            val builder = AlertDialog.Builder(it)
            val inflater = requireActivity().layoutInflater;
            val view = inflater.inflate(R.layout.fragment_continentsmap, null);
            val imageView = view.findViewById<ImageView>(R.id.ivContinentMap)
            // Returning true for every event also consumes ACTION_DOWN, which keeps the following
            // ACTION_UP coming to this listener.
            imageView.setOnTouchListener { _, event ->
                if (event.action == MotionEvent.ACTION_UP) {
                    val touchPoint = floatArrayOf(event.x, event.y)
                    val inverse = Matrix()
                    // The inverted image matrix undoes the view's scaling and offset; with a
                    // matrix that scales by 2, a touch at (100, 40) maps to pixel (50, 20).
                    imageView.imageMatrix.invert(inverse)
                    inverse.mapPoints(touchPoint)
                    // The image must be a BitmapDrawable, since the cast throws otherwise.
                    val drawable: BitmapDrawable = imageView.drawable as BitmapDrawable
                    drawable.let {drawable ->
                        val bitmap: Bitmap? = drawable.bitmap
                        if (bitmap != null) {
                            // only a point inside the bitmap can hit a continent
                            if (touchPoint[0].toInt() >= 0 && touchPoint[1].toInt() >= 0
                                && touchPoint[0].toInt() < bitmap.width && touchPoint[1].toInt() < bitmap.height) {
                                val touchedRGB = bitmap.getPixel(touchPoint[0].toInt(), touchPoint[1].toInt())
                                // a transparent pixel means no continent was touched
                                if (touchedRGB != 0) {
                                    // The packed colour int of the touched pixel is the value
                                    // passed as the id.
                                    mCallback?.invoke(touchedRGB)
                                    dismiss()
                                } else {
                                    showToast(getString(R.string.msg_no_continent_selected))
                                }
                            } else {
                                showToast(getString(R.string.msg_no_continent_selected))
                            }
                        }
                    }
                }

                true
            }
            builder.setView(view)
            builder.create()
        } ?: throw IllegalStateException("Activity cannot be null")
    }
}
