/*
 * Loads one page of occupations for a given token and exposes the result through resource as
 * loading, then success or error. size and page are passed to the repository exactly as given,
 * including null. A response with status false yields an error with the server's message, and a
 * thrown failure yields a message resource from getMessageResValue.
 */
package com.lorvolia.move.request.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.move.request.data.repos.OccupationsRepository
import com.lorvolia.move.request.domain.responses.OccupationResponse
import io.reactivex.disposables.CompositeDisposable
import java.util.Locale

class OccupationsViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val occupationsRepository = OccupationsRepository()
    val resource = MutableLiveData<Resource<OccupationResponse>>()

    /**
     * token has no default and must always be supplied, while language defaults to English.
     */
    fun getOccupationList(
        language: String = Locale.ENGLISH.language,
        size: Int? = null,
        page: Int? = null,
        token: String
    ) {

        resource.value = Resource.loading()

        disposables.add(
            occupationsRepository.getOccupations(
                language, size, page, token
            )
                .subscribe(
                    { response ->
                        if (response.status) {
                            // The response data is published directly, without any local copy or
                            // title list.
                            resource.value = Resource.success(response.data)
                        } else {
                            resource.value = Resource.error(response.message)
                        }
                    }, {
                        resource.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any request still in flight when the view model is cleared.
        disposables.clear()
    }
}
