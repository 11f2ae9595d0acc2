/*
 * Loads a list of malls and publishes the outcome through one LiveData as loading, then success or
 * error. getMallsList reads the session access token from ShoppingPermitAppController's instance
 * and subscribes to MallsRepository.getMalls. The subscription is kept in a CompositeDisposable,
 * which onCleared empties.
 */
package com.lorvolia.permit.shopping.presentation.viewmodels

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.permit.shopping.app.ShoppingPermitAppController
import com.lorvolia.permit.shopping.data.repos.MallsRepository
import com.lorvolia.permit.shopping.domain.responses.MallsResponse

import io.reactivex.disposables.CompositeDisposable

class MallsViewModel : ViewModel() {

    private val disposables = CompositeDisposable()
    private val mallRepository = MallsRepository()

    val resource = MutableLiveData<Resource<MallsResponse>>()

    /**
     * size and page default to null and are passed to getMalls as given, along with the language.
     */
    fun getMallsList(context: Context, language: String = "en", size : Int? = null, page : Int? = null) {
        // Loading is set before subscribing, so observers see it before any result. Earlier calls
        // are not cancelled, so whichever subscription completes last sets the final value.
        resource.value = Resource.loading()

        disposables.add(
            mallRepository.getMalls(language, size, page, ShoppingPermitAppController.instance.sessionAccessToken)
                .subscribe({ response ->
                    if (response.status) {
                        // A status of true publishes the response data, and false publishes the
                        // server's message as an error.
                        resource.value = Resource.success(response.data)
                    } else {
                        resource.value =
                            Resource.error(response.message)
                    }
                },
                    {
                        // Failures of the stream itself, not a false status, are turned into a
                        // message through getMessageResValue.
                        this.resource.value =
                            Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // clear disposes every stored subscription, so no callback writes to resource after the
        // ViewModel is cleared.
        disposables.clear()
    }
}
