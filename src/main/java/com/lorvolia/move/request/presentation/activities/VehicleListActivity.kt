/*
 * Shows the signed-in user's profile summary and a paged list of their vehicles, and opens screens
 * to add, edit or delete a vehicle or to request and list move permits. onCreate reads the current
 * user id, wires the buttons and calls setRecyclerView, which attaches the LiveData observers
 * before asking for the first page. Two observers, on the view model's resource and deleteData,
 * drive the spinner, the empty-state image, the refresh indicator and the adapter contents. Every
 * screen opened from here uses request code 216, and an OK result with that code reloads the list
 * with the current page and size.
 */
package com.lorvolia.move.request.presentation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import androidx.fragment.app.DialogFragment
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.DefaultItemAnimator
import androidx.recyclerview.widget.GridLayoutManager
import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.startForResult
import com.lorvolia.move.request.R
import com.lorvolia.move.request.app.MoveAppBaseActivity
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.domain.enums.TransportationTypeEnum
import com.lorvolia.move.request.domain.models.User
import com.lorvolia.move.request.domain.models.Vehicle
import com.lorvolia.move.request.domain.responses.VehicleResponse
import com.lorvolia.move.request.presentation.adapters.VehicleAdapter
import com.lorvolia.move.request.presentation.viewmodels.ConfigDataViewModel
import com.lorvolia.move.request.presentation.viewmodels.VehicleViewModel
import io.reactivex.disposables.CompositeDisposable
import kotlinx.android.synthetic.main.activity_vehicle_list.*

class VehicleListActivity : MoveAppBaseActivity(), View.OnClickListener {

