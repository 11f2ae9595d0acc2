/*
 * Fetches onboarding splash events for the current language and shows each one as a swipeable page
 * with a dots indicator. In onViewCreated the request runs on the io scheduler and its result is
 * handled on the main thread. For a successful response, each splash becomes a PlaceholderFragment
 * through newInstance, which stores the event in the fragment's arguments. Each page reads the
 * event back when its view is created, fills in the title, description and image, and opens the
 * more-info link when tapped. The request's subscription is held in the fragment's
 * CompositeDisposable.
 */
package com.lorvolia.corona.presentation.fragments

import android.content.Intent
import android.net.Uri
import android.os.Bundle
import android.util.Log
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.ImageView

import androidx.viewpager2.widget.ViewPager2

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.ViewPager2Adapter
import com.lorvolia.base.utils.extensions.isValidUrl
import com.lorvolia.corona.R
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.data.remote.OnboardingApiService
import com.lorvolia.corona.domain.models.SplashEvent
import com.nostra13.universalimageloader.core.ImageLoader
import com.tbuonomo.viewpagerdotsindicator.DotsIndicator

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

class OnboardingFragment : BaseFragment() {

    /**
     * Holds the splash request subscription started in onViewCreated.
     */
    private val disposable = CompositeDisposable()

    class PlaceholderFragment : BaseFragment() {
        companion object {
            private const val ARG_EVENT = "splash_event"

            /**
             * The event travels in the arguments Bundle rather than a field, so the framework
             * restores it when the page fragment is recreated.
             */
            fun newInstance(event: SplashEvent): PlaceholderFragment {
                return PlaceholderFragment().apply {
                    arguments = Bundle().apply {
                        putParcelable(ARG_EVENT, event)
                    }
                }
            }
        }

        private val TAG: String = "PlaceholderFragment"

        override fun onCreateView(
            inflater: LayoutInflater,
            container: ViewGroup?,
            savedInstanceState: Bundle?
        ): View? {
            return inflater.inflate(R.layout.fragment_event, container, false)
        }

        override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
            super.onViewCreated(view, savedInstanceState)
            // This is null when the fragment was created without newInstance; the fields then stay
            // empty and a tap does nothing.
            val event: SplashEvent? = arguments?.getParcelable(ARG_EVENT)
            event?.run {
                requireView().findViewById<CustomTextView>(R.id.tvTitle).text = title
                requireView().findViewById<CustomTextView>(R.id.tvDescription).text = detail

                // The event carries only a relative image path, so it is joined onto the shared
                // splash asset base URL.
                val eventImageUrl: String = ApiManger.BASE_URL_ASSETS_SPLASH + imgUrl
                // If the image fails to load, the failure is only logged and the page still shows
                // its text.
                try {
                    ImageLoader.getInstance().displayImage(
                        eventImageUrl,
                        requireView().findViewById<ImageView>(R.id.ivEventSplash)
                    )
                } catch (e: Exception) {
                    Log.d(TAG, "onViewCreated: Coould not show the image at $eventImageUrl")
                }
            }
            // The click listener is set on the transparent top layer, so a tap anywhere on the
            // page opens the link.
            requireView().findViewById<View>(R.id.transparentLayer).setOnClickListener {
                event?.run {
                    urlForMoreInfo?.let {
                        // The browser opens only for a link that passes isValidUrl and begins with
                        // "http", which also covers "https"; other links are ignored.
                        if (it.isValidUrl() && it.startsWith("http")) {
                            val browserIntent =
                                Intent(Intent.ACTION_VIEW, Uri.parse(it))
                            startActivity(browserIntent)
                        }
                    }
                }
            }
        }
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ) = inflater.inflate(R.layout.fragment_onboarding, container, false)

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // A new adapter is filled with pages before it is attached, so the pager gets the complete
        // list.
        val mFragmentPagerAdapter = ViewPager2Adapter(this)

        // load available splashes
        disposable.add(
            ApiManger.newRequest(OnboardingApiService::class.java)
                .get(lang = BaseActivity.CURRENT_LANG)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ it ->
                    it?.let { it ->
                        if (it.status) {
                            // A null splash list leaves the pager with no adapter, while an empty
                            // list attaches an adapter with no pages.
                            it.data.splashes?.let { splashes ->
                                splashes.forEach { splash ->
                                    mFragmentPagerAdapter.addFragment(
                                        PlaceholderFragment.newInstance(
                                            splash
                                        ),
                                        ""
                                    )
                                }

                                // The response can arrive after this fragment's view is gone, and
                                // requireView would then throw, so the pager is only wired up
                                // while the view exists.
                                if (this@OnboardingFragment.view?.findViewById<ViewPager2>(R.id.viewPager) != null) {
                                    requireView().findViewById<ViewPager2>(R.id.viewPager).also {
                                        it.adapter = mFragmentPagerAdapter
                                    }

                                    // The indicator is bound after the adapter is set so that it
                                    // can read the page count from the pager.
                                    requireView().findViewById<DotsIndicator>(R.id.wormDotsIndicator)
                                        .setViewPager2(
                                            requireView().findViewById(R.id.viewPager)
                                        )
                                }
                            }
                        }
                    }
                }, {
                    // Request errors are only printed, which leaves the pager empty.
                    it.printStackTrace()
                }))
    }

}
