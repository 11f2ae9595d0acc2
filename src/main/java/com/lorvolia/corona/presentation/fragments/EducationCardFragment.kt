/*
 * Shows one education article as a large card with an optional banner that is either an image or a
 * playable video, plus title, description and date. newInstance stores the article as a Parcelable
 * in the arguments, and onViewCreated reads it back once the view exists. When there is no usable
 * banner, hideBanner removes the image and switches the text to colors for a plain background.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup

import androidx.core.content.ContextCompat

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.isImage
import com.lorvolia.base.utils.extensions.isValidUrl
import com.lorvolia.base.utils.extensions.alignByLocale
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.models.Education
import com.lorvolia.corona.presentation.activities.VideoPlayerActivity
import com.nostra13.universalimageloader.core.ImageLoader
import kotlinx.android.synthetic.main.layout_card_article_large.*

class EducationCardFragment : BaseFragment() {

  override fun onCreateView(
    inflater: LayoutInflater, container: ViewGroup?,
    savedInstanceState: Bundle?
  ): View? {
    return inflater.inflate(R.layout.layout_card_article_large, container, false)
  }

  override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
    super.onViewCreated(view, savedInstanceState)

    // With no arguments or no stored card nothing is bound.
    val card: Education? = arguments?.getParcelable(ARG_CARD)
    card?.apply {
      // alignByLocale below relies on this language to align the title and description.
      card.language = BaseActivity.CURRENT_LANG
      // Banner
      if (this.banner != null) {
        val url = ApiManger.BASE_URL_ASSETS + this.banner
        if (url.isValidUrl()) {
          // A valid non-image URL is treated as a video: overlay and play icon appear, the
          // thumbnail fills the banner if present, and tapping plays the full URL.
          if (url.isImage()) {
            ImageLoader.getInstance().displayImage(
              url,
              ivBanner,
              AppController.getInstance().displayImageOptions
            )
          } else {
            context?.let { ctx ->
              overlay.show()
              ivPlayIcon.show()
              this.thumbnailUrl?.let { thumbnail ->
                ImageLoader.getInstance().displayImage(
                  ApiManger.BASE_URL_ASSETS + thumbnail,
                  ivBanner,
                  AppController.getInstance().displayImageOptions
                )
              }
              overlay.setOnClickListener {
                VideoPlayerActivity.play(ctx, url)
              }
            } ?: hideBanner()
          }
        } else {
          hideBanner()
        }
      } else {
        hideBanner()
      }

      tvTitle.text = this.title
      tvDescription.text = this.detail

      language.alignByLocale(tvTitle, tvDescription)

      // Parses an ISO UTC timestamp with milliseconds and shows month, day, two-digit year and
      // 12-hour time.
      tvDateTime.text = DateUtils.format(
        this.createdAt,
        "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM d, ''yy | hh:mm a"
      )
    }
  }

  private fun hideBanner() {
    ivBanner.gone()

    context?.let {
      tvTitle.setTextColor(ContextCompat.getColor(it, R.color.colorHeading))
      tvDescription.setTextColor(ContextCompat.getColor(it, R.color.colorContent))
      tvDateTime.setTextColor(ContextCompat.getColor(it, R.color.colorCaption))
    }
  }

  companion object {
    private const val ARG_CARD = "ARG_CARD"

    /**
     * Arguments are kept by the system, so the article survives fragment recreation.
     */
    fun newInstance(info: Education): EducationCardFragment {
      val fragment = EducationCardFragment()
      val bundle = Bundle()
      bundle.putParcelable(ARG_CARD, info)
      fragment.arguments = bundle
      return fragment
    }
  }
}
