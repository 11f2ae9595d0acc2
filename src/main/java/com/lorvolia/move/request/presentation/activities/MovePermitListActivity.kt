/*
 * Shows move requests for one transportation id or one vehicle id taken from the launching intent.
 * onCreate builds the list and the spinner, starts observing PermitsViewModel's resource, and only
 * then calls getPermits, so the first result lands on an active observer. Each status toggles the
 * spinner: success replaces the rows, and an error shows a toast.
 */
package com.lorvolia.move.request.presentation.activities

import android.os.Bundle
import androidx.lifecycle.ViewModelProvider
import androidx.recyclerview.widget.LinearLayoutManager
import androidx.recyclerview.widget.RecyclerView
import com.github.ybq.android.spinkit.SpinKitView
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.move.request.R
import com.lorvolia.move.request.app.MoveAppBaseActivity
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.domain.models.Vehicle
import com.lorvolia.move.request.presentation.adapters.PermitsAdapter
import com.lorvolia.move.request.presentation.viewmodels.PermitsViewModel

/**
 * The user's move requests with their status: those of the vehicle in "Car", or those of the
 * transportation in "TransportationId" (public transport, walking or cycling).
 */
class MovePermitListActivity : MoveAppBaseActivity() {

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_move_permit_list)

        // Row taps do nothing; the lambda ignores both of its arguments.
        val adapter = PermitsAdapter { _, _ -> }
        findViewById<RecyclerView>(R.id.recyclerView).apply {
            layoutManager = LinearLayoutManager(this@MovePermitListActivity)
            this.adapter = adapter
        }
        val spinKit = findViewById<SpinKitView>(R.id.spinKit)

        val permitsViewModel = ViewModelProvider(this).get(PermitsViewModel::class.java)
        permitsViewModel.resource.observe(this) { resource ->
            when (resource.status) {
                Resource.Status.LOADING -> spinKit.show()
                Resource.Status.SUCCESS -> {
                    spinKit.gone()
                    // A null data or null moveRequests empties the list instead of keeping earlier
                    // rows. The rows are handed over as a fresh ArrayList.
                    adapter.setItems(ArrayList(resource.data?.moveRequests ?: emptyList()))
                }
                Resource.Status.ERROR -> {
                    spinKit.gone()
                    showErrorToast(resource)
                }
                // EMPTY only hides the spinner, so any rows already shown stay.
                Resource.Status.EMPTY -> spinKit.gone()
            }
        }

        val app = MovePermitAppController.getInstance()
        // Without a signed-in user, the id goes out as an empty string. A missing extra is passed
        // as null: started with only "Car", the transportation id is null and the vehicle's _id is
        // sent.
        permitsViewModel.getPermits(
            app.currentUser?.id ?: "",
            intent.getStringExtra("TransportationId"),
            intent.getParcelableExtra<Vehicle>("Car")?._id,
            BaseActivity.CURRENT_LANG,
            app.sessionAccessToken
        )
    }
}
