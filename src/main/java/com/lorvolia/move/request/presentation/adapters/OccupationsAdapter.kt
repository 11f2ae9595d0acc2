/*
 * Lists occupations and narrows them by a text query through Android's Filter. The filter reads
 * the full list from getOriginalItems and writes the matches into getItems, so the shown list
 * shrinks while the source list stays whole. Rows are bound from getItems, and a tap sends the
 * view, the occupation and the position to the callback.
 */
package com.lorvolia.move.request.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.move.request.R
import com.lorvolia.move.request.domain.models.Occupation
import com.lorvolia.move.request.presentation.adapters.viewholders.OccupationViewHolder
import java.util.Locale

class OccupationsAdapter(
    private val mCallback: (view: View, choice: Occupation, position: Int) -> Unit
) : BaseRecyclerAdapter<Occupation, OccupationViewHolder>(), Filterable {
    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): OccupationViewHolder {
        val view =
            LayoutInflater.from(parent.context).inflate(R.layout.item_occupation, parent, false)
        return OccupationViewHolder(view)
    }

    override fun onBindViewHolder(holder: OccupationViewHolder, position: Int) {
        val item = getItems()[position]
        holder.bind(item)
        holder.itemView.setOnClickListener {
            mCallback(it, item, position)
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Filter runs this on a worker thread. Matching is a case-insensitive substring test
             * on the title under the default locale, so "eng" matches both "Engineer" and "Civil
             * engineering".
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                val filteredList = mutableListOf<Occupation>()

                if (charString.isEmpty()) {
                    filteredList.clear()
                    // If charSequence is empty, add all items from originalList to the filteredList
                    filteredList.addAll(getOriginalItems())
                } else {
                    val newFilteredList = mutableListOf<Occupation>()
                    // Iterate through the originalList and add items that match the filter to the newFilteredList
                    getOriginalItems().forEach { item ->
                        if (item.title.lowercase(Locale.getDefault()).contains(charString.lowercase(Locale.getDefault()))) {
                            newFilteredList.add(item)
                        }
                    }
                    filteredList.clear()
                    filteredList.addAll(newFilteredList)
                }

                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            /**
             * Filter runs this on the main thread once filtering ends. Because getItems is
             * refilled in place, the positions later passed to the callback index the filtered
             * list, not the original list.
             */
            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {

                // Clear the current items and add the filtered results
                getItems().clear()
                getItems().addAll(filterResults.values as ArrayList<Occupation>)

                // Notify the adapter about the data set change
                notifyDataSetChanged()
            }

        }
    }
}
