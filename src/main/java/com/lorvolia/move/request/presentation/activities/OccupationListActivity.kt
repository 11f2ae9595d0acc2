/*
 * Lists occupations from the shared config data view model. A search box filters the adapter, and
 * each tap flips isSelected on the tapped occupation object itself.
 */
package com.lorvolia.move.request.presentation.activities

import android.os.Bundle
import android.widget.EditText
import androidx.core.widget.doAfterTextChanged
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.move.request.R
import com.lorvolia.move.request.app.MoveAppBaseActivity
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.presentation.adapters.OccupationsAdapter

/**
 * The exempted professions from the module's config data, searchable by title; a tap ticks a row.
 */
class OccupationListActivity : MoveAppBaseActivity() {

    private lateinit var adapter: OccupationsAdapter

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_occupation_list)

        // Only the tapped row is redrawn, because toggling changes just that object's flag.
        adapter = OccupationsAdapter { _, occupation, position ->
            occupation.isSelected = !occupation.isSelected
            adapter.notifyItemChanged(position)
        }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@OccupationListActivity)
            adapter = this@OccupationListActivity.adapter
        }
        // Every edit re-runs the adapter's filter with the whole current text.
        findViewById<EditText>(R.id.etSearch).doAfterTextChanged { adapter.filter.filter(it) }

        // The config data may still be on its way (MoveAppBaseActivity fetches it when empty).
        val configDataViewModel = MovePermitAppController.getInstance().configDataViewModel ?: return
        // Items are set at once from whatever the view model already holds, then again on each
        // successful config response. If configDataViewModel is null, the screen stays empty and
        // nothing is observed.
        adapter.setItems(configDataViewModel.occupations)
        configDataViewModel.configDataResponse.observe(this) {
            if (it.status == Resource.Status.SUCCESS) adapter.setItems(configDataViewModel.occupations)
        }
    }
}
