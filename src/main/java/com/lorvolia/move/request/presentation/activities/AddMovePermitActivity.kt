/*
 * Collects a move-permit request on one screen and submits it through PermitsViewModel. onCreate
 * reads the current user, plus an optional vehicle and transportation type from the intent extras.
 * It then fills the origin/destination, reason and transportation-type pickers from the shared
 * ConfigDataViewModel lists. The layout's click handlers open date and time pickers that write
 * into the text fields and into timeFrom/timeTo; btnApplyOnClick validates those inputs in a fixed
 * order, builds a Permit and calls requestPermit. The observer on the view model's data shows or
 * hides the progress view and reports the outcome in a dialog whose negative button closes the
 * screen.
 */
package com.lorvolia.move.request.presentation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import android.view.View
import android.widget.AdapterView
import android.widget.ArrayAdapter
import android.widget.LinearLayout
import android.widget.Spinner

import androidx.fragment.app.DialogFragment
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.ui.CustomAutoCompleteTextView
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.ui.dialogs.WarningDialogFragment
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.ValidationUtils
import com.lorvolia.base.utils.extensions.getTextContent
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.move.request.R
import com.lorvolia.move.request.app.MoveAppBaseActivity
import com.lorvolia.move.request.app.MoveAppConsts
import com.lorvolia.move.request.app.MovePermitAppController
import com.lorvolia.move.request.domain.enums.TransportationTypeEnum
import com.lorvolia.move.request.domain.models.MoveArea
import com.lorvolia.move.request.domain.models.MoveReason
import com.lorvolia.move.request.domain.models.Permit
import com.lorvolia.move.request.domain.models.TransportationType
import com.lorvolia.move.request.domain.models.Vehicle
import com.lorvolia.move.request.presentation.viewmodels.ConfigDataViewModel
import com.lorvolia.move.request.presentation.viewmodels.PermitsViewModel
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.gms.maps.model.LatLng
import com.google.android.material.card.MaterialCardView
import com.google.android.material.datepicker.DateValidatorPointForward
import com.wdullaer.materialdatetimepicker.time.TimePickerDialog

import io.reactivex.disposables.CompositeDisposable

import java.util.Calendar
import java.util.Locale

import org.json.JSONException

class AddMovePermitActivity : MoveAppBaseActivity() {

    /**
     * Reason spinner; both its listener and the submit step index reasons by its position, so its
     * adapter must be built from reasons.
     */
    private var spinner: Spinner? = null
    private val compositeDisposable = CompositeDisposable()
    /**
     * Empty when no user is signed in; passed unchanged into the Permit.
     */
    private var userId: String = ""
    /**
     * Replaced only by the "Car" extra; submit sends a null vehicle id whenever its _id is blank.
     */
    private var vehicle = Vehicle()
    private var reasons: List<MoveReason> = listOf()
    private var areas: List<MoveArea> = listOf()
    /**
     * Set only by picking an entry from the origin dropdown; typed text alone leaves it null and
     * submit is refused.
     */
    private var originMoveArea: MoveArea? = null
    private var destMoveArea: MoveArea? = null
    private var transportationTypes: List<TransportationType> = listOf()

    private lateinit var permitsViewModel: PermitsViewModel
    private var configDataViewModel: ConfigDataViewModel? = null
    /**
     * Filled by onActivityResult as latitude then longitude; each accepted result appends two more
     * values.
     */
    private val origin = arrayListOf<Double>()
    private val destination = arrayListOf<Double>()
    /**
     * Set from the "TransportationType" extra, NONE otherwise. It decides which transportation
     * type is preselected and whether the private-transport card is shown, and its externalId is
     * sent with the permit.
     */
    private var selectedTransType = TransportationTypeEnum.NONE

