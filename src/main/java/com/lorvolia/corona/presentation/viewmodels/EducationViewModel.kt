/*
 * Loads a page of education items in a given category and publishes the request's state as a
 * Resource in LiveData. It posts loading first, then the response data on success, or an error
 * taken from the response message or from the thrown exception.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.data.repos.EducationRepository
import com.lorvolia.corona.domain.responses.EducationResponse

import io.reactivex.disposables.CompositeDisposable

class EducationViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val educationRepository = EducationRepository()
    val resource = MutableLiveData<Resource<EducationResponse>>()

    /**
     * Only category is required; the defaults request page 0 with three items in English, with no
     * text or creation-date filter.
     */
    fun getEducationList(
        category: String,
        language: String? = "en",
        text: String? = null,
        createdAt: String? = null,
        size: Int = 3,
        page: Int = 0
    ) {
        resource.value = Resource.loading()
        disposables.add(
            educationRepository
                .getEducation(category, language, text, createdAt, size, page)
                .subscribe(
                    { response ->
                        if (response.status)
                            resource.value = Resource.success(response.data)
                        else
                            resource.value = Resource.error(response.message)
                    },
                    { error ->
                        resource.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    }
                )
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Cancels any request still running so that it cannot post to resource afterward.
        disposables.clear()
    }
}
