/*
 * Exposes travel-request operations to the UI as LiveData streams of Resource states. Each public
 * method first sets its LiveData to loading, then subscribes to one TravelRepository call and
 * publishes success with the response data when the response's status flag is true, an error
 * carrying the server message when it is false, or an error built from the throwable when the
 * stream itself fails. Every subscription is added to one CompositeDisposable, which onCleared
 * clears. addFamilyTravelRequest and deleteFamilyMember report on the same LiveData, while
 * createTravelRequest and updateTravelRequest call the same repository method but report on
 * separate ones.
 */
package com.lorvolia.corona.presentation.viewmodels

import android.graphics.Bitmap

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.data.repos.TravelRepository
import com.lorvolia.corona.domain.models.MultipleTravelRequests
import com.lorvolia.corona.domain.models.SingleTravelRequest
import com.lorvolia.corona.domain.models.TravelRequest
import com.lorvolia.corona.domain.models.TravellerInfo
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.responses.TravelPointsResponse

import io.reactivex.disposables.CompositeDisposable

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

/**
 * Results reach observers only through the LiveData fields below, because no method returns a
 * value. Setting LiveData.value must happen on the main thread, so the repository streams have to
 * deliver their results there.
 */
class TravelViewModel : ViewModel() {

    /**
     * These three carry only the TravelRequest taken from the response's data.travelRequest, not
     * the whole response data.
     */
    val resourceCreateTravelRequest = MutableLiveData<Resource<TravelRequest>>()
    val resourcePendingTravelRequest = MutableLiveData<Resource<TravelRequest>>()
    val resourceUpdateTravelRequest = MutableLiveData<Resource<TravelRequest>>()
    val resourceFamilyTravelRequest = MutableLiveData<Resource<SingleTravelRequest>>()
    val resourceTravelHistory = MutableLiveData<Resource<MultipleTravelRequests>>()
    val resourceUpdateProfile = MutableLiveData<Resource<User>>()
    val resourceTravelingPoints = MutableLiveData<Resource<TravelPointsResponse>>()
    val resourceSignatures = MutableLiveData<Bitmap>()

    // for immigration desk scanning
    val scanObserver = MutableLiveData<Resource<User>>()

    private val disposables = CompositeDisposable()
    private val travelRepository = TravelRepository()

    /**
     * The language code is passed straight to the repository, and "en" is used when the caller
     * gives none.
     */
    fun getTravelingInfo(language : String = "en") {
        resourceTravelingPoints.value = Resource.loading()
        disposables.add(travelRepository.getTravelingInfo(language)
                .subscribe({
                    // A false status means the call completed but the server reported a failure.
                    // Its message becomes the error, and the throwable branch is not used.
                    if (it.status) {
                        resourceTravelingPoints.value = Resource.success(it.data)
                    } else {
                        resourceTravelingPoints.value = Resource.error(it.message)
                    }
                }, {
                    // This branch handles stream failures such as network or parsing errors.
                    // getMessageResValue turns the throwable into the error value, and the stack
                    // trace is printed for logging.
                    resourceTravelingPoints.value = Resource.error(it.getMessageResValue())
                    it.printStackTrace()
                }))
    }

