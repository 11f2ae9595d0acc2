/*
 * Binds one Place to a list row: the trimmed address, a status badge, the creation time and a day,
 * hour and minute counter. bind picks the label and tint from the status string, then formats
 * createdAt and fills the counters. An open place gets zeros in the counters; any other place gets
 * the parts of the gap between now and openOn. Views are looked up lazily and kept, so a recycled
 * holder reuses them on every bind.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.content.res.ColorStateList
import android.view.View
import androidx.core.content.ContextCompat
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Place
import java.util.Date

class PlaceViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {
    /**
     * Each lazy lookup runs findViewById once, on first use, and keeps the result for the life of
     * the holder, so rebinding a recycled row does no further view searches.
     */
    private val tvAddress: CustomTextView by lazy { itemView.findViewById(R.id.tvAddress) }
    private val tvCreatedAt: CustomTextView by lazy { itemView.findViewById(R.id.tvCreatedAt) }
    private val tvRegionsStatus: CustomTextView by lazy { itemView.findViewById(R.id.tvRegionsStatus) }
    private val tvDaysCount: CustomTextView by lazy { itemView.findViewById(R.id.tvDaysCount) }
    private val tvHoursCount: CustomTextView by lazy { itemView.findViewById(R.id.tvHoursCount) }
    private val tvMinsCount: CustomTextView by lazy { itemView.findViewById(R.id.tvMinsCount) }
    fun bind(place: Place) {
        // Both ends are trimmed so that stray whitespace in the stored address does not shift the
        // displayed text.
        tvAddress.text = place.address.trimStart().trimEnd()
        // Status is matched case-sensitively against three literal strings. Any other value,
        // including a different letter case, sets no label and no colors, so the row keeps
        // whatever the previous bind left.
        when (place.status) {
            "cleaning" -> {
                tvRegionsStatus.text = itemView.context.getString(R.string.lbl_cleaning)
                // The same orange tints the badge background and all three counters, so the
                // countdown takes the cleaning state's color.
                tvRegionsStatus.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorOrange
                    )
                )
                tvDaysCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorOrange
                        )
                    )
                )
                tvHoursCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorOrange
                        )
                    )
                )
                tvMinsCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorOrange
                        )
                    )
                )
            }
            "open" -> {
                tvRegionsStatus.text = itemView.context.getString(R.string.lbl_open)
                // Open uses the primary color for the badge and the counters, in the same way as
                // the other branches.
                tvRegionsStatus.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorPrimary
                    )
                )
                tvDaysCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorPrimary
                        )
                    )
                )
                tvHoursCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorPrimary
                        )
                    )
                )
                tvMinsCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorPrimary
                        )
                    )
                )
            }
            "closed" -> {
                tvRegionsStatus.text = itemView.context.getString(R.string.lbl_closed)
                // Closed uses red for the badge and all three counters.
                tvRegionsStatus.backgroundTintList = ColorStateList.valueOf(
                    ContextCompat.getColor(
                        itemView.context,
                        R.color.colorRed
                    )
                )
                tvDaysCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorRed
                        )
                    )
                )
                tvHoursCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorRed
                        )
                    )
                )
                tvMinsCount.setTextColor(
                    ColorStateList.valueOf(
                        ContextCompat.getColor(
                            itemView.context,
                            R.color.colorRed
                        )
                    )
                )
            }
        }
        // Parses createdAt as a UTC timestamp with milliseconds and a literal Z. It reformats it
        // as abbreviated month, day, two-digit year and 12-hour time with AM/PM. The doubled quote
        // prints a literal apostrophe before the year.
        tvCreatedAt.text = DateUtils.format(
            place.createdAt,
            "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
            "MMM d, ''yy | hh:mm a"
        )
        DateUtils.toDate(place.closeOn)
        val openOn = DateUtils.toDate(place.openOn)
        // The gap from now to openOn is returned as one comma-separated string, and splitting it
        // yields days, hours and minutes in that order. It is computed even for open places, where
        // it is not shown.
        val diff = DateUtils.getDifference(Date(), openOn).split(",")
        // Open places always show 00 in all three counters, whatever openOn holds.
        if (place.status == "open") {
            tvDaysCount.text = "00"
            tvHoursCount.text = "00"
            tvMinsCount.text = "00"
        } else {
            // Indexes 0 to 2 are read without a size check, so a result with fewer than three
            // parts throws IndexOutOfBoundsException.
            tvDaysCount.text = diff[0]
            tvHoursCount.text = diff[1]
            tvMinsCount.text = diff[2]
        }
    }
}
