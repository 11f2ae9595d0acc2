/*
 * Loads the country list through CountryViewModel in the current language and shows it in
 * CountriesAdapter, whose filter the search box drives on every edit. The view model's resource
 * feeds both the spinner and the adapter, and a tapped row ends the screen with RESULT_OK.
 * countriesType is read from the intent before the observer is registered, so the GCC filter
 * already applies to the first answer.
 */
package com.lorvolia.corona.presentation.activities

import android.app.Activity
import android.content.Intent
import android.os.Bundle
import android.view.MenuItem
import androidx.activity.viewModels
import androidx.core.widget.doAfterTextChanged
import androidx.lifecycle.Observer
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.hide
import com.lorvolia.base.utils.extensions.show
import com.lorvolia.base.utils.extensions.showErrorToast
import com.lorvolia.corona.R
import com.lorvolia.corona.app.AppBaseActivity
import com.lorvolia.corona.presentation.adapters.CountriesAdapter
import com.lorvolia.corona.presentation.viewmodels.CountryViewModel
import kotlinx.android.synthetic.main.activity_country_list.*

/**
 * Picks a country (nationality or calling code) from GET places/all/countries, searchable by name
 * or calling code, and returns it as the "Country" extra. "CountriesType" 2 (a GCC citizen's
 * nationality) lists the other GCC states only.
 */
class CountryListActivity : AppBaseActivity() {

    private val viewModel: CountryViewModel by viewModels()
    // Stays 1 unless the caller passes "CountriesType"; only the value 2 changes which rows are
    // shown.
    private var countriesType = 1
    // The picked country goes back as a parcelable extra under "Country", the key LoginActivity
    // reads in its onActivityResult.
    private val adapter = CountriesAdapter { _, country, _ ->
        setResult(Activity.RESULT_OK, Intent().putExtra("Country", country))
        finish()
    }

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_country_list)
        setSupportActionBar(toolbar)
        supportActionBar?.setDisplayHomeAsUpEnabled(true)
        tvToolbarTitle.text = getString(R.string.lbl_select_country)

        countriesType = intent.getIntExtra("CountriesType", 1)
        recyclerView.adapter = adapter
        // Every edit hands the current text to the adapter's filter.
        etSearch.doAfterTextChanged { adapter.filter.filter(it) }

        viewModel.resource.observe(this, Observer {
            // A null value carries no status, so the screen is left as it is.
            it ?: return@Observer
            if (it.status == Resource.Status.LOADING) spinKit.show() else spinKit.hide()
            when (it.status) {
                Resource.Status.SUCCESS -> it.data?.let { countries ->
                    adapter.setItems(
                        if (countriesType == 2) ArrayList(countries.filter { country -> country.countryCode?.iso2 in GCC_STATES })
                        else countries
                    )
                }
                // An empty answer is reported with an error toast like a failure, and the list
                // keeps whatever it held.
                Resource.Status.ERROR, Resource.Status.EMPTY -> showErrorToast(it)
                else -> {}
            }
        })
        // The request goes out after the observer is attached, so its loading state reaches the
        // spinner.
        viewModel.getAllCountries(CURRENT_LANG)
    }

    override fun onOptionsItemSelected(item: MenuItem): Boolean {
        // Up closes the picker without setting a result, so the caller gets RESULT_CANCELED and
        // keeps its current country.
        if (item.itemId == android.R.id.home) finish()
        return super.onOptionsItemSelected(item)
    }

    companion object {
        /** ISO codes of the GCC states other than the UAE, whose citizens sign up as citizens. */
        private val GCC_STATES = setOf("SA", "KW", "BH", "QA", "OM")
    }
}
