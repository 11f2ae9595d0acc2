/*
 * Runs a swipeable tutorial of image pages with a title, a subtitle and four dot indicators, and
 * always returns RESULT_OK. Three pages carry content, and swiping to a fourth page closes the
 * screen, as do the skip and close buttons. A page-change callback keeps the texts and dots in
 * step with the selected position.
 */
package com.lorvolia.docs.scans.presentation.activities

import android.os.Bundle
import android.view.View
import android.widget.ImageView

import androidx.viewpager2.widget.ViewPager2

import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.ViewPager2Adapter
import com.lorvolia.docs.scans.R
import com.lorvolia.docs.scans.base.ScanBaseActivity
import com.lorvolia.docs.scans.presentation.fragments.ImageViewFragment

class ScanningTutorialActivity : ScanBaseActivity() {
    /**
     * Starts empty, so updateIndicators does nothing until onCreate fills in the four dots.
     */
    private var indicators = emptyArray<ImageView>()

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_scanning_tutorial)
        // However the tutorial ends, the caller goes on to the scanner, which it opens on RESULT_OK.
        setResult(RESULT_OK)

        val adapter = ViewPager2Adapter(this)
        adapter.addFragment(ImageViewFragment.newInstance(R.drawable.overlay1), "")
        adapter.addFragment(ImageViewFragment.newInstance(R.drawable.overlay2), "")
        adapter.addFragment(ImageViewFragment.newInstance(R.drawable.overlay3), "")
        // This fourth page exists only to be swiped to, because selecting it ends the tutorial.
        adapter.addFragment(ImageViewFragment.newInstance(R.drawable.overlay3), "")

        val viewPager = findViewById<ViewPager2>(R.id.viewPager)
        viewPager.adapter = adapter

        val dot1 = findViewById<ImageView>(R.id.ivDot1)
        val dot2 = findViewById<ImageView>(R.id.ivDot2)
        val dot3 = findViewById<ImageView>(R.id.ivDot3)
        val dot4 = findViewById<ImageView>(R.id.ivDot4)

        indicators = arrayOf(dot1, dot2, dot3, dot4)
        // Each array holds three entries, for positions 0 to 2; position 3 never indexes them,
        // since it finishes first.
        val titles = arrayOf(getString(R.string.lbl_scan_eid), getString(R.string.lbl_scan_crop), getString(R.string.lbl_scan_save))
        val subtitles = arrayOf(getString(R.string.lbl_position_eid), getString(R.string.msg_scan_crop), getString(R.string.msg_scan_save))
        viewPager.registerOnPageChangeCallback(object : ViewPager2.OnPageChangeCallback() {
            override fun onPageSelected(position: Int) {
                if(position == 3) finish()
                else {
                    findViewById<CustomTextView>(R.id.tvSlideTitle).text = titles[position]
                    findViewById<CustomTextView>(R.id.tvSlideSubTitle).text = subtitles[position]
                    updateIndicators(position)
                }
            }
        })
    }

    /**
     * The dot at position becomes dark and all others light; for example, position 1 gives light,
     * dark, light, light.
     */
    internal fun updateIndicators(position: Int) {
        for(i in 0..indicators.size - 1) {
            indicators[i].setImageResource(if(i == position) R.drawable.shape_circle_dark else R.drawable.shape_circle_light)
        }
    }

    /**
     * Both buttons close with the RESULT_OK already set in onCreate.
     */
    fun btnSkipOnClick(view: View) {
        finish()
    }

    fun btnCloseOnClick(view: View) {
        finish()
    }
}
