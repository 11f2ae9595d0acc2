/*
 * Shows one image whose source depends on the runtime type of the single value a newInstance
 * overload stored under ARG_URI. onCreateView reads that value back and branches on its type. A
 * file Uri is decoded from disk, a Bitmap is set directly, a String goes to the image loader, and
 * an Int resource id fills an inflated overlay layout. Only the Int branch returns that layout.
 * Every other case, including having no arguments, returns the FeedImageView built in code.
 */
package com.lorvolia.docs.scans.presentation.fragments

import android.graphics.Bitmap
import android.net.Uri
import android.os.Bundle
import android.text.TextUtils
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import androidx.fragment.app.Fragment
import com.lorvolia.base.ui.FeedImageView
import com.lorvolia.base.utils.ScalingUtilities
import com.lorvolia.docs.scans.R
import com.nostra13.universalimageloader.core.ImageLoader
import java.io.File

class ImageViewFragment : Fragment() {
    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        val context = context
        var rootView: View? = null
        // The view exists only when the fragment has a context; otherwise the Uri and Bitmap
        // branches and the final return yield null.
        val imageView: ImageView? = if (context != null) FeedImageView(context) else null

        val args = arguments
        val bitmapUrl = args?.get(ARG_URI)

        if (bitmapUrl is Uri) {
            // Only the path part of the Uri is read, so it has to name a local file.
            val bitmap = ScalingUtilities.decodeFile(File(bitmapUrl.path))
            imageView?.setImageBitmap(bitmap)
        } else if (bitmapUrl is Bitmap) {
            imageView?.setImageBitmap(bitmapUrl)
            val currentArgs = arguments
            // Removes the bitmap from the arguments, so a later onCreateView on this instance
            // finds no value and returns an empty view.
            currentArgs?.clear()
        } else if (bitmapUrl is String) {
            if (TextUtils.isEmpty(bitmapUrl))
                // An empty URL still gives the view 100 pixels of height, since the loader has
                // nothing to draw.
                imageView?.minimumHeight = 100

            ImageLoader.getInstance().displayImage(bitmapUrl, imageView as ImageView)

        } else if (bitmapUrl is Int) {
            // Its child with id imageView receives the drawable.
            rootView = inflater.inflate(R.layout.fragment_overlay, container, false)
            rootView.findViewById<ImageView>(R.id.imageView).setImageResource(bitmapUrl)
            return rootView
        }

        return imageView
    }


    companion object {
        private const val ARG_URI = "ARG_URI"

        const val OPTION_CIRCULAR = 0
        const val OPTION_RADIAL = 1

        private const val ARG_DISPLAY_OPTIONS = "ARG_DISPLAY_OPTIONS"

        /**
         * Every overload writes to the same key, so each fragment carries exactly one image
         * source.
         */
        fun newInstance(bitmapUrl: Uri): ImageViewFragment {
            val fragment = ImageViewFragment()
            val args = Bundle()
            args.putParcelable(ARG_URI, bitmapUrl)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(bitmap: Bitmap): ImageViewFragment {
            val fragment = ImageViewFragment()
            val args = Bundle()
            args.putParcelable(ARG_URI, bitmap)
            fragment.arguments = args
            return fragment
        }

        /**
         * Java callers may omit displayOptions, which then defaults to OPTION_CIRCULAR.
         */
        @JvmOverloads
        fun newInstance(remoteUrl: String, displayOptions: Int = OPTION_CIRCULAR): ImageViewFragment {
            val fragment = ImageViewFragment()
            val args = Bundle()
            args.putString(ARG_URI, remoteUrl)
            args.putInt(ARG_DISPLAY_OPTIONS, displayOptions)
            fragment.arguments = args
            return fragment
        }

        fun newInstance(resourceId: Int): ImageViewFragment {
            val fragment = ImageViewFragment()
            val args = Bundle()
            args.putInt(ARG_URI, resourceId)
            fragment.arguments = args
            return fragment
        }
    }
}
