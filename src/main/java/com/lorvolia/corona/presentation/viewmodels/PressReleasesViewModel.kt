/*
 * Loads article data through ArticlesRepository into three LiveData holders: a paged press-release
 * list, a paged global-updates list and a single article detail. Each method first posts loading
 * to its holder, then subscribes and posts success or error. Every subscription goes into one
 * shared CompositeDisposable, which onCleared clears. The list calls check the response status
 * flag before unwrapping data, while the detail calls treat any emitted value as success.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.data.repos.ArticlesRepository
import com.lorvolia.corona.domain.models.ArticleDetail
import com.lorvolia.corona.domain.responses.ArticleResponse
import com.lorvolia.corona.domain.responses.GlobalUpdatesResponse
import io.reactivex.disposables.CompositeDisposable

class PressReleasesViewModel : ViewModel() {
    private val disposables = CompositeDisposable()
    private val articlesRepository = ArticlesRepository()
    val resource = MutableLiveData<Resource<ArticleResponse>>()
    val globalUpdatesResource = MutableLiveData<Resource<GlobalUpdatesResponse>>()
    val articleDetailResource = MutableLiveData<Resource<ArticleDetail>>()

    /**
     * The defaults fetch the first page (page 0) with three items. Null filters are passed to the
     * repository unchanged.
     */
    fun getPressReleasesList(
        language: String? = null,
        text: String? = null,
        createdAt: String? = null,
        size: Int = 3,
        page: Int = 0
    ) {
        resource.value = Resource.loading()
        disposables.add(
            articlesRepository.getPressRelease(language, text, createdAt, size, page)
                .subscribe({ response ->
                    if (response.status) {
                        resource.value = Resource.success(response.data)
                    } else {
                        // A false status is reported with the server's message rather than as a
                        // thrown error.
                        resource.value = Resource.error(response.message)
                    }
                },
                    { error ->
                        resource.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    })
        )
    }

    /**
     * The emitted ArticleDetail is wrapped as success without a status check, so only a stream
     * error produces Resource.error.
     */
    fun getPressReleasesById(id: String, language: String? = null) {
        articleDetailResource.value = Resource.loading()
        disposables.add(
            articlesRepository.getPressRelease(id, language)
                .subscribe({ response -> articleDetailResource.value = Resource.success(response) },
                    { error ->
                        articleDetailResource.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    })
        )
    }

    fun getGlobalUpdates(language: String? = null, size: Int = 3, page: Int = 0) {
        globalUpdatesResource.value = Resource.loading()
        disposables.add(
            articlesRepository.getGlobalUpdates(language, size, page)
                .subscribe({ response ->
                    if (response.status) {
                        // A successful response with zero articles is posted as Resource.empty()
                        // rather than success. Observers can then show an empty state without
                        // inspecting the data.
                        if (response.data.articles.isNotEmpty()) {
                            globalUpdatesResource.value = Resource.success(response.data)
                        } else {
                            globalUpdatesResource.value = Resource.empty()
                        }
                    } else {
                        globalUpdatesResource.value = Resource.error(response.message)
                    }
                },
                    { error ->
                        globalUpdatesResource.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    })
        )
    }

    fun getGlobalUpdateById(id: String, language: String? = null) {
        // This method shares articleDetailResource with getPressReleasesById. A pending detail
        // request from either method can overwrite the other's result, and the last one to finish
        // sets what observers see.
        articleDetailResource.value = Resource.loading()
        disposables.add(
            articlesRepository.getGlobalUpdate(id, language)
                .subscribe({ response -> articleDetailResource.value = Resource.success(response) },
                    { error ->
                        articleDetailResource.value = Resource.error(error.getMessageResValue())
                        error.printStackTrace()
                    })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes every pending list and detail request, so none of them updates LiveData after
        // the ViewModel is cleared.
        disposables.clear()
    }
}
