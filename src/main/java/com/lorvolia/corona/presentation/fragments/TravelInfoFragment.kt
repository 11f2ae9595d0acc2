/*
 * Shows and edits the entry details of the current travel request for one of three entry modes: by
 * sea, by air or by road. On view creation it picks a mode from the host intent, starts loading
 * the travel points and wires the field listeners. When the points arrive, the saved request
 * values are matched against them and shown. A bottom sheet then lets the user pick the mode and
 * the transit flag. Saving checks the fields of the active mode, builds form parts from them and
 * asks the shared view model to update the request; a successful result stores the response and
 * leaves the screen.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.Menu
import android.view.MenuInflater
import android.view.MenuItem
import android.view.View
import android.view.ViewGroup

import androidx.fragment.app.activityViewModels
import androidx.lifecycle.Observer

import com.lorvolia.base.core.BaseActivity
import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.base.utils.extensions.textContent
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.app.BaseFragment
import com.lorvolia.corona.domain.models.BorderCrossing
import com.lorvolia.corona.domain.models.Emirate
import com.lorvolia.corona.domain.models.Port
import com.lorvolia.corona.domain.models.Terminal
import com.lorvolia.corona.domain.responses.TravelPointsResponse
import com.lorvolia.corona.presentation.activities.PassengerInformationActivity
import com.lorvolia.corona.presentation.viewmodels.TravelViewModel
import com.lorvolia.corona.utils.setSingleOnClickListener

import kotlinx.android.synthetic.main.fragment_travel_info.*

import okhttp3.MultipartBody

/**
 * Holds all selection state as plain fields; the picker listeners built in addListeners each
 * receive this fragment itself.
 */
