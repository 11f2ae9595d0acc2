/*
 * Lists malls in a RecyclerView, each row inflated from item_mall and filled by MallViewHolder,
 * and passes row taps to the constructor callback with the mall and its position. The filter
 * matches titles against originalItems and copies the matches into items, so originalItems keeps
 * the full set for every later query.
 */
package com.lorvolia.permit.shopping.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable

import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.permit.shopping.R
import com.lorvolia.permit.shopping.domain.models.Mall
import com.lorvolia.permit.shopping.presentation.adapters.viewholders.MallViewHolder

class MallsAdapter(private val mCallback: (view: View, mall: Mall, position:Int) -> Unit)
    : BaseRecyclerAdapter<Mall, MallViewHolder>(), Filterable{

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): MallViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_mall, parent, false)
        return MallViewHolder(view)
    }

    override fun onBindViewHolder(holder: MallViewHolder, position: Int) {
        val mall = items[position]
        holder.bind(mall)
        holder.itemView.setOnClickListener {
            mCallback.invoke(it, mall, position)
        }
    }

    override fun getFilter(): Filter {
        return object: Filter(){
            /**
             * Android runs this off the main thread; it only reads originalItems and builds a
             * fresh list, and an empty query yields every mall.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val charString = charSequence.toString()
                var malls = arrayListOf<Mall>()
                if (charString.isEmpty())
                {
                    malls.clear()
                    malls.addAll(originalItems)
                }
                else {
                    val mallsFiltered = arrayListOf<Mall>()
                    originalItems.forEach { mall: Mall ->
                        if (mall.title?.toLowerCase()?.contains(charString.toLowerCase()) == true)
                            mallsFiltered.add(mall)
                    }

                    malls.clear()
                    malls.addAll(mallsFiltered)
                }
                val filterResults = Filter.FilterResults()
                filterResults.values = malls
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                // On the main thread, the shown list is replaced in place and every row is
                // redrawn.
                items.clear()
                items.addAll(filterResults.values as ArrayList<Mall>)
                notifyDataSetChanged()
            }
        }
    }

}
