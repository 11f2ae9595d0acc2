package com.lorvolia.corona.presentation.activities

import android.os.Bundle
import androidx.activity.viewModels
import androidx.lifecycle.Observer
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.domain.models.MultipleTravelRequests
import com.lorvolia.corona.domain.models.TravelRequest
import com.lorvolia.corona.presentation.adapters.TravelHistoryAdapter
import com.lorvolia.corona.presentation.viewmodels.TravelViewModel

/**
 * The signed-in traveller's arrival requests: date, way of entry, request status and swab test
 * result. The server sends the whole history at once, so there is one page.
 */
class TravelHistoryActivity : PagedListActivity<TravelRequest, MultipleTravelRequests>() {
    private val travelViewModel: TravelViewModel by viewModels()

    // A tap does nothing: each row already shows the whole request.
    override val adapter = TravelHistoryAdapter { _, _ -> }
    override val titleRes = R.string.lbl_travel_history

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        travelViewModel.resourceTravelHistory.observe(this, Observer { showPage(it) })
        // The observer is attached before the first load, so the answer is not missed.
        load(0)
    }

    /**
     * The page number is ignored, since the whole history comes at once. With no current user an
     * empty id is sent.
     */
    override fun request(page: Int) =
        travelViewModel.getTravelHistory(AppController.instance.currentUser?.id ?: "")

    override fun rows(response: MultipleTravelRequests) = response.travelRequest
}
