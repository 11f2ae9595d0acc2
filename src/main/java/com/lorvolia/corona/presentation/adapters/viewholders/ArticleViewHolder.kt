/*
 * Binds an article to a row that switches between two layouts. The banner layout shows an image or
 * video banner under an overlay, with white title and date at the bottom. The text layout has no
 * banner and shows the description at the top in the regular colors. bind picks the layout from
 * the banner path and then fills the title, description, category, press category icon and release
 * date. showBanner and hideBanner set the same views, gravity and colors, so a recycled row
 * switches fully from whichever layout it last had. Images load through the shared ImageLoader
 * with the app's display options.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.util.Log
import android.view.Gravity
import android.view.View
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.isImage
import com.lorvolia.base.utils.extensions.isValidUrl
import com.lorvolia.base.utils.extensions.isVideo
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.presentation.activities.VideoPlayerActivity
import com.nostra13.universalimageloader.core.ImageLoader

class ArticleViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvTitle by lazy { itemView.findViewById<CustomTextView>(ae.gov.dha.covid19.R.id.tvTitle) }
    private val tvDescription by lazy { itemView.findViewById<CustomTextView>(ae.gov.dha.covid19.R.id.tvDescription) }
    private val tvDateTime by lazy { itemView.findViewById<CustomTextView>(ae.gov.dha.covid19.R.id.tvDateTime) }
    private val tvCategory by lazy { itemView.findViewById<CustomTextView>(ae.gov.dha.covid19.R.id.tvCategory) }
    private val overlay by lazy { itemView.findViewById<View>(ae.gov.dha.covid19.R.id.overlay) }
    private val layoutContent by lazy { itemView.findViewById<LinearLayout>(ae.gov.dha.covid19.R.id.layoutContent) }

    /** Banner layout **/
    private val ivBanner by lazy { itemView.findViewById<ImageView>(ae.gov.dha.covid19.R.id.ivBanner) }
    private val ivPressCategoryIcon by lazy { itemView.findViewById<ImageView>(ae.gov.dha.covid19.R.id.ivPressCategoryIcon) }

    fun bind(article: Article) {

        /** Banner **/
        article.bannerUrl?.let {
            // The banner path is relative, so it is joined to the assets base URL before it is
            // checked or loaded.
            val fullURL = ApiManger.BASE_URL_ASSETS + it
            Log.d("FullUrl", fullURL + AppController.instance.displayImageOptions.extraForDownloader)
            // A path that does not form a valid URL falls back to the text layout.
            if (fullURL.isValidUrl()) {
                if (fullURL.isImage()) {
                    showBanner()
                    // A recycled row may still hold the video click listener from an earlier bind,
                    // so it is cleared and the banner made non-clickable.
                    ivBanner.setOnClickListener(null)
                    ivBanner.isClickable = false
                    ImageLoader.getInstance().displayImage(fullURL, ivBanner, AppController.instance.displayImageOptions)
                } else if (fullURL.isVideo()) {
                    // A video banner opens the player screen when the banner is tapped.
                    showBanner()
                    // Setting a listener also makes the banner clickable again. The URL is
                    // captured, so a tap plays this row's video.
                    ivBanner.setOnClickListener { VideoPlayerActivity.play(itemView.context, fullURL) }
                }
            } else {
                hideBanner()
            }
        } ?: run {
            hideBanner()
        }

        tvTitle.text = article.title
        tvDescription.text = article.detail

        // Category and press icon are shown or hidden on every bind, because a recycled row may
        // carry the previous article's state.
        article.category?.let {
            tvCategory.text = it
            tvCategory.show()
        } ?: run {
            tvCategory.hide()
        }

        article.pressCategory?.let {
            // The press category thumbnail is also a relative path under the assets base URL.
            ImageLoader.getInstance().displayImage(ApiManger.BASE_URL_ASSETS + it.thumbnailUrl,
                ivPressCategoryIcon,
                AppController.instance.displayImageOptions)
            ivPressCategoryIcon.show()
        } ?: run {
            ivPressCategoryIcon.hide()
        }

        article.releaseDate?.let { releaseDate ->
            tvDateTime.visibility = View.VISIBLE
            // Same input and output patterns as the announcement date, for example month, day,
            // apostrophe and two-digit year, then 12-hour time.
            val date = DateUtils.format(releaseDate,
                consTime = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                outFormat = "MMM d, ''yy | hh:mm a"
            )
            tvDateTime.text = date
        } ?: run {
            tvDateTime.gone()
        }
    }

    /**
     * The text layout of a row without a banner; showBanner puts a recycled row back to the banner
     * layout.
     */
    private fun hideBanner() {
        ivBanner.gone()
        overlay.gone()
        // Without a banner the content sits at the top of the row instead of the bottom.
        layoutContent.gravity = Gravity.TOP
        tvDescription.show()

        itemView.context?.let {
            tvTitle.setTextColor(ContextCompat.getColor(it, R.color.colorHeading))
            tvDescription.setTextColor(ContextCompat.getColor(it, R.color.colorContent))
            tvDateTime.setTextColor(ContextCompat.getColor(it, R.color.colorCaption))
        }
    }

    /** The banner layout as inflated: image and overlay shown, white text at the bottom over them. */
    private fun showBanner() {
        ivBanner.show()
        overlay.show()
        // Bottom gravity keeps the text over the lower part of the banner, and the description is
        // dropped in this layout.
        layoutContent.gravity = Gravity.BOTTOM
        tvDescription.gone()
        itemView.context?.let {
            tvTitle.setTextColor(ContextCompat.getColor(it, R.color.colorWhite))
            tvDescription.setTextColor(ContextCompat.getColor(it, R.color.colorWhite))
            tvDateTime.setTextColor(ContextCompat.getColor(it, R.color.colorWhite))
        }
    }
}
