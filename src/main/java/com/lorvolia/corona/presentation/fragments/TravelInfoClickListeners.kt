/*
 * Click listeners for a travel form's arrival date, airport, terminal, seaport, final destination
 * and border crossing fields. All but the date listener go through pick, which shows a one-choice
 * dialog in the fragment's child fragment manager and hands back the tapped row's index. The
 * listeners keep no state of their own: they read the name arrays the fragment already holds, then
 * write the chosen object and the field text back to it. Airport and terminal depend on order. A
 * new airport refills airportTerminalNames and resets the terminal, and the terminal listener
 * lists whatever selectedAirport holds at that moment.
 */
package com.lorvolia.corona.presentation.fragments

import android.content.DialogInterface
import android.view.View
import android.widget.TextView
import androidx.annotation.StringRes
import androidx.fragment.app.DialogFragment
import com.lorvolia.base.ui.dialogs.ItemPickerDialog
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Terminal

/*
 * The pickers of TravelInfoFragment's form. Each sets the fragment's selection and the clicked
 * field's text; a pick's index points into the same list of TravelPointsResponse as the names.
 */

/** Lists items under a title and hands the picked index to onPicked. */
private fun pick(fragment: TravelInfoFragment, @StringRes title: Int, items: Array<String>, onPicked: (Int) -> Unit) {
    // With no names, no dialog opens, so the click does nothing and the field keeps its text.
    if (items.isEmpty()) return
    val dialog = ItemPickerDialog.newInstance(fragment.getString(title), items, R.style.AppCompatAlertDialogStyle)
    dialog.setSelectionListener(object : ItemPickerDialog.ItemPickerListener {
        override fun onSelected(dialog: DialogFragment, which: Int) = onPicked(which)
        // Cancelling or dismissing leaves both the fragment's selection and the field untouched.
        override fun onCancel(dialog: DialogInterface) {}
        override fun onDismiss(dialog: DialogInterface) {}
    })
    // Every picker uses this one tag.
    dialog.show(fragment.childFragmentManager, "TravelInfoPicker")
}

/**
 * Fills the arrival date field only. It neither uses pick nor stores a selection on the fragment,
 * so the date exists only as the field's text.
 */
class ArrivalDateClickListener(private val fragment: TravelInfoFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // The picked day arrives as UTC midnight; the field takes it as yyyy-MM-dd.
        DateUtils.datePicker(fragment.childFragmentManager) {
            (v as TextView).text = DateUtils.getFormattedDate(it, "%3\$d-%2\$02d-%1\$02d")
        }
    }
}

class ArrivalAirportClickListener(private val fragment: TravelInfoFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        pick(fragment, R.string.lbl_airport_of_arrival, fragment.airportNames) { index ->
            fragment.travelingPointsResponse?.airPorts?.get(index)?.let { airport ->
                fragment.selectedAirport = airport
                (v as TextView).text = airport.portName
                // A terminal belongs to one airport, so a new airport clears it.
                fragment.airportTerminalNames = airport.getTerminalNames()
                fragment.selectedAirportTerminal = Terminal()
                // The terminal field is looked up through the fragment's root view, because v here
                // is the airport field.
                fragment.requireView().findViewById<TextView>(R.id.etArrivalAirportTerminal).text = ""
            }
        }
    }
}

class ArrivalAirportTerminalClickListener(private val fragment: TravelInfoFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // The names are rebuilt from selectedAirport on each click, so the list always matches the
        // current airport even if airportTerminalNames was set elsewhere. The picked index is then
        // used directly on selectedAirport.terminals.
        fragment.airportTerminalNames = fragment.selectedAirport.getTerminalNames()
        pick(fragment, R.string.lbl_terminal_of_arrival, fragment.airportTerminalNames) { index ->
            fragment.selectedAirportTerminal = fragment.selectedAirport.terminals[index]
            (v as TextView).text = fragment.selectedAirportTerminal.title
        }
    }
}

class PortNameClickListener(private val fragment: TravelInfoFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        // As with airports, a null response or a null seaPorts list drops the pick, and the field
        // keeps its old text.
        pick(fragment, R.string.lbl_port_name, fragment.seaportNames) { index ->
            fragment.travelingPointsResponse?.seaPorts?.get(index)?.let { port ->
                fragment.selectedSeaport = port
                (v as TextView).text = port.portName
            }
        }
    }
}

class FinalDestinationClickListener(private val fragment: TravelInfoFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        pick(fragment, R.string.lbl_final_destination, fragment.emirateNames) { index ->
            fragment.travelingPointsResponse?.emirates?.get(index)?.let { emirate ->
                fragment.selectedEmirate = emirate
                (v as TextView).text = emirate.emirateName
            }
        }
    }
}

class BorderCrossingClickListener(private val fragment: TravelInfoFragment) : View.OnClickListener {
    override fun onClick(v: View) {
        pick(fragment, R.string.lbl_border_crossing, fragment.borderCrossingNames) { index ->
            fragment.travelingPointsResponse?.borderCrossing?.get(index)?.let { crossing ->
                fragment.selectedBorderCrossing = crossing
                (v as TextView).text = crossing.portName
            }
        }
    }
}
