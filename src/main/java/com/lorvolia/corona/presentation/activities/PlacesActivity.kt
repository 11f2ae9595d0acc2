package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import android.os.Handler
import android.os.Looper
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Place
import com.lorvolia.corona.domain.responses.PlacesResponse
import com.lorvolia.corona.presentation.adapters.PlacesAdapter
import com.lorvolia.corona.presentation.viewmodels.PlacesViewModel

/**
 * Reported places, ten a page, each with its status and the time left until it opens. The rows
 * are bound again every minute while the screen is shown, so the countdowns keep running.
 */
class PlacesActivity : PagedListActivity<Place, PlacesResponse>() {
    private val placesViewModel: PlacesViewModel by viewModels()

    // A tap on a place does nothing: the row already shows all that is known of it.
    override val adapter = PlacesAdapter { _, _ -> }
    override val titleRes = R.string.lbl_places

    /**
     * The main looper runs the refresh on the UI thread, where the adapter must be notified.
     */
    private val handler = Handler(Looper.getMainLooper())
    private val countdown = object : Runnable {
        override fun run() {
            adapter.notifyDataSetChanged()
            // The runnable reposts itself, giving one refresh a minute for as long as the chain is
            // not removed.
            handler.postDelayed(this, 60_000)
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        placesViewModel.resource.observe(this, Observer { showPage(it) })
        load(0)
    }

    override fun request(page: Int) = placesViewModel.getPlaces(size = 10, page = page)

    override fun rows(response: PlacesResponse) = response.places

    override fun total(response: PlacesResponse) = response.totalCount

    override fun onResume() {
        super.onResume()
        // The first refresh comes a minute after resuming. onPause removes the chain, so a later
        // resume never stacks a second one.
        handler.postDelayed(countdown, 60_000)
    }

    override fun onPause() {
        super.onPause()
        handler.removeCallbacks(countdown)
    }
}
