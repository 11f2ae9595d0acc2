/*
 * Fetches a page of places through PlacesRepository and publishes the request state in resource,
 * first loading and then success or error. Each subscription is kept in one CompositeDisposable,
 * which is cleared when the ViewModel is cleared.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.data.repos.PlacesRepository
import com.lorvolia.corona.domain.responses.PlacesResponse
import io.reactivex.disposables.CompositeDisposable

class PlacesViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val placesRepository = PlacesRepository()
    val resource = MutableLiveData<Resource<PlacesResponse>>()

    fun getPlaces(
        reportedOn: String? = null,
        closeOn: String? = null,
        openOn: String? = null,
        status: String? = null,
        size: Int = 10,
        page: Int = 0
    ) {
        // Loading is set before the request starts. Overlapping calls are not cancelled, so
        // whichever response arrives last sets the final value of resource.
        resource.value = Resource.loading()
        disposables.add(
            placesRepository.getPlaces(reportedOn, closeOn, openOn, status, size, page)
                .subscribe({ response ->
                    if (response.status) {
                        resource.value = Resource.success(response.data)
                    } else {
                        // A false status flag is reported with the server's message; a thrown
                        // error instead gets a message resource from getMessageResValue.
                        resource.value = Resource.error(response.message)
                    }
                },
                    { error ->
                        resource.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // clear() disposes every pending request, so no callback writes to resource after the
        // ViewModel is gone.
        disposables.clear()
    }
}
