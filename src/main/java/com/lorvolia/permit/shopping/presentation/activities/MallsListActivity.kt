/*
 * Holds the permit request form: a searchable malls list, the chosen mall's time slots, and a date
 * field, backed by selectedMall and selectedTimeSlot. onCreate wires the adapters and both
 * observers, then loads the malls. When they arrive, the intent's mall is matched by id and
 * selected, which fills the slots list. Choosing any mall clears the chosen slot. The request
 * button checks both choices, turns the date into the server's form and sends the request; the
 * permits observer closes the screen on success.
 */
package com.lorvolia.permit.shopping.presentation.activities

import android.os.Bundle
import android.text.Editable
import android.text.TextWatcher
import android.view.MenuItem
import android.view.View
import androidx.appcompat.widget.Toolbar
import androidx.lifecycle.Observer
import androidx.lifecycle.ViewModelProviders
import androidx.recyclerview.widget.RecyclerView
import com.github.ybq.android.spinkit.SpinKitView
import com.google.android.material.datepicker.DateValidatorPointForward
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.permit.domain.enums.ShoppingPermitStatus
import com.lorvolia.base.ui.CustomEditText
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.gone
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.base.utils.extensions.showToast
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.app.ShoppingAppConsts
import com.lorvolia.permit.shopping.app.ShoppingPermitAppBaseActivity
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.domain.models.Mall
import com.lorvolia.permit.shopping.domain.models.TimeSlot
import com.lorvolia.permit.shopping.domain.requests.PermitRequest
import com.lorvolia.permit.shopping.presentation.adapters.MallsAdapter
import com.lorvolia.permit.shopping.presentation.adapters.TimeSlotsAdapter
import com.lorvolia.permit.shopping.presentation.viewmodels.MallsViewModel
import com.lorvolia.permit.shopping.presentation.viewmodels.PermitsViewModel
import java.util.Locale

/**
 * Request a shopping permit: choose a mall (the one handed in as "Mall" is chosen already), one of
 * its time slots and a day from today on. Returns RESULT_OK once the server has taken the request.
 */
class MallsListActivity : ShoppingPermitAppBaseActivity() {

