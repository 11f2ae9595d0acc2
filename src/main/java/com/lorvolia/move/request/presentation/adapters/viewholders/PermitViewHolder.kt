/*
 * Fills one move-permit card in a RecyclerView from a MoveRequest: status, origin, destination,
 * reason and the validity window as two formatted lines. The status string also picks the status
 * text color and the colored dot icon by matching it against MovePermitStatus constants.
 */
package com.lorvolia.move.request.presentation.adapters.viewholders

import android.view.View
import android.widget.ImageView
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.permit.domain.enums.MovePermitStatus
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.move.request.R
import com.lorvolia.move.request.domain.models.MoveRequest
import java.util.Locale

class PermitViewHolder(itemView: View) :
    RecyclerView.ViewHolder(itemView) {

    private val tvStatus by lazy { itemView.findViewById<CustomTextView>(R.id.tvStatus) }
    private val tvEnterOrigin by lazy { itemView.findViewById<CustomTextView>(R.id.tvEnterOrigin) }
    private val tvDestination by lazy { itemView.findViewById<CustomTextView>(R.id.tvDestination) }
    private val tvPlateInfo by lazy { itemView.findViewById<CustomTextView>(R.id.tvPlateInfo) }
    private val tvTime by lazy { itemView.findViewById<CustomTextView>(R.id.tvTime) }
    private val tvMoveReason by lazy { itemView.findViewById<CustomTextView>(R.id.tvMoveReason) }
    private val ivPermitStatus by lazy { itemView.findViewById<ImageView>(R.id.ivPermitStatus) }

    fun bind(permit: MoveRequest) {

        // The shown status is uppercased with the device locale. The match below uses
        // Locale.ENGLISH instead, because a Turkish locale would turn "pending" into "PENDİNG"
        // with a dotted capital I, and it would then match no constant.
        tvStatus.text = permit.status.uppercase(Locale.getDefault())
        tvEnterOrigin.text = permit.origin
        tvDestination.text = permit.destination
        tvMoveReason.text = permit.moveReasonId as String
        tvPlateInfo.text = ""

        // Both timestamps are parsed with a pattern whose Z is a quoted literal and reformatted to
        // month, day and two-digit year plus a 12-hour time. The doubled '' prints one apostrophe
        // before the year, and "\n" puts the from and to times on separate lines.
        tvTime.text = DateUtils.format(
            permit.fromTime,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM d, ''yy | hh:mm a"
        ) + "\n" +
            DateUtils.format(
                permit.toTime,
                "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'", "MMM d, ''yy | hh:mm a"
            )

        // Each branch compares against a constant's toString(). Statuses other than these three
        // match no branch, so the text color and icon are not set here.
        when (permit.status.uppercase(Locale.ENGLISH)) {
            MovePermitStatus.APPROVED.toString() -> {
                tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorPrimary))
                ivPermitStatus.setImageResource(R.drawable.circle_green)
            }
            MovePermitStatus.PENDING.toString() -> {
                tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorAccent))
                ivPermitStatus.setImageResource(R.drawable.circle_blue)
            }
            MovePermitStatus.REJECTED.toString() -> {
                tvStatus.setTextColor(ContextCompat.getColor(itemView.context, R.color.colorRed))
                ivPermitStatus.setImageResource(R.drawable.circle_red)
            }
        }
    }
}
