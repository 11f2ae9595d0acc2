package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Announcement
import com.lorvolia.corona.presentation.adapters.viewholders.AnnouncementViewHolder

/**
 * Adapter to Show the Announcements on the Announcement Page
 *
 * @property mCallback The Callback method/function/lambda to detect the Announcement click (It Include a minor tap)
 *
 */
class AnnouncementsAdapter(
    private val mCallback: (view: View, announcement: Announcement) -> Unit
) : BaseRecyclerAdapter<Announcement, AnnouncementViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): AnnouncementViewHolder {
        // Inflating with the parent but attachToRoot false gives the row RecyclerView layout
        // params without adding it to the parent; RecyclerView attaches it itself.
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_announcement, parent, false)
        return AnnouncementViewHolder(view)
    }

    override fun onBindViewHolder(holder: AnnouncementViewHolder, position: Int) {
        val announcement = getItems()[position]
        holder.bind(announcement)
        // The listener is set again on every bind so a recycled holder reports the announcement at
        // its current position, not the one it first showed.
        holder.itemView.setOnClickListener {
            mCallback(it, announcement)
        }
    }
}