    private lateinit var mallsAdapter: MallsAdapter
    private lateinit var timeSlotsAdapter: TimeSlotsAdapter
    private lateinit var permitsViewModel: PermitsViewModel
    /**
     * Holds the intent's mall at first. Once the list arrives, it is replaced by the list's own
     * object with the same id, so the ticks are set on the objects the adapter shows.
     */
    private var selectedMall: Mall? = null
    /**
     * Null until a slot is tapped, and reset on every mall change, so a slot of a previous mall is
     * never sent.
     */
    private var selectedTimeSlot: TimeSlot? = null

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_malls_list)

        setSupportActionBar(findViewById<Toolbar>(R.id.toolbar))
        findViewById<CustomTextView>(R.id.tvToolbarTitle).text = getString(R.string.lbl_shopping_request_permit)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)

        selectedMall = intent.getParcelableExtra(ShoppingAppConsts.EXTRAS_MALL)
        val spinKit = findViewById<SpinKitView>(R.id.spinKit)

        mallsAdapter = MallsAdapter { _, mall, _ -> selectMall(mall) }
        timeSlotsAdapter = TimeSlotsAdapter { _, timeSlot, _ ->
            selectedTimeSlot = timeSlot
            // Only one slot keeps the tick: every item's flag is recomputed by _id, then the whole
            // list is redrawn.
            timeSlotsAdapter.items.forEach { it.isSelected = it._id == timeSlot._id }
            timeSlotsAdapter.notifyDataSetChanged()
        }
        findViewById<RecyclerView>(R.id.recyclerViewMalls).adapter = mallsAdapter
        findViewById<RecyclerView>(R.id.recyclerViewTimeSlots).adapter = timeSlotsAdapter

        findViewById<CustomEditText>(R.id.etSearch).addTextChangedListener(object : TextWatcher {
            override fun beforeTextChanged(s: CharSequence?, start: Int, count: Int, after: Int) {}
            override fun onTextChanged(s: CharSequence?, start: Int, before: Int, count: Int) {}
            override fun afterTextChanged(s: Editable?) {
                mallsAdapter.filter.filter(s.toString())
            }
        })

        val etDate = findViewById<CustomEditText>(R.id.etDate)
        // The request button parses this text as dd/MM/yyyy, so this default and the picker must
        // both write that form.
        etDate.setText(DateUtils.getFormattedDate(System.currentTimeMillis()))
        etDate.setOnClickListener {
            // DateValidatorPointForward.now() leaves only today and later days pickable.
            DateUtils.datePicker(supportFragmentManager, DateValidatorPointForward.now(), "ShoppingDateDialog") { date ->
                etDate.setText(DateUtils.getFormattedDate(date))
            }
        }

        val mallsViewModel = ViewModelProviders.of(this).get(MallsViewModel::class.java)
        mallsViewModel.resource.observe(this, Observer { res ->
            when (res.status) {
                Resource.Status.LOADING -> show(spinKit)
                Resource.Status.SUCCESS -> {
                    gone(spinKit)
                    val malls = res.data?.malls ?: listOf()
                    mallsAdapter.setItems(ArrayList(malls))
                    // If the intent held no mall, or its id is not in the list, nothing is
                    // selected and the slots list stays empty.
                    malls.find { it.id == selectedMall?.id }?.let { selectMall(it) }
                }
                else -> {
                    // Any status other than LOADING or SUCCESS, EMPTY included, ends up here and
                    // shows the error toast.
                    gone(spinKit)
                    showErrorToast(res)
                }
            }
        })

        permitsViewModel = ViewModelProviders.of(this).get(PermitsViewModel::class.java)
        permitsViewModel.data.observe(this, Observer { res ->
            when (res.status) {
                Resource.Status.LOADING -> show(spinKit)
                Resource.Status.SUCCESS -> {
                    gone(spinKit)
                    // RESULT_OK reaches the caller only once the server has taken the request; an
                    // error leaves the form open for another try.
                    setResult(RESULT_OK)
                    finish()
                }
                else -> {
                    gone(spinKit)
                    showErrorToast(res)
                }
            }
        })

        // Loading comes last, so both observers are in place before any result can arrive.
        mallsViewModel.getMallsList(this, CURRENT_LANG)
    }

    private fun selectMall(mall: Mall) {
        selectedMall = mall
        selectedTimeSlot = null
        // Ticks are set on originalItems, so rows hidden by the current search are updated too.
        mallsAdapter.originalItems.forEach { it.isSelected = it.id == mall.id }
        mallsAdapter.notifyDataSetChanged()
        val timeSlots = ArrayList(mall.timeslots ?: listOf())
        // ArrayList copies only the list, so these TimeSlot objects are the mall's own. They may
        // still carry a tick from an earlier choice of this same mall, so every flag is cleared.
        timeSlots.forEach { it.isSelected = false }
        timeSlotsAdapter.setItems(timeSlots)
    }

    fun btnRequestPermitOnClick(view: View) {
        val mall = selectedMall
        val timeSlot = selectedTimeSlot
        // Both a mall and a slot are required; the toast asks for them and nothing is sent.
        if (mall == null || timeSlot == null) {
            showToast(R.string.err_shopping_choose_mall_slot)
            return
        }
        // The picked day goes out as UTC midnight, the server's date form.
        val shoppingDate = DateUtils.format(
            findViewById<CustomEditText>(R.id.etDate).text.toString(),
            "dd/MM/yyyy", "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", true
        )
        permitsViewModel.requestPermit(
            this, PermitRequest(
                mallPlacesId = mall.id,
                requestStatus = ShoppingPermitStatus.PENDING.name.lowercase(Locale.ENGLISH),
                shoppingDate = shoppingDate,
                mallPlacesTimeslotId = timeSlot._id,
                userId = ShoppingPermitAppController.getInstance().userId
            )
        )
    }

    /**
     * Up closes the screen without setting a result.
     */
    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        if (item.itemId == android.R.id.home) {
            finish()
        }
        return super.onOptionsItemSelected(item)
    }
}
