/*
 * Binds one Education item to a row, showing its title and an icon or video preview. The icon name
 * is appended to the asset base URL. A valid image URL is loaded into the icon with the app's
 * circular display options, and a valid video URL reveals an overlay and play icon whose tap opens
 * the video player.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView

import androidx.recyclerview.widget.RecyclerView

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.extensions.isImage
import com.lorvolia.base.utils.extensions.isValidUrl
import com.lorvolia.base.utils.extensions.isVideo
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.Education
import com.lorvolia.corona.presentation.activities.VideoPlayerActivity
import com.nostra13.universalimageloader.core.ImageLoader

class InformationItemViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val ivIcon: ImageView by lazy { itemView.findViewById<ImageView>(ae.gov.dha.covid19.R.id.ivIcon) }
    private val tvTitle: CustomTextView by lazy { itemView.findViewById<CustomTextView>(com.scanlibrary.R.id.tvTitle) }

    private val overlay: View by lazy { itemView.findViewById<View>(ae.gov.dha.covid19.R.id.overlay) }
    private val ivPlayIcon: View by lazy { itemView.findViewById<View>(ae.gov.dha.covid19.R.id.ivPlayIcon) }

    fun bind(info: Education) {
        // When the context is null nothing is bound, not even the title.
        itemView.context?.let {

            info.icon?.let { iconName ->

                var iconURL = ApiManger.BASE_URL_ASSETS + iconName

                if (iconURL.isValidUrl()) {
                    if (iconURL.isImage()) {
                        overlay.visibility = View.GONE
                        ivPlayIcon.visibility = View.GONE
                        // This removes a video tap handler left by an earlier binding. Clearing
                        // the drawable stops the previous item's picture from showing while the
                        // new one loads.
                        overlay.setOnClickListener(null)
                        ivIcon.setImageDrawable(null)
                        ImageLoader.getInstance().displayImage(
                            iconURL,
                            ivIcon,
                            AppController.getInstance().displayImageOptionsCircular
                        )
                    } else if (iconURL.isVideo()) {
                        // Overlay and play icon are shown here and hidden again when the row
                        // is bound to an image.
                        overlay.show()
                        ivPlayIcon.show()

                        overlay.setOnClickListener {
                            // The handler keeps the URL from this binding. Binding the row again
                            // replaces the handler.
                            VideoPlayerActivity.play(itemView.context, iconURL)
                        }
                    }
                }
            }

            tvTitle.text = info.title
        }
    }
}