    fun getTravelHistory(userId: String) {
        resourceTravelHistory.value = Resource.loading()
        disposables.add(travelRepository.getTravelHistory(userId)
            .subscribe({
                if (it.status) {
                    // Unlike the create, pending and update calls, the whole data object is
                    // published here without unwrapping.
                    resourceTravelHistory.value = Resource.success(it.data)
                } else {
                    resourceTravelHistory.value = Resource.error(it.message)
                }
            }, {
                resourceTravelHistory.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    fun getPendingTravelRequests(userId: String) {
        resourcePendingTravelRequest.value = Resource.loading()
        disposables.add(travelRepository.getPendingTravelRequests(userId)
            .subscribe({
                if (it.status) {
                    // Only the nested travelRequest is published, so any other fields in the
                    // response data are dropped.
                    resourcePendingTravelRequest.value = Resource.success(it.data.travelRequest)
                } else {
                    resourcePendingTravelRequest.value = Resource.error(it.message)
                }
            }, {
                resourcePendingTravelRequest.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    /**
     * The params map is handed to the repository unchanged, and this method does no validation of
     * its keys.
     */
    fun addFamilyTravelRequest(userId: String, travelRequestId: String, params: HashMap<String, String>) {
        resourceFamilyTravelRequest.value = Resource.loading()
        disposables.add(travelRepository.addFamilyTravelRequest(userId, travelRequestId, params)
            .subscribe({
                if (it.status) {
                    resourceFamilyTravelRequest.value = Resource.success(it.data)
                } else {
                    resourceFamilyTravelRequest.value = Resource.error(it.message)
                }
            }, {
                resourceFamilyTravelRequest.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    /**
     * The TravellerInfo is sent as one object, and the updated User from the response is what
     * observers receive.
     */
    fun updateProfile(userId: String, params: TravellerInfo) {
        resourceUpdateProfile.value = Resource.loading()
        disposables.add(travelRepository.updateProfile(userId, params)
                .subscribe({
                    if (it.status) resourceUpdateProfile.value = Resource.success(it.data)
                    else resourceUpdateProfile.value = Resource.error(it.message)
                }, {
                    resourceUpdateProfile.value = Resource.error(it.getMessageResValue())
                    it.printStackTrace()
                }))
    }

    fun createTravelRequest(userId: String) {
        resourceCreateTravelRequest.value = Resource.loading()
        // The request body is built as multipart text parts, with requestStatus set to
        // "inProgress". Unlike updateTravelRequest, it sends no file parts.
        disposables.add(travelRepository.travelRequest(userId, hashMapOf("_id" to ApiManger.createPartFromString("") ,"requestStatus" to ApiManger.createPartFromString("inProgress")))
            .subscribe({
                if (it.status) {
                    resourceCreateTravelRequest.value = Resource.success(it.data.travelRequest)
                } else {
                    resourceCreateTravelRequest.value = Resource.error(it.message)
                }
            }, {
                resourceCreateTravelRequest.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    /**
     * The empty defaults let a caller send only form fields, only files, or neither. The outcome
     * is reported on resourceUpdateTravelRequest rather than resourceCreateTravelRequest.
     */
    fun updateTravelRequest(userId: String, partMapBody: HashMap<String, RequestBody> = hashMapOf(), fileParts: ArrayList<MultipartBody.Part> = arrayListOf()) {
        resourceUpdateTravelRequest.value = Resource.loading()
        disposables.add(travelRepository.travelRequest(userId, partMapBody, fileParts)
            .subscribe({
                if (it.status) {
                    resourceUpdateTravelRequest.value = Resource.success(it.data.travelRequest)
                } else {
                    resourceUpdateTravelRequest.value = Resource.error(it.message)
                }
            }, {
                resourceUpdateTravelRequest.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    /**
     * The scanned user's record comes back on scanObserver, which is kept apart from
     * resourceUpdateProfile even though both carry a User.
     */
    fun scanOnImmigrationDesk(userId: String, params: HashMap<String, String>) {
        scanObserver.value = Resource.loading()
        disposables.add(travelRepository.scanOnImmigrationDesk(userId, params)
            .subscribe({
                if (it.status) {
                    scanObserver.value = Resource.success(it.data)
                } else {
                    scanObserver.value = Resource.error(it.message)
                }
            }, {
                scanObserver.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    fun deleteFamilyMember(userId: String, travelRequestId: String, familyMemberId: String) {
        // This shares resourceFamilyTravelRequest with addFamilyTravelRequest. If both calls are
        // in flight, observers see whichever result arrives last, and a loading state from one can
        // replace a finished result from the other.
        resourceFamilyTravelRequest.value = Resource.loading()
        disposables.add(travelRepository.deleteFamilyMember(userId, travelRequestId, familyMemberId)
            .subscribe({
                if (it.status) {
                    resourceFamilyTravelRequest.value = Resource.success(it.data)
                } else {
                    resourceFamilyTravelRequest.value = Resource.error(it.message)
                }
            }, {
                resourceFamilyTravelRequest.value = Resource.error(it.getMessageResValue())
                it.printStackTrace()
            }))
    }

    override fun onCleared() {
        super.onCleared()
        // Clearing disposes every pending subscription, so no callback sets a LiveData value after
        // the ViewModel is gone.
        disposables.clear()
    }
}
