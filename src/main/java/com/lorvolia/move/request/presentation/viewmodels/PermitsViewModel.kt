/*
 * Exposes permit listing, permit submission and move reasons to the UI as LiveData of Resource,
 * one LiveData per call. Each method posts loading and subscribes to its repository stream. A true
 * status posts success with the payload, a false one posts an error with the server message, and a
 * stream failure posts an error from getMessageResValue. Subscriptions share one
 * CompositeDisposable, which onCleared empties.
 */
package com.lorvolia.move.request.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.move.request.data.repos.PermitsRepository
import com.lorvolia.move.request.domain.models.Permit
import com.lorvolia.move.request.domain.responses.AddMoveRequestResponse
import com.lorvolia.move.request.domain.responses.MoveReasonResponse
import com.lorvolia.move.request.domain.responses.PermitsResponse

import io.reactivex.disposables.CompositeDisposable
import io.reactivex.functions.Consumer

class PermitsViewModel : ViewModel() {

    /**
     * Collects every subscription started here so that onCleared can dispose of them together.
     */
    private val disposables = CompositeDisposable()
    private val permitsRepository = PermitsRepository()
    val resource: MutableLiveData<Resource<PermitsResponse>> = MutableLiveData()
    val data: MutableLiveData<Resource<AddMoveRequestResponse>> = MutableLiveData()
    val moveReasons: MutableLiveData<Resource<MoveReasonResponse>> = MutableLiveData()
    /**
     * Only getMoveReasons fills this list, appending the reason titles in the order they arrive.
     */
    val reasonStringList = ArrayList<String>()

    fun getPermits(userId: String, transportationId: String?, vehicleId: String?, language: String? = "en", token: String?) {
        resource.value = Resource.loading()
        // A null language becomes "en" here, because the default value applies only when the
        // argument is omitted, not when null is passed.
        disposables.add(permitsRepository.getPermits(userId, transportationId, vehicleId, language ?: "en", token)
            .subscribe(Consumer { result ->
                if (result.status)
                    resource.value = Resource.success(result.data)
                else
                    resource.value = Resource.error(result.message)

            }, Consumer {
                // Stream failures land here instead of in the status branch, so a failed request
                // still moves the LiveData out of loading.
                resource.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    fun requestPermit(permit: Permit) {
        data.value = Resource.loading()
        disposables.add(permitsRepository.requestPermit(permit)
            .subscribe(Consumer { result ->
                if (result.status)
                    data.value = Resource.success(result.data)

                else
                    data.value = Resource.error(result.message)

            }, Consumer {
                data.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))

    }

    fun getMoveReasons(language: String? = "en") {
        moveReasons.value = Resource.loading()
        // Unlike in getPermits, language is passed on unchanged, so an explicit null reaches the
        // repository.
        disposables.add(permitsRepository.getMoveReasons(language)
            .subscribe(Consumer { result ->
                if (result.status) {
                    // Titles are added before success is posted, so an observer that reacts to
                    // success already finds them in reasonStringList.
                    for (item in result.data.reasons)
                        reasonStringList.add(item.title)

                    moveReasons.value = Resource.success(result.data)

                }
                else
                    moveReasons.value = Resource.error(result.message)

                }, Consumer {
                    moveReasons.value = Resource.error(it.getMessageResValue())
                    it.printStackTrace()
            }))
    }

    override fun onCleared() {
        super.onCleared()
        disposables.clear()
    }
}
