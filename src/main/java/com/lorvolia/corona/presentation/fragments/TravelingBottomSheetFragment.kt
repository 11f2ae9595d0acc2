/*
 * Lets the user pick a way of traveling (air, road or sea) and mark themselves as a transit
 * passenger, then reports the choice to a callback and closes. The transit flag from newInstance
 * only preselects the checkbox; the value reported is whatever the checkbox shows at the moment of
 * the click. The callback lives in a plain field set through setTypeOnClickListener, not in
 * arguments, so it is null after the fragment manager recreates the sheet until it is set again.
 */
package com.lorvolia.corona.presentation.fragments

import android.os.Bundle
import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.CheckBox
import android.widget.LinearLayout
import com.lorvolia.corona.R
import com.google.android.material.bottomsheet.BottomSheetDialogFragment

/**
 * Create through newInstance so the transit flag always travels in arguments; the public
 * constructor lets the fragment manager recreate the sheet.
 */
class TravelingBottomSheetFragment : BottomSheetDialogFragment() {

    private var page = 0
    private var lastPage = page
    private var size = 10

    // Receives the chosen type of traveling and whether the passenger is in transit
    var mCallback: ((String, Boolean) -> Unit)? = null

    companion object {
        private const val EXTRA_IS_TRANSIT = "IsTransit"

        fun newInstance(isTransit: Boolean = false): TravelingBottomSheetFragment {
            val fragment = TravelingBottomSheetFragment()
            val bundle = Bundle()
            bundle.putBoolean(EXTRA_IS_TRANSIT, isTransit)
            fragment.arguments = bundle
            return fragment
        }
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setStyle(STYLE_NORMAL, R.style.CustomBottomSheetDialogTheme)
    }


    override fun onCreateView(
        inflater: LayoutInflater,
        container: ViewGroup?,
        savedInstanceState: Bundle?
    ): View? {
        return inflater.inflate(R.layout.bottom_sheet_traveling, container, false)
    }


    override fun onViewCreated(view: View, savedInstanceState: Bundle?) {
        super.onViewCreated(view, savedInstanceState)
        val arguments = arguments
        // Missing arguments leave the checkbox unchecked.
        val isTransit = arguments?.getBoolean(EXTRA_IS_TRANSIT) ?: false
        view.findViewById<CheckBox>(R.id.cbTransitPassenger).isChecked = isTransit

        // Each row passes its own fixed type string to travel.
        view.findViewById<LinearLayout>(R.id.layoutByAir)
            .setOnClickListener {
                travel("byAir")
            }

        view.findViewById<LinearLayout>(R.id.layoutByRoad)
            .setOnClickListener {
                travel("byRoad")
            }

        view.findViewById<LinearLayout>(R.id.layoutBySea)
            .setOnClickListener {
                travel("bySea")
            }
    }

    /**
     * Reads the checkbox at click time, so a toggle by the user overrides the preset flag. The
     * sheet is dismissed even when no callback is set, and the choice is then dropped.
     */
    private fun travel(type: String) {
        mCallback?.let {
            it(type, requireView().findViewById<CheckBox>(R.id.cbTransitPassenger).isChecked)
        }
        dismiss()
    }


    /**
     * Passing null clears the callback, after which clicks only dismiss the sheet.
     */
    fun setTypeOnClickListener(onTypeClick: ((typeOfTravelling: String, transiting: Boolean) -> Unit)?) {
        this.mCallback = onTypeClick
    }


}
