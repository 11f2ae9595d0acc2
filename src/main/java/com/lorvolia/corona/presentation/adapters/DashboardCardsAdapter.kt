/*
 * Builds dashboard card rows with an optional fixed width and height, binds the Information at
 * each position, and reports taps through mCallback. Unlike the other adapters here, it uses
 * setSingleOnClickListener for taps. It also tells each holder when its row is attached to or
 * detached from the window.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Information
import com.lorvolia.corona.presentation.adapters.viewholders.DashboardCardViewHolder
import com.lorvolia.corona.utils.setSingleOnClickListener

/**
 * Adapter to Show the Dashboard Cards on the Dashboard Page
 *
 * @property mCallback The Callback method/function/lambda to detect the Dashboard Card Item click (It Include a minor tap)
 *
 */
class DashboardCardsAdapter(
    val cardWidth: Int = -1,
    val cardHeight: Int = -1,
    val mCallback: (view: View, information: Information) -> Unit,
) : BaseRecyclerAdapter<Information, DashboardCardViewHolder>() {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): DashboardCardViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_dashboard_card, parent, false)
        val layoutParams = view.layoutParams
        // A value of -1 keeps the layout file's size for that dimension; any other value replaces
        // it in pixels.
        if (cardWidth != -1)
            layoutParams.width = cardWidth
        if (cardHeight != -1)
            layoutParams.height = cardHeight
        view.layoutParams = layoutParams
        return DashboardCardViewHolder(view)
    }

    override fun getItemViewType(position: Int): Int {
        return super.getItemViewType(position)
    }

    override fun onBindViewHolder(holder: DashboardCardViewHolder, position: Int) {
        val information = getItems()[position]
        holder.bind(information)
        holder.itemView.setSingleOnClickListener {
            mCallback(it, information)
        }
    }

    /**
     * RecyclerView calls this when a row enters or leaves the window, which can happen without a
     * rebind. For that reason the holder's attach and detach marks are set here rather than in
     * onBindViewHolder.
     */
    override fun onViewAttachedToWindow(holder: DashboardCardViewHolder) {
        holder.markAttach()
    }

    override fun onViewDetachedFromWindow(holder: DashboardCardViewHolder) {
        holder.markDetach()
    }
}
