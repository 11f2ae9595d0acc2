/*
 * Binds one announcement to a list row by setting its title and message, aligning both by the
 * announcement's language and showing its creation date when there is one. The three text views
 * are looked up lazily, so each findViewById runs at most once per holder, even when the holder is
 * rebound to other announcements.
 */
package com.lorvolia.corona.presentation.adapters.viewholders

import android.view.View
import androidx.recyclerview.widget.RecyclerView
import com.lorvolia.base.ui.CustomTextView
import com.lorvolia.base.utils.DateUtils
import com.lorvolia.base.utils.extensions.alignByLocale
import com.lorvolia.corona.domain.models.Announcement

class AnnouncementViewHolder(itemView: View) : RecyclerView.ViewHolder(itemView) {

    private val tvTitle by lazy { itemView.findViewById<CustomTextView>(ae.gov.dha.covid19.R.id.tvTitle) }
    private val tvDescription by lazy { itemView.findViewById<CustomTextView>(ae.gov.dha.covid19.R.id.tvDescription) }
    private val tvDate by lazy { itemView.findViewById<CustomTextView>(ae.gov.dha.covid19.R.id.tvDate) }

    fun bind(announcement: Announcement) {

        tvTitle.text = announcement.title
        tvDescription.text = announcement.message

        // Alignment follows the announcement's own language rather than the device locale, so a
        // row can differ from its neighbours.
        alignByLocale(announcement.language, tvTitle, tvDescription)

        announcement.createdAt?.let {
            // In the output pattern, '' is a literal apostrophe before the two-digit year, and hh
            // with a gives 12-hour time with an AM/PM marker.
            val startDate = DateUtils.format(it,
                consTime = "yyyy-MM-dd'T'HH:mm:ss.SSS'Z'",
                outFormat = "MMM d, ''yy | hh:mm a"
            )
            tvDate.text = startDate
        }
    }
}
