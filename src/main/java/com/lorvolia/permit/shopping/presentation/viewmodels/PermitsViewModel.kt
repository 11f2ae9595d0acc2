/*
 * Backs the permit screens by listing a user's permits, listing permits for one mall, requesting a
 * permit, and editing or deleting one. Each operation has its own LiveData, which it sets to
 * loading and then to success or error when the PermitsRepository stream answers. A false status
 * yields the response message, and a thrown error yields getMessageResValue. All subscriptions
 * share one CompositeDisposable that onCleared clears. No call cancels an earlier one, so repeated
 * calls to the same method race to set the same LiveData.
 */
package com.lorvolia.permit.shopping.presentation.viewmodels

import android.content.Context

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.permit.shopping.data.repos.PermitsRepository
import com.lorvolia.permit.shopping.domain.requests.PermitRequest
import com.lorvolia.permit.shopping.domain.responses.AddMoveRequestResponse
import com.lorvolia.permit.shopping.domain.responses.MallsResponse
import com.lorvolia.permit.shopping.domain.responses.PermitsResponse

import io.reactivex.disposables.CompositeDisposable

import java.util.HashMap

class PermitsViewModel : ViewModel() {

    private val disposables = CompositeDisposable()
    private val permitsRepository = PermitsRepository()

    /**
     * getPermits publishes into permitsData, whose payload type is MallsResponse. The by-mall and
     * delete results use PermitsResponse.
     */
    val permitsData = MutableLiveData<Resource<MallsResponse>>()
    val permitsByMallData = MutableLiveData<Resource<PermitsResponse>>()
    val data = MutableLiveData<Resource<AddMoveRequestResponse>>()
    val editData = MutableLiveData<Resource<Boolean>>()
    val deleteData = MutableLiveData<Resource<PermitsResponse>>()

    /**
     * The defaults are size 10, page 0 and language "en", and all are forwarded unchanged to the
     * repository.
     */
    fun getPermits(userId: String, language: String = "en", size: Int = 10, page: Int = 0) {

        permitsData.value = Resource.loading()

        disposables.add(
            permitsRepository.getPermits(userId, language, size, page)
                .subscribe({ response ->
                    if (response.status) {
                        // value is assigned directly rather than posted, so these callbacks must
                        // run on the main thread for LiveData to accept them.
                        permitsData.value = Resource.success(response.data)
                    } else {
                        permitsData.value = Resource.error(response.message)
                    }
                },
                    {
                        permitsData.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    }
                )
        )
    }

    /**
     * isLatest defaults to true and is forwarded with both ids, and the result lands only in
     * permitsByMallData.
     */
    fun getPermitByMall(
        userId: String,
        mallId: String,
        language: String = "en",
        isLatest: Boolean = true
    ) {
        permitsByMallData.value = Resource.loading()

        disposables.add(
            permitsRepository.getPermitByMall(userId, mallId, language, isLatest)
                .subscribe({ response ->
                    if (response.status) {
                        permitsByMallData.value = Resource.success(response.data)
                    } else {
                        permitsByMallData.value = Resource.error(response.message)
                    }
                },
                    {
                        permitsByMallData.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    })
        )
    }

    /**
     * The whole PermitRequest is handed to the repository, and success publishes the response data
     * as an AddMoveRequestResponse.
     */
    fun requestPermit(context: Context, permitRequest: PermitRequest) {

        data.value = Resource.loading()

        disposables.add(
            permitsRepository.requestPermit(permitRequest)
                .subscribe({ response ->

                    if (response.status) {
                        data.value = Resource.success(response.data)
                    } else {
                        data.value = Resource.error(response.message)
                    }
                },
                    {
                        data.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    }
                )
        )
    }

    fun editAddedMall(
        mallId: String,
        userId: String,
        params: HashMap<String, String>,
        token: String? = null
    ) {
        editData.value = Resource.loading()

        disposables.add(
            permitsRepository.editPermit(mallId, userId, params)
                .subscribe({ response ->
                    if (response.status) {
                        // This branch runs only when status is true, so observers of editData
                        // always receive Resource.success(true).
                        editData.value = Resource.success(response.status)
                    } else {
                        editData.value = Resource.error(response.message)
                    }
                },
                    {
                        editData.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    })
        )
    }

    /**
     * On success the response data is published into deleteData as a PermitsResponse.
     */
    fun deleteAddedMall(userId: String, permitId: String) {
        deleteData.value = Resource.loading()

        disposables.add(
            permitsRepository.deletePermit(userId, permitId)
                .subscribe({ response ->
                    if (response.status) {
                        deleteData.value = Resource.success(response.data)
                    } else {
                        deleteData.value = Resource.error(response.message)
                    }
                },
                    {
                        deleteData.value = Resource.error(it.getMessageResValue())
                        it.printStackTrace()
                    })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // Disposes the pending subscriptions of all five operations at once, so no callback sets a
        // LiveData after the ViewModel is cleared.
        disposables.clear()
    }
}
