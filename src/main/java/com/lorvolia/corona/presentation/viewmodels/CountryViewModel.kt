/*
 * Fetches the country list and country statistics for the UI and exposes each as a Resource in
 * LiveData. Every request posts loading first, then success, empty or error when its stream ends.
 * Statistics for all countries and for one continent share the resourceStats field, so whichever
 * of those requests finishes last decides what observers see. All subscriptions live in one
 * CompositeDisposable that is cleared in onCleared.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.data.repos.CountryRepository
import com.lorvolia.corona.domain.models.Country
import com.lorvolia.corona.domain.responses.CountryStatsResponse

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList

class CountryViewModel : ViewModel()
{
    private val disposables = CompositeDisposable()
    private val repository = CountryRepository()
    val resource = MutableLiveData<Resource<ArrayList<Country>>>()
    val resourceStats = MutableLiveData<Resource<CountryStatsResponse>>()

    fun getAllCountries(language: String? = null)
    {
        resource.value = Resource.loading()
        // An empty list yields Resource.empty() rather than success, so the UI can show a no-data
        // state, and a stream failure becomes an error built with getMessageResValue.
        disposables.add(
            repository.getAllCountries(language).subscribe(
                { result ->
                    if (result.isNotEmpty()) {
                        resource.value = Resource.success(result)
                    }else {
                        resource.value = Resource.empty()
                    }
                },
                { error ->
                    resource.value = Resource.error(error.getMessageResValue())
                }
            )
        )
    }

    fun getCountriesStats(language: String? = null)
    {
        resourceStats.value = Resource.loading()
        disposables.add(
            repository.getCountriesStats(language)
                .subscribe(
                    { response ->
                        if (response.status)
                            resourceStats.value = Resource.success(response.data)
                        else
                            resourceStats.value = Resource.error(response.message)
                    },
                    { error ->
                        resourceStats.value = Resource.error(error.getMessageResValue())
                    }
                )
        )
    }

    fun getContinentCountries(code: String)
    {
        // This reuses resourceStats, so if getCountriesStats is still running when this is called,
        // both results land in the same LiveData and the last one wins.
        resourceStats.value = Resource.loading()
        disposables.add(
            repository
                .getContinentCountries(code)
                .subscribe(
                    { response ->
                        if (response.status)
                            resourceStats.value = Resource.success(response.data)
                        else
                            resourceStats.value = Resource.error(response.message)
                    },
                    { error ->
                        resourceStats.value = Resource.error(error.getMessageResValue())
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // clear() disposes the pending subscriptions so that no callback writes to LiveData after
        // the ViewModel is gone, and it still lets new ones be added.
        disposables.clear()
    }
}
