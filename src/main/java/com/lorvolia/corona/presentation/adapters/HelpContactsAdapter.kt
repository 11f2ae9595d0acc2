package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.HelpContact
import com.lorvolia.corona.presentation.adapters.viewholders.HelpContactsViewHolder

/**
 * Adapter to Show the Help Contacts on the Hospital Selection Page
 *
 * @property mCallback The Callback method/function/lambda to detect the Help Contacts Item click (It Include a minor tap)
 *
 */
class HelpContactsAdapter(
    var cardWidth: Int = -1,
    var cardHeight: Int = -1,
    private val mCallback: (view: View, hospital: HelpContact) -> Unit
) : BaseRecyclerAdapter<HelpContact, HelpContactsViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): HelpContactsViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_help_contacts, parent, false)
        val layoutParams = view.layoutParams
        // -1 keeps the size from item_help_contacts; any other value replaces it in pixels. The
        // fields are var, so changes affect only rows created later.
        if (cardWidth != -1)
            layoutParams.width = cardWidth
        if (cardHeight != -1)
            layoutParams.height = cardHeight
        // Assigned back so the new size is taken at layout.
        view.layoutParams = layoutParams
        return HelpContactsViewHolder(view)
    }

    override fun onBindViewHolder(holder: HelpContactsViewHolder, position: Int) {
        val hospital = getItems()[position]
        holder.bind(hospital)
        // Reset on each bind so a recycled row passes the contact it shows now.
        holder.itemView.setOnClickListener {
            mCallback(it, hospital)
        }
    }
}
