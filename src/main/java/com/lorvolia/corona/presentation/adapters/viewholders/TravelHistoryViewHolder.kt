/*
 * Binds one TravelRequest to a list row, showing its arrival date, how the traveller entered, its
 * request status and its swab test result. The four text views are found lazily on first access.
 * bind turns the model's string codes into localized labels, and it first writes "--" into empty
 * fields of the model itself.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.TravelRequest

class TravelHistoryViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvArrivalDate by lazy { itemView.findViewById<CustomTextView>(R.id.tvArrivalDate) }
    private val tvTravelBy by lazy { itemView.findViewById<CustomTextView>(R.id.tvTravelBy) }
    private val tvSwabTestResult by lazy { itemView.findViewById<CustomTextView>(R.id.tvSwabTestResult) }
    private val tvRequestStatus by lazy { itemView.findViewById<CustomTextView>(R.id.tvRequestStatus) }

    fun bind(history: TravelRequest) {

        // Null or empty values are overwritten on the passed object, not only on screen, so later
        // readers of this TravelRequest also see "--".
        if (history.arrivalDate.isNullOrEmpty())
            history.arrivalDate = "--"

        if (history.entryPointType.isNullOrEmpty())
            history.entryPointType = "--"

        history.arrivalDate?.let {
            tvArrivalDate.text =
                DateUtils.format(it, "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "d MMM, yyyy")
        }
        // Only the codes byRoad, bySea and byAir get labels; anything else, including the "--"
        // placeholder, is shown as the raw string.
        tvTravelBy.text = when (history.entryPointType) {
            "byRoad" ->
                itemView.context.getString(R.string.lbl_by_road)
            "bySea" ->
                itemView.context.getString(R.string.lbl_by_sea)
            "byAir" ->
                itemView.context.getString(R.string.lbl_by_air)
            else -> history.entryPointType
        }

        // Only inProgress and completed set the text; any other status leaves tvRequestStatus
        // holding whatever it showed before, which for a reused holder is the previous row's
        // value.
        when (history.requestStatus) {
            "inProgress" -> tvRequestStatus.text =
                itemView.context.getString(R.string.lbl_in_progress)
            "completed" -> tvRequestStatus.text =
                itemView.context.getString(R.string.lbl_completed)
        }

        // Any result other than positive or negative is shown as in progress
        when (history.testResult) {
            "positive" -> tvSwabTestResult.text =
                itemView.context.getString(R.string.lbl_positive)
            "negative" -> tvSwabTestResult.text =
                itemView.context.getString(R.string.lbl_negative)
            "inProgress" -> tvSwabTestResult.text =
                itemView.context.getString(R.string.lbl_in_progress)
            else -> tvSwabTestResult.text =
                itemView.context.getString(R.string.lbl_in_progress)
        }
    }
}
