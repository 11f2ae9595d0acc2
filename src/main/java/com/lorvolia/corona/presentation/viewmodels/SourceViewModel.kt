/*
 * Loads the source list and the top-source statistics from SourcesRepository into two separate
 * LiveData holders. Each call posts loading first. It then posts success with the response data
 * when the status flag is true, or error with the server message when the flag is false. A thrown
 * error gets a message derived by getMessageResValue.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.data.repos.SourcesRepository
import com.lorvolia.corona.domain.responses.SourceResponse
import com.lorvolia.corona.domain.responses.SourceStatsResponse
import io.reactivex.disposables.CompositeDisposable

class SourceViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val repository = SourcesRepository()
    val resource = MutableLiveData<Resource<SourceResponse>>()
    val resourceStats = MutableLiveData<Resource<SourceStatsResponse>>()

    fun getSources(language: String? = null) {
        resource.value = Resource.loading()
        disposables.add(
            repository.getSources(language)
                .subscribe({ response ->
                    if (response.status) {
                        resource.value = Resource.success(response.data)
                    } else {
                        resource.value = Resource.error(response.message)
                    }
                },
                    { error ->
                        resource.value = Resource.error(error.getMessageResValue())
                    })
        )
    }

    /**
     * This call runs independently of getSources and writes only resourceStats, so both requests
     * can be pending at the same time.
     */
    fun getTopSources(language: String? = null) {
        resourceStats.value = Resource.loading()
        disposables.add(
            repository.getTopSources(language)
                .subscribe({ response ->
                    if (response.status) {
                        resourceStats.value = Resource.success(response.data)
                    } else {
                        resourceStats.value = Resource.error(response.message)
                    }
                },
                    { error ->
                        resourceStats.value = Resource.error(error.getMessageResValue())
                    })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing cancels both pending requests, so neither callback writes after the ViewModel
        // is gone.
        disposables.clear()
    }
}