class TravelInfoFragment : BaseFragment() {
    /**
     * Null until the first successful points load; every code lookup in fillPreviousInfo goes
     * through it, so nothing can match before then.
     */
    var travelingPointsResponse: TravelPointsResponse? = null
    /**
     * Set just before an update is sent and cleared on an error. The update observer therefore
     * navigates or shows errors only for a request sent from here; the activity-scoped view model
     * can deliver an earlier result again when the observer is registered anew.
     */
    private var updateRequired = false
    /**
     * Scoped to the host activity, so loaded points and update results are shared with anything
     * else using this activity's view model.
     */
    private val placesViewModel: TravelViewModel by activityViewModels()
    /**
     * This array and the airport, seaport and border crossing name arrays are replaced from the
     * points response on success; until then each is empty.
     */
    var emirateNames = arrayOf<String>()
    var airportNames = arrayOf<String>()
    var airportTerminalNames = arrayOf<String>()
    var seaportNames = arrayOf<String>()
    private var seaportTerminalNames = arrayOf<String>()
    /**
     * Selections start as default-constructed models and are replaced only when a saved code
     * matches a loaded point; their ids and codes go into the save request.
     */
    var selectedEmirate = Emirate()
    var selectedAirport = Port()
    var selectedAirportTerminal = Terminal()
    var selectedSeaport = Port()
    private var selectedSeaportTerminal = Terminal()
    var borderCrossingNames = arrayOf<String>()
    var selectedBorderCrossing = BorderCrossing()
    /**
     * Stays empty when there is no current user, and is then sent as-is to the update call.
     */
    private var userId: String = ""
    /**
     * Chooses the visible layout, the fields isValidate checks and the extra keys the save adds;
     * only bySea, byAir and byRoad are handled.
     */
    private var entryPointType = "byAir"
    /**
     * Sent as "true" or "false" in the save request; set from the saved request and from the
     * bottom sheet choice.
     */
    private var isTransit = false

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        // Without this, onCreateOptionsMenu is not called and the travel-type menu item never
        // appears.
        setHasOptionsMenu(true)
    }

    override fun onCreateView(
        inflater: LayoutInflater, container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.fragment_travel_info, container, false)
    }

    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        // The let block yields Unit even when the key is absent, so the run branch runs only when
        // there are no extras at all. With extras but no TransportationType key, the layouts stay
        // as inflated and the mode stays "byAir".
        activity?.intent?.extras?.let {
            if (it.containsKey("TransportationType")) {
                val type = it.getString("TransportationType") ?: ""
                toggleView(type)
            }
        } ?: run {
            layoutByAir.show()
        }
        // Read once here; the id used by the save is whatever was current when the view was
        // created.
        userId = AppController.instance.currentUser?.id ?: ""
        spinKit.show()
        // This both observes and starts the points load. The spinner shown above is hidden only in
        // the success branch.
        addTravelingPointsObserver()
        addTravelingRequestUpdateObserver()
        addListeners()
        btnSave.setSingleOnClickListener {
            // isValidate stops at the first invalid field and returns false for an unknown mode,
            // so nothing is sent in those cases.
            if (isValidate()) {
                // These five parts are sent for every mode; the branch below adds the
                // mode-specific keys to the same map.
                val updatedInfo = hashMapOf(
                    "_id" to ApiManger.createPartFromString(AppController.currentTravelRequestId),
                    "arrivalDate" to ApiManger.createPartFromString(etArrivalDate.textContent),
                    "isTransitPassenger" to ApiManger.createPartFromString(isTransit.toString()),
                    "entryPointType" to ApiManger.createPartFromString(entryPointType),
                    "finalDestination" to ApiManger.createPartFromString(selectedEmirate.emirateCode)
                )

                // For byAir, the destination airport is sent as the selected airport's display
                // name, while entryPoint carries its id.
                when (entryPointType) {
                    "bySea" -> {
                        updatedInfo["entryPoint"] = ApiManger.createPartFromString(selectedSeaport.portId)
                        updatedInfo["shipNumber"] =
                            ApiManger.createPartFromString(etShipNameNumber.textContent)
                    }
                    "byAir" -> {
                        updatedInfo["entryPoint"] = ApiManger.createPartFromString(selectedAirport.portId)
                        updatedInfo["entryPointTerminal"] =
                            ApiManger.createPartFromString(selectedAirportTerminal.code)
                        updatedInfo["flightNumber"] =
                            ApiManger.createPartFromString(etFlightNumber.textContent)
                        updatedInfo["seatNumber"] =
                            ApiManger.createPartFromString(etSeatNumber.textContent)
                        updatedInfo["departureAirport"] =
                            ApiManger.createPartFromString(etDepartureAirport.textContent)
                        updatedInfo["destinationAirport"] =
                            ApiManger.createPartFromString(selectedAirport.portName)
                    }
                    "byRoad" -> {
                        updatedInfo["entryPoint"] =
                            ApiManger.createPartFromString(selectedBorderCrossing.portId)
                        updatedInfo["vehicleNumber"] =
                            ApiManger.createPartFromString(etCarPlatNumber.textContent)
                    }
                }
                // An empty list of file parts is passed; the update carries only the form fields.
                val files = ArrayList<MultipartBody.Part>()
                // Must be set before the call, so the update observer treats the coming result as
                // its own.
                updateRequired = true
                placesViewModel.updateTravelRequest(userId, updatedInfo, files)
            }
        }

        // When this flag is on, the text fields are prefilled with fixed sample values. This
        // happens after listeners are set but before the points load returns, so fillPreviousInfo
        // can overwrite them.
        if (ApiManger.DEBUG_DATA) {
            etArrivalDate.setText("2020-07-22")
            etFlightNumber.setText("EK 777")
            etSeatNumber.setText("13 A")
            etDepartureAirport.setText("Lahore International Airport")
            etFinalDestination.setText("Dubai")
            etArrivalAirportTerminal.setText("T1")
            etPortName.setText("RASHID PORT")
            etShipNameNumber.setText("Elizabeth 2")
            etCarPlatNumber.setText("T76980")
            etBorderCrossing.setText("Hatta Border")
        }
    }

    /**
     * Runs only from the points success branch, after travelingPointsResponse is stored. Each
     * saved code is looked up in that response; a code with no match leaves both the field and the
     * default selection unchanged.
     */
    private fun fillPreviousInfo() {
        val currentRequest = AppController.currentTravelRequest
        // split always returns at least one element, so the part before the first "T" is always
        // shown; a value with no "T" is shown whole.
        currentRequest.arrivalDate?.split("T")?.let {
            if (it.isNotEmpty()) {
                etArrivalDate.setText(it[0])
            }
        }
        // A null saved type passes "", which sets entryPointType to "" without changing any
        // layout; openBottomSheet at the end turns that back into "byAir".
        toggleView(currentRequest.entryPointType ?: "")
        currentRequest.entryPointType?.let {
            when (it) {
                "bySea" -> {
                    currentRequest.entryPoint?.let { code ->
                        travelingPointsResponse?.getSeaportByCode(code)?.let { port ->
                            selectedSeaport = port
                            etPortName.setText(selectedSeaport.portName)
                        }
                    }
                    etShipNameNumber.setText(currentRequest.shipNumber ?: "")
                }
                "byAir" -> {
                    etFlightNumber.setText(currentRequest.flightNumber ?: "")
                    etSeatNumber.setText(currentRequest.seatNumber ?: "")
                    etDepartureAirport.setText(currentRequest.departureAirport ?: "")
                    currentRequest.entryPoint?.let { code ->
                        travelingPointsResponse?.getAirportByCode(code)?.let { port ->
                            selectedAirport = port
                            etArrivalAirport.setText(selectedAirport.portName)
                        }
                    }
                    // Looked up against selectedAirport, so it must follow the airport lookup
                    // above; if that lookup failed, the default airport is used.
                    currentRequest.entryPointTerminal?.let { code ->
                        travelingPointsResponse?.getTerminalByCode(
                            selectedAirport,
                            code
                        )?.let { terminal ->
                            selectedAirportTerminal = terminal
                            etArrivalAirportTerminal.setText(selectedAirportTerminal.title)
                        }
                    }
                }
                "byRoad" -> {
                    currentRequest.entryPoint?.let { code ->
                        travelingPointsResponse?.getBorderCrossingByCode(code)?.let { crossing ->
                            selectedBorderCrossing = crossing
                            etBorderCrossing.setText(selectedBorderCrossing.portName)
                        }
                    }
                    etCarPlatNumber.setText(currentRequest.vehicleNumber ?: "")
                }
                else -> {}
            }
        }
        currentRequest.finalDestination?.let { code ->
            travelingPointsResponse?.getEmirateByCode(code)?.let { emirate ->
                selectedEmirate = emirate
                etFinalDestination.setText(selectedEmirate.emirateName)
            }
        }
        // Taken from the saved request before the bottom sheet opens, so the sheet starts from
        // this value.
        isTransit = currentRequest.isTransitPassenger
        // Called on every successful points load, so each such load ends by showing the mode
        // picker.
        openBottomSheet()
    }

    /**
     * Each branch joins the checks with &&, so later fields are not checked once one fails. The
     * arrival date and final destination are checked in every mode.
     */
    private fun isValidate(): Boolean {
        when (entryPointType) {
            "bySea" -> {
                return ValidationUtils.isValidInput(
                    etShipNameNumber,
                    tilShipNameNumber,
                    getString(R.string.lbl_ship_name_number)
                )
                        && ValidationUtils.isValidInput(etPortName, tilPortName, getString(R.string.lbl_port_name))
                        && ValidationUtils.isValidInput(
                    etArrivalDate,
                    tilArrivalDate,
                    getString(R.string.lbl_arrival_date)
                )
                        && ValidationUtils.isValidInput(
                    etFinalDestination,
                    tilFinalDestination,
                    getString(R.string.lbl_final_destination)
                )
            }
            "byAir" -> {
                return (ValidationUtils.isValidInput(
                    etArrivalAirport,
                    tilArrivalAirport,
                    getString(R.string.lbl_airport_of_arrival)
                )
                        && ValidationUtils.isValidInput(
                    etArrivalAirportTerminal,
                    tilArrivalAirportTerminal,
                    getString(R.string.lbl_terminal_of_arrival)
                )
                        && ValidationUtils.isValidInput(
                    etFlightNumber,
                    tilFlightNumber,
                    getString(R.string.lbl_flight_number)
                )
                        && ValidationUtils.isValidInput(
                    etDepartureAirport,
                    tilDepartureAirport,
                    getString(R.string.lbl_airport_of_departure)
                )
                        && ValidationUtils.isValidInput(
                    etArrivalDate,
                    tilArrivalDate,
                    getString(R.string.lbl_arrival_date)
                )
                        && ValidationUtils.isValidInput(
                    etFinalDestination,
                    tilFinalDestination,
                    getString(R.string.lbl_final_destination)
                ))
            }
            "byRoad" -> {
                return ValidationUtils.isValidInput(
                    etCarPlatNumber,
                    tilCarPlatNumber,
                    getString(R.string.lbl_car_plate_number)
                )
                        && ValidationUtils.isValidInput(
                    etBorderCrossing,
                    tilBorderCrossing,
                    getString(R.string.lbl_port_name)
                )
                        && ValidationUtils.isValidInput(
                    etArrivalDate,
                    tilArrivalDate,
                    getString(R.string.lbl_arrival_date)
                )
                        && ValidationUtils.isValidInput(
                    etFinalDestination,
                    tilFinalDestination,
                    getString(R.string.lbl_final_destination)
                )
            }
        }
        // Reached only when entryPointType matches no branch, such as "".
        return false
    }

    /**
     * Also reached from the menu item, so the sheet can be opened again after the first load.
     */
    private fun openBottomSheet() {
        if (entryPointType.isEmpty()) {
            entryPointType = "byAir"
        }
        // The current transit flag is passed in, so the sheet opens with the last choice.
        val bottomSheetFragment = TravelingBottomSheetFragment.newInstance(isTransit)
        // The picked type and transit flag replace the current ones, and toggleView switches the
        // visible layout to match.
        bottomSheetFragment.setTypeOnClickListener { type, transitPoint ->
            isTransit = transitPoint
            entryPointType = type
            toggleView(type)
        }
        bottomSheetFragment.show(childFragmentManager, "TravellingBottomSheet")
    }

    private fun addListeners() {
        // Each listener gets this fragment, so the pickers can read and replace its name arrays
        // and selections.
        etArrivalDate.setOnClickListener(ArrivalDateClickListener(this))
        etArrivalAirport.setOnClickListener(ArrivalAirportClickListener(this))
        etArrivalAirportTerminal.setOnClickListener(ArrivalAirportTerminalClickListener(this))
        etPortName.setOnClickListener(PortNameClickListener(this))
        etFinalDestination.setOnClickListener(FinalDestinationClickListener(this))
        etBorderCrossing.setOnClickListener(BorderCrossingClickListener(this))
    }

    /**
     * The observer is added before getTravelingInfo is called, so the result of this load is seen.
     * An error only shows a toast and leaves the points response null.
     */
    private fun addTravelingPointsObserver() {
        placesViewModel.resourceTravelingPoints.observe(
            viewLifecycleOwner,
            Observer { resourceTravelingPoints ->
                resourceTravelingPoints?.let {
                    when (it.status) {
                        Resource.Status.SUCCESS -> {
                            resourceTravelingPoints.data?.let { response ->
                                travelingPointsResponse = response

                                emirateNames = response.emiratesNames
                                airportNames = response.airportNames
                                seaportNames = response.seaportNames
                                borderCrossingNames = response.borderCrossingNames

                                spinKit.gone()
                                // The name arrays and the response are set first, because
                                // fillPreviousInfo resolves saved codes through the response.
                                fillPreviousInfo()
                            }
                        }
                        Resource.Status.ERROR -> {
                            showToast(
                                resourceTravelingPoints.message
                                    ?: getString(R.string.err_went_wrong)
                            )
                        }
                        else -> {}
                    }
                }
            })

        // The current language is passed, so the point names come back in that language.
        placesViewModel.getTravelingInfo(BaseActivity.CURRENT_LANG)
    }

    /**
     * On success, the completion preference is set whatever updateRequired is. Only an update sent
     * from this screen stores the response and leaves the screen.
     */
    private fun addTravelingRequestUpdateObserver() {
        placesViewModel.resourceUpdateTravelRequest.observe(
            viewLifecycleOwner,
            Observer { resourceUpdateTravelRequest ->
                resourceUpdateTravelRequest?.let {
                    when (it.status) {
                        Resource.Status.SUCCESS -> {
                            AppController.instance.setPref("IsTravelInfoCompleted", true)
                            resourceUpdateTravelRequest.data?.let { response ->
                                if (updateRequired) {
                                    // The host must be PassengerInformationActivity; with any
                                    // other host this cast throws.
                                    AppController.currentTravelRequest = response
                                    (activity as PassengerInformationActivity).onBackPressed()
                                }
                            }
                        }
                        Resource.Status.ERROR -> {
                            // Clearing the flag means a later redelivery of the same error shows
                            // no second toast.
                            if (updateRequired) {
                                updateRequired = false
                                showToast(
                                    resourceUpdateTravelRequest.message
                                        ?: getString(R.string.err_went_wrong)
                                )
                            }
                        }
                        else -> {}
                    }
                }
            })
    }

    /**
     * An unknown type still sets entryPointType but changes neither the layouts nor the heading.
     * Each known type shows one layout and hides the other two.
     */
    private fun toggleView(type: String) {
        entryPointType = type
        when (type) {
            "bySea" -> {
                layoutBySea.show()
                layoutByAir.gone()
                layoutByRoad.gone()
                tvHeading.text = getString(R.string.lbl_ship_info)
            }
            "byAir" -> {
                layoutByAir.show()
                layoutByRoad.gone()
                layoutBySea.gone()
                tvHeading.text = getString(R.string.lbl_flight_info)
            }
            "byRoad" -> {
                layoutByRoad.show()
                layoutByAir.gone()
                layoutBySea.gone()
                tvHeading.text = getString(R.string.lbl_vehicle_info)
            }
        }
    }

    override fun onCreateOptionsMenu(menu: Menu, inflater: MenuInflater) {
        super.onCreateOptionsMenu(menu, inflater)
        // Adds the travel-type item that onOptionsItemSelected handles.
        inflater.inflate(R.menu.menu_travel_type, menu)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            R.id.action_travel_type -> openBottomSheet()
        }
        // The base result is returned even when the travel-type item was handled here.
        return super.onOptionsItemSelected(item)
    }
}
