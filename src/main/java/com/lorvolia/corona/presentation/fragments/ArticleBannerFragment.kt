/*
 * Shows one Article as a banner card. newInstance stores the article as a Parcelable argument, and
 * onViewCreated reads it back. The banner image is loaded through Universal Image Loader only when
 * the joined asset URL passes both the URL and the image checks. The title, detail and a
 * reformatted release date are then filled in. When the article has no banner path, or the URL is
 * invalid, hideBanner switches the card to a text-only look. Tapping the card opens
 * ArticleDetailActivity with the same article.
 */
package com.lorvolia.corona.presentation.fragments

import android.content.Intent
import android.os.Bundle
import android.util.Log
import android.view.Gravity
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView
import android.widget.LinearLayout
import androidx.core.content.ContextCompat
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.isImage
import com.lorvolia.base.utils.extensions.isValidUrl
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.models.Article
import com.lorvolia.corona.presentation.activities.ArticleDetailActivity
import com.nostra13.universalimageloader.core.ImageLoader

class ArticleBannerFragment : BaseFragment() {

    companion object {

        private const val ARG_ARTICLE = "ARG_ARTICLE"

        fun newInstance(news: Article): ArticleBannerFragment {
            val newsCardFragment = ArticleBannerFragment()
            val bundle = Bundle()
            bundle.putParcelable(ARG_ARTICLE, news)
            newsCardFragment.arguments = bundle
            return newsCardFragment
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_article_banner, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val article = arguments?.getParcelable<Article>(ARG_ARTICLE)
        if (article != null) {
            if (article.bannerUrl != null) {
                // The banner path is appended directly to ApiManger.BASE_URL_ASSETS, so it is
                // treated as relative to that base, with no separator added.
                val fullUrl = ApiManger.BASE_URL_ASSETS + article.bannerUrl
                Log.d("FullUrl", fullUrl)
                if (fullUrl.isValidUrl()) {
                    // If the URL is valid but isImage rejects it, no image is loaded and
                    // hideBanner is not called, so the banner layout stays in its image form.
                    if (fullUrl.isImage()) {
                        ImageLoader.getInstance()
                            .displayImage(
                                fullUrl,
                                requireView().findViewById<ImageView>(R.id.ivBanner),
                                AppController.getInstance().getDisplayImageOptions()
                            )
                    }
                } else {
                    hideBanner()
                }
            } else {
                hideBanner()
            }
            requireView().findViewById<CustomTextView>(R.id.tvTitle).text = article.title
            requireView().findViewById<CustomTextView>(R.id.tvDescription).text = article.detail
            val releaseDate = article.releaseDate
            if (releaseDate != null) {
                requireView().findViewById<CustomTextView>(R.id.tvDateTime).visibility = View.VISIBLE
                // The input pattern treats 'Z' as a literal letter, and '' in the output is a
                // literal apostrophe. So "2020-03-15T14:05:00.000Z" becomes "Mar 15, '20 | 02:05
                // PM", with the hour depending on the zone DateUtils uses.
                val date = DateUtils.format(
                    releaseDate,
                    "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                    "MMM d, ''yy | hh:mm a"
                )
                requireView().findViewById<CustomTextView>(R.id.tvDateTime).text = date
            } else {
                // With no release date, the date line is removed entirely, so it takes no space in
                // the layout.
                requireView().findViewById<CustomTextView>(R.id.tvDateTime).gone()
            }
        }
        // The listener is set even when no article argument was found; in that case a null travels
        // under the "Article" extra.
        view.setOnClickListener {
            val intent = Intent(context, ArticleDetailActivity::class.java)
            intent.putExtra("Article", article)
            startActivity(intent)
        }
    }

    /**
     * Turns the card into a text-only layout: the image is removed, the overlay hidden, the
     * content pinned to the top, and the description shown. Title, description and date are
     * recolored with the heading, content and caption colors, which happens only while a context
     * is attached.
     */
    private fun hideBanner() {
        requireView().findViewById<ImageView>(R.id.ivBanner).gone()
        requireView().findViewById<View>(R.id.overlay).hide()
        requireView().findViewById<LinearLayout>(R.id.layoutContent).gravity = Gravity.TOP
        requireView().findViewById<CustomTextView>(R.id.tvDescription).show()
        context?.let {
            requireView().findViewById<CustomTextView>(R.id.tvTitle)
                .setTextColor(ContextCompat.getColor(it, R.color.colorHeading))
            requireView().findViewById<CustomTextView>(R.id.tvDescription)
                .setTextColor(ContextCompat.getColor(it, R.color.colorContent))
            requireView().findViewById<CustomTextView>(R.id.tvDateTime)
                .setTextColor(ContextCompat.getColor(it, R.color.colorCaption))
        }

    }
}