    // Assigned in setRecyclerView, so any use before onCreate reaches that call throws
    // UninitializedPropertyAccessException.
    lateinit var vehicleViewModel: VehicleViewModel
    // Holds subscriptions started by this screen so onDestroy can dispose them together.
    private val disposable = CompositeDisposable()
    // Stays an empty string when no user is signed in, and that value is still sent to getVehicles
    // and deleteCar.
    private var userId = ""
    // Holds the vehicles from the most recent success resource, or an empty list when none came
    // back.
    private var items: List<Vehicle> = emptyList()
    private lateinit var adapter: VehicleAdapter
    // Set on every adapter tap, including delete, because the delete success handler removes the
    // row at this position.
    private var selectedIndex: Int = -1
    // The success observer compares page with lastPage to choose between replacing and appending,
    // and swipe refresh resets both to 0.
    private var page = 0
    // Page size sent with every getVehicles call.
    private var size = 10
    private var lastPage = page
    // Nullable, so the two button handlers read the transportation ids through safe calls.
    private var configDataViewModel: ConfigDataViewModel? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_vehicle_list)
        // Falls back to an empty id when the controller has no current user.
        userId = MovePermitAppController.instance.currentUser?.id ?: ""
        setSupportActionBar(toolbar)
        tvToolbarTitle.text = getString(R.string.lbl_permits)
        /* Shows the back icon in the action bar */
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        tvRequestPublicTransportMovePermit.setOnClickListener(this)
        tvRequestWalkMovePermit.setOnClickListener(this)

        // Only a non-null subscription is added, so it is disposed together with the others in
        // onDestroy.
        checkIfDeviceIsRegistered()?.let { disposable.add(it) }

        // Must be set here because the public and walk button handlers read transportation ids
        // from it.
        configDataViewModel = MovePermitAppController.instance.configDataViewModel
        setRecyclerView()
        fabAddCar.setOnClickListener {
            // Opens the add-vehicle screen; an OK result with code 216 triggers a reload in
            // onActivityResult.
            AddVehicleActivity::class.startForResult(this, 216)
        }
    }

    /**
     * Inits the recycler view.
     */
    private fun setRecyclerView() {

        // The adapter reports a type code for the tapped action, and each code selects the screen
        // to open. The tapped Vehicle is attached as the "Car" extra to whichever screen is
        // opened.
        adapter = VehicleAdapter { view, data, type, position ->

            selectedIndex = position
            var intent: Intent? = null
            when (type) {
                400 -> {
                    intent = Intent(this, AddVehicleActivity::class.java)
                }
                // Deleting opens no screen; it asks for confirmation and returns before any Intent
                // is built.
                401 -> {
                    confirmationDialog(data._id)
                    return@VehicleAdapter
                }
                402 -> {
                    intent = Intent(this, AddMovePermitActivity::class.java)
                    // A blank make, such as "" or "  ", sends BIKE, and any non-blank make sends
                    // CAR.
                    val transportationType = if (data.make.isBlank())
                        TransportationTypeEnum.BIKE
                    else
                        TransportationTypeEnum.CAR
                    intent.putExtra("TransportationType", transportationType)
                }
                403 -> {
                    intent = Intent(this, MovePermitListActivity::class.java)
                    val transportationType = if (data.make.isBlank())
                        TransportationTypeEnum.BIKE
                    else
                        TransportationTypeEnum.CAR
                    intent.putExtra("TransportationType", transportationType)
                }
            }

            intent?.putExtra("Car", data)
            startActivityForResult(intent, 216)
        }

        /* Create GridLayoutManager */
        val columnCount = (if (resources.getBoolean(R.bool.isTablet)) 2 else 1)
        // The isTablet boolean resource gives two columns on tablets and one column otherwise.
        val layoutManager = GridLayoutManager(this, columnCount)

        /* Attach GridLayoutManager */
        recyclerView.layoutManager = layoutManager
        recyclerView.itemAnimator = DefaultItemAnimator()

        recyclerView.adapter = adapter

        /* Get the vehicle view model */
        vehicleViewModel = ViewModelProviders.of(this)[VehicleViewModel::class.java]
        // Observers are attached before the first fetch is requested.
        setObservers()
        /* Fetch the user's vehicles */
        vehicleViewModel.getVehicles(
            userId,
            BaseActivity.CURRENT_LANG,
            size,
            page,
            MovePermitAppController.instance.sessionAccessToken
        )

        // Pull-to-refresh returns to page 0 and clears the adapter's loading and all-loaded flags.
        // Because page then equals lastPage, the next success replaces the list instead of
        // appending to it.
        swipeRefreshLayout.setOnRefreshListener {
            page = 0
            lastPage = 0
            adapter.setAllItemsLoaded(false)
            adapter.setLoading(isLoading = false)
            vehicleViewModel.getVehicles(
                userId,
                BaseActivity.CURRENT_LANG,
                size,
                page,
                MovePermitAppController.instance.sessionAccessToken
            )
        }
    }

    /**
     * Sets the observers.
     */
    private fun setObservers() {

        // The adapter's loading flag follows this resource and is true only while the status is
        // LOADING.
        vehicleViewModel.resource.observe(this) { resource: Resource<User>? ->

            if (resource != null) {
                adapter.setLoading(resource.status == Resource.Status.LOADING)
                when (resource.status) {
                    Resource.Status.LOADING -> {
                        spinKit.show()
                        ivStubImage.gone()
                    }
                    Resource.Status.SUCCESS -> {
                        spinKit.gone()
                        resource.data?.let { response ->
                            tvFullName.text = response.name
                            tvOccupation.text = MovePermitAppController.instance.getPrefs("UserOccupation")
                            // The ID shown is the emiratesIdInfo number when present. Without it,
                            // the passport number is shown and the label switches to the passport
                            // hint. With neither, "--" is shown.
                            if (response.userDetail?.emiratesIdInfo?.number != null) {
                                tvIdNumber.text = response.userDetail?.emiratesIdInfo?.number
                            } else if (response.userDetail?.passportInfo?.passportNumber != null) {
                                tvIdNumber.text = response.userDetail?.passportInfo?.passportNumber
                                lblDocType.text = getString(R.string.hint_passport_number)
                            } else {
                                tvIdNumber.text = "--"
                            }
                        }

                        // A null payload or a null vehicle list both become an empty list.
                        items = resource.data?.vehicles ?: ArrayList<Vehicle>()
                        val fetchedItemsCount = resource.data?.vehicles?.size ?: 0
                        when {
                            // When both page and lastPage are 0, as after a refresh, the adapter
                            // is filled from scratch. A page above lastPage adds the new rows
                            // after the existing ones.
                            page == lastPage -> {
                                adapter.setItems(items as ArrayList<Vehicle>)
                            }
                            page > lastPage ->
                                adapter.appendItems(items as ArrayList<Vehicle>)
                        }

                        /* Stop the load more spinner when all data fetched */
                        if (adapter.itemCount >= fetchedItemsCount) {
                            // The list is marked complete once the adapter holds at least as many
                            // rows as this response returned. For example, ten rows fetched into
                            // an empty adapter gives 10 >= 10.
                            adapter.setAllItemsLoaded(true)
                        }

                        // The empty-state image follows the adapter's rows, not the raw response.
                        if (adapter.items.isEmpty())
                            ivStubImage.show()
                        else
                            ivStubImage.gone()

                        /* Hide the swipe refresh indicator */
                        swipeRefreshLayout.isRefreshing = false
                    }
                    Resource.Status.ERROR -> {
                        spinKit.gone()
                        ivStubImage.show()
                        showErrorToast(resource)
                        /* Hide the swipe refresh indicator */
                        swipeRefreshLayout.isRefreshing = false
                    }
                    Resource.Status.EMPTY -> {
                        ivStubImage.show()
                        spinKit.gone()
                        /* Hide the swipe refresh indicator */
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            }
        }

        // Handles the result of deleteCar, which is started from the confirmation dialog.
        vehicleViewModel.deleteData.observe(this) { resource: Resource<VehicleResponse>? ->

            if (resource != null) {
                adapter.setLoading(resource.status == Resource.Status.LOADING)
                when (resource.status) {
                    Resource.Status.LOADING -> {
                        spinKit.show()
                        ivStubImage.gone()
                    }
                    // On success the row is removed locally at selectedIndex without fetching the
                    // list again.
                    Resource.Status.SUCCESS -> {
                        spinKit.gone()
                        /* Remove the selected item from list based on selected index */
                        adapter.removeItem(selectedIndex)

                        if (adapter.items.isEmpty())
                            ivStubImage.show()
                        else
                            ivStubImage.gone()

                        /* Show deleted successfully toast */
                        showToast(R.string.msg_vehicle_deleted_successfully)

                        /* Hide the swipe refresh indicator */
                        swipeRefreshLayout.isRefreshing = false
                    }
                    Resource.Status.ERROR -> {
                        spinKit.gone()
                        ivStubImage.show()
                        showErrorToast(resource)
                        /* Hide the swipe refresh indicator */
                        swipeRefreshLayout.isRefreshing = false
                    }
                    Resource.Status.EMPTY -> {
                        ivStubImage.show()
                        spinKit.gone()
                        /* Hide the swipe refresh indicator */
                        swipeRefreshLayout.isRefreshing = false
                    }
                }
            }
        }
    }

    /**
     * On options item selected.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {

        val id = item.itemId
        when (id) {
            // Both the home arrow and the save item close the screen, and super still runs
            // afterwards.
            android.R.id.home -> {
                finish()
            }
            R.id.action_save -> {
                finish()
            }

        }

        return super.onOptionsItemSelected(item)
    }

    /**
     * On activity result.
     */
    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        // Only OK results with code 216 reload the list, so cancelled screens leave it untouched.
        // The reload reuses the current page, so the list is replaced when page equals lastPage.
        if (resultCode == Activity.RESULT_OK) {
            when (requestCode) {
                216 -> {
                    vehicleViewModel.getVehicles(
                        userId,
                        BaseActivity.CURRENT_LANG,
                        size,
                        page,
                        MovePermitAppController.instance.sessionAccessToken
                    )
                }
            }
        }
    }

    /**
     * Displays a warning dialog.
     */
    private fun confirmationDialog(vehicleId: String) {

        val title = getString(R.string.title_delete_vehicle)
        val msg = getString(R.string.msg_delete_vehicle)
        val positiveButton = getString(R.string.lbl_delete)
        val negativeButton = getString(R.string.lbl_cancel)
        val warningDialogFragment = WarningDialogFragment.newInstance(
            title = title,
            message = msg,
            positiveButtonTitle = positiveButton,
            negativeButtonTitle = negativeButton
        )

        /* Set the callback listener */
        warningDialogFragment.setListener(object : WarningDialogFragment.WarningDialogListener {

            override fun onDialogPositiveClick(dialog: DialogFragment) {
                // The outcome of the delete arrives through the deleteData observer, not through
                // this callback.
                vehicleViewModel.deleteCar(userId, vehicleId)
                dialog.dismiss()
            }

            override fun onDialogNegativeClick(dialog: DialogFragment) {
                dialog.dismiss()
            }

            override fun onDismiss(dialog: DialogFragment) {
            }
        })

        // Not cancelable, so only the two buttons can close the dialog.
        warningDialogFragment.isCancelable = false
        warningDialogFragment.show(supportFragmentManager, "UpdateApp")
    }

    /**
     * On destroy.
     */
    override fun onDestroy() {
        // Disposes this screen's subscriptions before the base class tears down.
        disposable.dispose()
        super.onDestroy()
    }

    /**
     * On click.
     */
    override fun onClick(view: View?) {
        // Both request buttons open the add-permit screen, and the clicked view's id decides which
        // transportation type is attached.
        val intent = Intent(this, AddMovePermitActivity::class.java)
        when (view?.id) {
            R.id.tvRequestPublicTransportMovePermit -> intent.putExtra(
                "TransportationType",
                TransportationTypeEnum.PUBLIC
            )
            R.id.tvRequestWalkMovePermit -> intent.putExtra(
                "TransportationType",
                TransportationTypeEnum.WALK
            )
        }
        startActivityForResult(intent, 216)
    }

    /**
     * Btn public transportation on click.
     */
    fun btnPublicTransportationOnClick(view: View) {

        // Opens the permit list for public transport, passing the transportation id from config
        // data with the type.
        val intent = Intent(this, MovePermitListActivity::class.java)
        intent.putExtra(
            "TransportationId",
            configDataViewModel?.publicTransportationId
        )
        intent.putExtra(
            "TransportationType",
            TransportationTypeEnum.PUBLIC
        )
        startActivityForResult(intent, 216)
    }

    /**
     * Btn walk cycling on click.
     */
    fun btnWalkCyclingOnClick(view: View) {

        // Opens the permit list for walking or cycling, passing the type with the transportation
        // id from config data.
        val intent = Intent(this, MovePermitListActivity::class.java)
        intent.putExtra(
            "TransportationType",
            TransportationTypeEnum.WALK
        )
        intent.putExtra(
            "TransportationId",
            configDataViewModel?.walkOrCycleTransportationId
        )
        startActivityForResult(intent, 216)
    }
}
