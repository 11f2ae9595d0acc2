/*
 * Lists countries for selection and narrows the list by a typed search key. performFiltering reads
 * the full set from getOriginalItems(), and publishResults replaces the shown list from getItems()
 * with the matches and then redraws every row. Each tap passes the view, the country and the
 * position it had when bound to mCallback. That position is the row's index in the currently
 * filtered list, not in the original one.
 */
package com.lorvolia.corona.presentation.adapters

import android.view.LayoutInflater
import android.view.View
import android.view.ViewGroup
import android.widget.Filter
import android.widget.Filterable
import com.lorvolia.base.ui.BaseRecyclerAdapter
import com.lorvolia.corona.R
import com.lorvolia.corona.domain.models.Country
import com.lorvolia.corona.presentation.adapters.viewholders.CountryViewHolder

/**
 * Adapter to Show the Countries on the Select Country Page
 *
 * @param mCallback The Callback method/function/lambda to detect the Countries click (It Include a minor tap)
 *
 */
class CountriesAdapter(val mCallback: (View, Country, Int) -> Unit) : BaseRecyclerAdapter<Country, CountryViewHolder>(), Filterable {

    override fun onCreateViewHolder(parent: ViewGroup, viewType: Int): CountryViewHolder {
        val view = LayoutInflater.from(parent.context).inflate(R.layout.item_country, parent, false)
        return CountryViewHolder(view)
    }

    override fun onBindViewHolder(holder: CountryViewHolder, position: Int) {
        val country = getItems()[position]
        holder.bind(country)
        holder.itemView.setOnClickListener {
            mCallback(it, country, position)
        }
    }

    override fun getFilter(): Filter {
        return object : Filter() {
            /**
             * Android runs this on a worker thread. An empty key restores every original country;
             * otherwise the matches are collected in their original order.
             */
            override fun performFiltering(charSequence: CharSequence): FilterResults {
                val filteredKey = charSequence.toString()
                val filteredList = ArrayList<Country>()
                if (filteredKey.isEmpty()) {
                    filteredList.clear()
                    filteredList.addAll(getOriginalItems())
                } else {
                    val tempList = ArrayList<Country>()
                    var countryName: String
                    var countryCallingCode: String
                    for (country in getOriginalItems()) {
                        countryName = country.toLocaleName()
                        countryCallingCode = country.toCallingCode()
                        // Matching ignores case. The localized name must begin with the key, but
                        // the calling code may contain it anywhere. So the key "ge" keeps a name
                        // like "Germany", and the key "4" keeps any country whose code contains a
                        // 4.
                        if (countryName.startsWith(filteredKey, true) || countryCallingCode.contains(filteredKey, true)) {
                            tempList.add(country)
                        }
                    }
                    filteredList.clear()
                    filteredList.addAll(tempList)
                }
                val filterResults = FilterResults()
                filterResults.values = filteredList
                return filterResults
            }

            override fun publishResults(charSequence: CharSequence, filterResults: FilterResults) {
                getItems().clear()
                // This runs on the main thread after filtering finishes. The cast works only
                // because performFiltering always stores an ArrayList of countries in values.
                getItems().addAll(filterResults.values as ArrayList<Country>)
                notifyDataSetChanged()
            }

        }
    }
}
