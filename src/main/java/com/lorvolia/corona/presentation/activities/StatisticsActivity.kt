/*
 * Shows the statistics screen: a toolbar with a title and an up arrow, plus a recycler list of
 * seven fixed region names given to RegionAdapter. Taps on rows are ignored, and the up arrow
 * finishes the activity.
 */
package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.view.MenuItem
import android.view.View
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.domain.models.Region
import com.lorvolia.corona.presentation.adapters.RegionAdapter
import kotlinx.android.synthetic.main.activity_statistics.*

class StatisticsActivity : AppBaseActivity() {
    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_statistics)

        setSupportActionBar(toolbar)
        tvToolbarTitle.text = getString(R.string.lbl_statistics)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        // The names come from string resources, so they follow the current locale; the list order
        // is the order of these adds.
        val regions = arrayListOf<com.lorvolia.corona.domain.models.Region>()
        regions.add(com.lorvolia.corona.domain.models.Region(getString(R.string.lbl_abu_dhabi)))
        regions.add(com.lorvolia.corona.domain.models.Region(getString(R.string.lbl_ajman)))
        regions.add(com.lorvolia.corona.domain.models.Region(getString(R.string.lbl_dubai)))
        regions.add(com.lorvolia.corona.domain.models.Region(getString(R.string.lbl_fujairah)))
        regions.add(com.lorvolia.corona.domain.models.Region(getString(R.string.lbl_ras_al_khaima)))
        regions.add(com.lorvolia.corona.domain.models.Region(getString(R.string.lbl_sharjah)))
        regions.add(com.lorvolia.corona.domain.models.Region(getString(R.string.lbl_ummal_quwain)))

        recyclerView.setAdapter(
            RegionAdapter { _: View, _: Region ->

            }.apply {
                this.setItems(regions)
            }
        )
    }


    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            // Up finishes the activity, then the call still falls through to super, whose result
            // is returned.
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