    /**
     * Timestamp strings in the pickers' yyyy-MM-dd'T'HH:mm:ss.SSS'Z' pattern; submit keeps only
     * the part after "T" from each.
     */
    private var timeFrom: String = ""
    private var timeTo: String = ""

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_add_move_permit)
        setSupportActionBar(findViewById(R.id.toolbar))
        findViewById<CustomTextView>(R.id.tvToolbarTitle).text = getString(R.string.lbl_new_permit_request)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        val user = MovePermitAppController.getInstance().currentUser
        userId = user?.id ?: ""

        spinner = findViewById(R.id.spReason)
        // Shows the free-text reason field only while the selected reason's title equals "other",
        // ignoring case.
        spinner?.onItemSelectedListener = object : AdapterView.OnItemSelectedListener {
            override fun onNothingSelected(parent: AdapterView<*>?) {
            }

            override fun onItemSelected(
                parent: AdapterView<*>?, view: View?, position: Int, id: Long
            ) {
                if (reasons[position].title.equals("other", true)) {
                    findViewById<CustomEditText>(R.id.etOtherReason).visibility = View.VISIBLE
                } else {
                    findViewById<CustomEditText>(R.id.etOtherReason).visibility = View.GONE
                }
            }
        }

        // "Car" is read with a non-null assertion, so when present that extra must hold a Vehicle.
        // setData can run before the view models exist because it reads only the vehicle and the
        // current user.
        intent.extras?.let {
            if (it.containsKey("Car")) {
                vehicle = it.getParcelable<Vehicle>("Car")!!
                setData(vehicle)
            }

            if (it.containsKey("TransportationType")) {
                selectedTransType = it.getSerializable("TransportationType") as TransportationTypeEnum
            }
        }

        // configDataViewModel must be assigned before setSpinners, which reads its lists; a null
        // one leaves every list empty.
        permitsViewModel = ViewModelProviders.of(this).get(PermitsViewModel::class.java)
        configDataViewModel = MovePermitAppController.getInstance().configDataViewModel

        setObservers()
        setSpinners()
    }

    private fun setSpinners() {
        //set spinners items
        areas = configDataViewModel?.moveAreas ?: listOf()
        reasons = configDataViewModel?.moveReasons ?: listOf()
        transportationTypes = configDataViewModel?.transportationTypes ?: listOf()

        // One adapter is shared by both dropdowns, so origin and destination offer the same areas.
        val adapter = ArrayAdapter(this, R.layout.item_dropdown_textview, areas)
        findViewById<CustomAutoCompleteTextView>(R.id.acOrigin).setAdapter(adapter)
        findViewById<CustomAutoCompleteTextView>(R.id.acDestination).setAdapter(adapter)

        findViewById<CustomAutoCompleteTextView>(R.id.acOrigin).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    adapterView: AdapterView<*>?, clickedView: View?, i: Int, l: Long
                ) {
                    // The cast relies on the adapter holding MoveArea items. The item is read from
                    // the adapter's current, possibly filtered, contents, so i is not an index
                    // into areas.
                    val it = adapterView?.adapter?.getItem(i) as MoveArea

                    originMoveArea = it
                }
            }

        findViewById<CustomAutoCompleteTextView>(R.id.acDestination).onItemClickListener =
            object : AdapterView.OnItemClickListener {
                override fun onItemClick(
                    adapterView: AdapterView<*>?, clickedView: View?, i: Int, l: Long
                ) {
                    val it = adapterView?.adapter?.getItem(i) as MoveArea

                    destMoveArea = it
                }
            }

        val adapter2 = ArrayAdapter(this, R.layout.item_dropdown_textview, reasons)
        spinner?.adapter = adapter2
        val adapter3 = ArrayAdapter(this, R.layout.item_dropdown_textview, transportationTypes)
        findViewById<Spinner>(R.id.spTransportationType)?.adapter = adapter3

        // For CAR, BIKE, PUBLIC and WALK, it shows or hides the private-transport card and selects
        // the first type whose externalId matches the enum's. The return leaves setSpinners at
        // once, which is harmless since nothing follows the when. If no type matches, position -1
        // is requested. For example, with types [PUBLIC, CAR] and CAR chosen, index goes 0 then 1,
        // so position 1 is selected.
        when (selectedTransType) {
            TransportationTypeEnum.CAR -> {
                findViewById<MaterialCardView>(R.id.layoutPrivateTransportation).visibility = View.VISIBLE
                var index = 0
                for (type in transportationTypes) {
                    if (type.externalId == TransportationTypeEnum.CAR.externalId()) {
                        findViewById<Spinner>(R.id.spTransportationType).setSelection(index)
                        return
                    } else {
                        index++
                    }
                }

                findViewById<Spinner>(R.id.spTransportationType).setSelection(-1)
            }
            TransportationTypeEnum.BIKE -> {
                findViewById<MaterialCardView>(R.id.layoutPrivateTransportation).visibility = View.VISIBLE
                var index = 0
                for (type in transportationTypes) {
                    if (type.externalId == TransportationTypeEnum.BIKE.externalId()) {
                        findViewById<Spinner>(R.id.spTransportationType).setSelection(index)
                        return
                    } else {
                        index++
                    }
                }
                findViewById<Spinner>(R.id.spTransportationType).setSelection(-1)
            }
            TransportationTypeEnum.PUBLIC -> {
                findViewById<MaterialCardView>(R.id.layoutPrivateTransportation).visibility = View.GONE
                var index = 0
                for (type in transportationTypes) {
                    if (type.externalId == TransportationTypeEnum.PUBLIC.externalId()) {
                        findViewById<Spinner>(R.id.spTransportationType).setSelection(index)
                        return
                    } else {
                        index++
                    }
                }
                findViewById<Spinner>(R.id.spTransportationType).setSelection(-1)
            }
            TransportationTypeEnum.WALK -> {
                findViewById<MaterialCardView>(R.id.layoutPrivateTransportation).visibility = View.GONE
                var index = 0
                for (type in transportationTypes) {
                    if (type.externalId == TransportationTypeEnum.WALK.externalId()) {
                        findViewById<Spinner>(R.id.spTransportationType).setSelection(index)
                        return
                    } else {
                        index++
                    }
                }
                findViewById<Spinner>(R.id.spTransportationType).setSelection(-1)
            }
            TransportationTypeEnum.NONE -> {
                // NONE hides the card and simply selects the first listed type.
                findViewById<MaterialCardView>(R.id.layoutPrivateTransportation).visibility = View.GONE
                findViewById<Spinner>(R.id.spTransportationType).setSelection(0)
            }
            else -> {
                findViewById<Spinner>(R.id.spTransportationType).setSelection(0)
            }
        }
    }

    /**
     * A blank make is treated as a bike: the model, category, colour and transportation-type rows
     * are hidden and the request label shows the bike text. Otherwise those rows are shown and
     * filled, along with the user's name and occupation, or "--" when either is missing.
     */
    private fun setData(vehicle: Vehicle) {
        val u = MovePermitAppController.getInstance().currentUser
        // Plate code and plate number joined by one space.
        findViewById<CustomTextView>(R.id.tvCarNumber).text = vehicle.plateCode + " " + vehicle.plateNumber
        findViewById<CustomTextView>(R.id.tvPlateSource).text = vehicle.emirate

        if (vehicle.make.isBlank()) {
            findViewById<CustomTextView>(R.id.tvCarMake).text = getString(R.string.lbl_bike)
            findViewById<LinearLayout>(R.id.layoutVehicleModel).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutVehicleCategory).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layoutVehicleColor).visibility = View.GONE
            findViewById<LinearLayout>(R.id.layouttransportationType).visibility = View.GONE
            findViewById<CustomTextView>(R.id.tvRequestCount).text = getString(R.string.lbl_bike)
        } else {
            findViewById<LinearLayout>(R.id.layoutVehicleModel).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutVehicleCategory).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layoutVehicleColor).visibility = View.VISIBLE
            findViewById<LinearLayout>(R.id.layouttransportationType).visibility = View.VISIBLE
            findViewById<CustomTextView>(R.id.tvCarMake).text = vehicle.make
            findViewById<CustomTextView>(R.id.tvName).text = u?.name ?: "--"
            findViewById<CustomTextView>(R.id.tvOccupation).text =
                u?.userDetail?.occupation ?: "--"
            findViewById<CustomTextView>(R.id.tvEIdNumber).text = vehicle.emirateId
            findViewById<CustomTextView>(R.id.tvCarModel).text = vehicle.model
            findViewById<CustomTextView>(R.id.tvCarCategory).text = vehicle.type
            findViewById<CustomTextView>(R.id.tvCarColor).text = vehicle.colors
            findViewById<CustomTextView>(R.id.tvRequestCount).text = getString(R.string.lbl_car)
        }
    }

    /**
     * The Up arrow closes the screen; the event is still handed to the superclass.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        when (item.itemId) {
            android.R.id.home -> finish()
        }
        return super.onOptionsItemSelected(item)
    }

    private fun setObservers() {
        // SUCCESS and ERROR both hide the progress view and open the dialog, with ERROR preferring
        // the server's message. LOADING shows the progress view, and EMPTY only hides it.
        permitsViewModel.data.observe(this, Observer { movePermitData ->
            movePermitData?.let {
                when (movePermitData.status) {
                    Resource.Status.SUCCESS -> {
                        findViewById<SpinKitView>(R.id.spinKit).gone()
                        showDialog(getString(R.string.msg_query_submitted))
                    }
                    Resource.Status.ERROR -> {
                        findViewById<SpinKitView>(R.id.spinKit).gone()
                        showDialog(movePermitData.message ?: getString(R.string.err_went_wrong))
                    }
                    Resource.Status.LOADING -> {
                        findViewById<SpinKitView>(R.id.spinKit).show()
                    }
                    Resource.Status.EMPTY -> {
                        findViewById<SpinKitView>(R.id.spinKit).gone()
                    }
                }
            }
        })
    }

    /**
     * The positive button and dismissal do nothing; only the negative button finishes the
     * activity.
     */
    override fun showDialog(msg: String) {
        val dialogFragment = WarningDialogFragment.newInstance(
            message = msg, positiveButtonTitle = getString(R.string.lbl_ok)
        )

        dialogFragment.setListener(object : WarningDialogFragment.WarningDialogListener {
            override fun onDialogPositiveClick(dialog: DialogFragment) {}

            override fun onDialogNegativeClick(dialog: DialogFragment) {
                finish()
            }

            override fun onDismiss(dialog: DialogFragment) {
            }
        })

        dialogFragment.show(supportFragmentManager, "Done")
    }

    override fun onDestroy() {
        super.onDestroy()
        // Releases any subscriptions held in compositeDisposable once the screen is destroyed.
        compositeDisposable.dispose()
    }

    /**
     * Checks run in a fixed order and stop at the first failure: areas loaded, other-reason text
     * when "other" is selected, both areas picked from the dropdowns, date, start time, end time,
     * then a non-negative transportation position. Only after all of them pass is the Permit
     * built.
     */
    fun btnApplyOnClick(view: View) {
        if (areas.isEmpty()) return

        // Compares the selected item's string form, whereas the spinner listener compares the
        // reason's title.
        if (spinner?.selectedItem.toString().equals("other", true)) {
            if (!ValidationUtils.isValidInput(
                    findViewById<CustomEditText>(R.id.etOtherReason), getString(R.string.err_invalid_input)
                )
            ) return
        }

        if (originMoveArea == null || destMoveArea == null) {
            showToast(R.string.err_invalid_input)
            return
        }

        if (!ValidationUtils.isValidInput(
                findViewById<CustomEditText>(R.id.etDate), getString(R.string.err_invalid_input)
            )
        ) return

        if (!ValidationUtils.isValidInput(
                findViewById<CustomEditText>(R.id.etTimeFrom), getString(R.string.err_invalid_input)
            )
        ) return

        if (!ValidationUtils.isValidInput(
                findViewById<CustomEditText>(R.id.etTimeTo), getString(R.string.err_invalid_input)
            )
        ) return

        if (findViewById<Spinner>(R.id.spTransportationType).selectedItemPosition < 0) {
            showToast(R.string.err_invalid_input)
            return
        }

        // The chosen dd/MM/yyyy date is converted into the timestamp pattern and cut at "T",
        // keeping only its day part.
        val date = DateUtils.format(
            findViewById<CustomEditText>(R.id.etDate).getTextContent(),
            "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true
        ).split("T")[0]
        // Each time is rebuilt as that day part plus everything after "T" in timeFrom or timeTo.
        // This is needed because the pickers stamp the day they were opened, not the chosen date;
        // for example, a timeFrom ending "T14:30:00.000Z" contributes "14:30:00.000Z". The reason
        // falls back to position 0 when the spinner is null, and missing areas fall back to id "0"
        // and empty titles. A JSONException only prints its stack trace, so no request is sent and
        // nothing is shown.
        try {
            val mPermit = Permit(
                userId,
                transportationTypes[findViewById<Spinner>(R.id.spTransportationType).selectedItemPosition]._id,
                if (!vehicle._id.isBlank()) vehicle._id else null,
                reasons[spinner?.selectedItemPosition ?: 0]._id,
                MovePermitAppController.getInstance().currentUser?.name ?: "--",
                "PENDING",
                "",
                findViewById<CustomEditText>(R.id.etOtherReason).text.toString(),
                originMoveArea?._id ?: "0",
                null,
                destMoveArea?._id ?: "0",
                null,
                DateUtils.format(
                    findViewById<CustomEditText>(R.id.etDate).getTextContent(),
                    "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true
                ),
                date + "T" + timeFrom.split("T")[1],
                date + "T" + timeTo.split("T")[1],
                vehicle.emirate,
                vehicle.plateNumber,
                vehicle.plateCode,
                originMoveArea?.title ?: "",
                destMoveArea?.title ?: "",
                selectedTransType.externalId()
            )
            permitsViewModel.requestPermit(mPermit)
        } catch (e: JSONException) {
            e.printStackTrace()
        }
    }

    override fun onActivityResult(requestCode: Int, resultCode: Int, data: Intent?) {
        super.onActivityResult(requestCode, resultCode, data)
        if (resultCode == Activity.RESULT_OK) {
            val lat: Double = data?.getStringExtra("lat")?.toDouble() ?: 0.0
            val lng: Double = data?.getStringExtra("lng")?.toDouble() ?: 0.0
            val selLatLng: LatLng = LatLng(lat, lng)
            data?.getStringExtra("address")
            if (requestCode == MoveAppConsts.REQ_CODE_PLACE_PICKER_ORIGIN) {
                origin.add(selLatLng.latitude)
                origin.add(selLatLng.longitude)
            } else if (requestCode == MoveAppConsts.REQ_CODE_PLACE_PICKER_DESTINATION) {
                destination.add(selLatLng.latitude)
                destination.add(selLatLng.longitude)
            }
        }
    }

    /**
     * The forward validator starts now, so past days cannot be picked; the chosen date is written
     * back in DateUtils' display format.
     */
    fun btnDateOnClick(view: View) {
        DateUtils.datePicker(
            supportFragmentManager, DateValidatorPointForward.now(), "RequestDateDialog",
            { date ->
                findViewById<CustomEditText>(R.id.etDate).setText(DateUtils.getFormattedDate(date))
            }
        )
    }

    /**
     * cal starts at the current date and time, and only its hour, minute and second are replaced,
     * so timeFrom carries today's date with the picked time. The field shows a 12-hour form, for
     * example 14:30 appears as 02:30 PM. The final true opens the picker in 24-hour mode.
     */
    fun btnTimeFromOnClick(view: View) {
        // Use the current time as the default values for the picker
        val cal = Calendar.getInstance()
        val timePicker = TimePickerDialog.newInstance(object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(
                view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int
            ) {
                // Map selected hours, minutes, seconds etc to calendar instance
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, second)
                timeFrom = DateUtils.format(cal.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
                findViewById<CustomEditText>(R.id.etTimeFrom).setText(DateUtils.format(cal.time, "hh:mm a"))
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), true)
        timePicker.show(supportFragmentManager, "FromTimePicker")
    }

    /**
     * Mirrors btnTimeFromOnClick but writes timeTo and etTimeTo; submit takes only the time part
     * from it.
     */
    fun btnTimeToOnClick(view: View) {
        // Use the current time as the default values for the picker
        val cal = Calendar.getInstance()
        val timePicker = TimePickerDialog.newInstance(object : TimePickerDialog.OnTimeSetListener {
            override fun onTimeSet(
                view: TimePickerDialog?, hourOfDay: Int, minute: Int, second: Int
            ) {
                // Map selected hours, minutes, seconds etc to calendar instance
                cal.set(Calendar.HOUR_OF_DAY, hourOfDay)
                cal.set(Calendar.MINUTE, minute)
                cal.set(Calendar.SECOND, second)
                timeTo = DateUtils.format(cal.time, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", Locale.ENGLISH)
                findViewById<CustomEditText>(R.id.etTimeTo).setText(DateUtils.format(cal.time, "hh:mm a"))
            }
        }, cal.get(Calendar.HOUR_OF_DAY), cal.get(Calendar.MINUTE), cal.get(Calendar.SECOND), true)
        timePicker.show(supportFragmentManager, "ToTimePicker")
    }
}
