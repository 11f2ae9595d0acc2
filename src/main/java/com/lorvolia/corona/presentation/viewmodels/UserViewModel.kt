/*
 * Bridges screens to UserRepository for login, sign-up, OTP, verification, profile, geofence, SOS,
 * tracking, health card and quarantine calls, and exposes each result as a Resource held in
 * LiveData. Every public method follows the same order: it posts a loading Resource, subscribes to
 * a repository stream, and then replaces that value with a success or error Resource. Most of them
 * run the request on the io scheduler and deliver the result on the Android main thread. Several
 * methods share one LiveData, so observers see whichever call finished last. All subscriptions go
 * into one CompositeDisposable, which is cleared when the ViewModel is cleared.
 */
package com.lorvolia.corona.presentation.viewmodels

import androidx.lifecycle.MutableLiveData
import androidx.lifecycle.ViewModel

import com.lorvolia.base.domain.models.Resource
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.utils.extensions.getMessageResValue
import com.lorvolia.corona.app.AppController
import com.lorvolia.corona.data.repos.UserRepository
import com.lorvolia.corona.data.requests.SignUpRequest
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.models.UserGeofence
import com.lorvolia.corona.domain.models.UserTracking
import com.lorvolia.corona.domain.responses.Quarantine
import com.lorvolia.corona.domain.responses.StatusResponse
import com.lorvolia.corona.domain.responses.UserHealthCardApiResponse
import com.lorvolia.corona.domain.responses.UserResponse
import com.lorvolia.corona.domain.services.models.Location

import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.disposables.CompositeDisposable
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class UserViewModel: ViewModel() {

    /**
     * Holds every subscription started below so that onCleared can cancel them together; without
     * it, callbacks could keep writing to LiveData after the ViewModel is gone.
     */
    private val disposables = CompositeDisposable()
    private val userRepository = UserRepository()

    /**
     * Shared by authenticateUser, authenticateEmail, signUpUser and resendOTP; an observer cannot
     * tell which of them produced a value, so overlapping calls overwrite each other. These fields
     * are vars: assigning a new MutableLiveData would leave existing observers attached to the old
     * object, and they would see no further updates.
     */
    var sessionResource: MutableLiveData<Resource<UserResponse>> = MutableLiveData()
    /**
     * Written by updateUser, setUserGeofence and getUserById alike, so one observer receives the
     * results of all three.
     */
    var userResource: MutableLiveData<Resource<User>> = MutableLiveData()
    /**
     * Written by both verifyPhone and verifyEmail.
     */
    var statusResource: MutableLiveData<Resource<StatusResponse>> = MutableLiveData()
    /**
     * Only sendCoordinates writes this.
     */
    var trackingResource: MutableLiveData<Resource<BasicResponse<StatusResponse>>> = MutableLiveData()
    /**
     * Only sendSOSAlert writes this.
     */
    var alertsResource: MutableLiveData<Resource<BasicResponse<StatusResponse>>> = MutableLiveData()
    var resourceHealthCards: MutableLiveData<Resource<UserHealthCardApiResponse>> = MutableLiveData()
    var quarantineDetail: MutableLiveData<Resource<Quarantine>> = MutableLiveData()

    fun authenticateUser(params: HashMap<String, String>) {
        // LiveData only allows value to be assigned on the main thread, so each public method here
        // must be called from it; the loading state is posted before the request starts.
        sessionResource.value = Resource.loading()
        disposables.add(userRepository.login(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                sessionResource.value = Resource.success(response)
            }, {
                // Failed streams land here, and the error payload comes from passing the throwable
                // through getMessageResValue rather than from its raw message.
                sessionResource.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    fun authenticateEmail(params: HashMap<String, String>) {
        sessionResource.value = Resource.loading()
        disposables.add(userRepository.authenticateEmail(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                sessionResource.value = Resource.success(response)
            }, {
                sessionResource.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    fun signUpUser(encryptedUDID: String, signUpRequest: SignUpRequest) {
        sessionResource.value = Resource.loading()
        disposables.add(userRepository.signUp(encryptedUDID, signUpRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                sessionResource.value = Resource.success(response)
            }, {
                sessionResource.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    fun resendOTP(phone: String) {
        sessionResource.value = Resource.loading()
        disposables.add(userRepository.resendOTP(phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    sessionResource.value = Resource.success(response)
                }, {
                    sessionResource.value = Resource.error(it.getMessageResValue())
                })
        )
    }

    fun updateUser(userId: String, params: HashMap<String, String>) {
        userResource.value = Resource.loading()
        // The success branch forwards response.message along with data and does not check any
        // status flag, unlike getUserById.
        disposables.add(userRepository.updateUser(userId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                userResource.value = Resource.success(response.data, response.message)
            }, {
                userResource.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    fun setUserGeofence(userId: String, params: UserGeofence) {
        userResource.value = Resource.loading()
        // Only response.data is forwarded; any message on the response is dropped.
        disposables.add(userRepository.setUserGeofence(userId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                userResource.value = Resource.success(response.data)
            }, {
                userResource.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    fun sendSOSAlert(patientId: String, params: Location) {
        alertsResource.value = Resource.loading()
        disposables.add(userRepository.sendSOSAlert(patientId, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    alertsResource.value = Resource.success(response)
                }, {
                    alertsResource.value = Resource.error(it.getMessageResValue())
                })
        )
    }

    fun sendCoordinates(params: UserTracking) {
        trackingResource.value = Resource.loading()
        // No subscribeOn or observeOn is applied here, so the callbacks run on whatever thread the
        // returned stream emits on, and the value assignments below rely on that being the main
        // thread.
        disposables.add(userRepository.sendCoordinates(params)
            .subscribe({ response ->
                trackingResource.value = Resource.success(response)
            }, {
                trackingResource.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    fun getUserById(userId: String) {
        userResource.value = Resource.loading()
        // A response can arrive without an exception yet carry status false; that case becomes an
        // error Resource holding the server's message instead of a success.
        disposables.add(userRepository.getUserById(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.status) {
                    userResource.value = Resource.success(response.data)
                    // Runs after the LiveData update; because setting value notifies active
                    // observers at once, they see the user before wearableDevices are handed to
                    // AppController.
                    AppController.getInstance().saveLastBLEDevice(response.data.wearableDevices)
                } else
                    userResource.value = Resource.error(response.message)
            }, {
                userResource.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    fun verifyPhone(otp: String, phone: String) {
        statusResource.value = Resource.loading()
        disposables.add(userRepository.verifyPhone(otp, phone)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    statusResource.value = Resource.success(response)
                }, {
                    statusResource.value = Resource.error(it.getMessageResValue())
                })
        )
    }

    fun verifyEmail(params: HashMap<String, String>) {
        statusResource.value = Resource.loading()
        disposables.add(userRepository.verifyEmail(params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
                .subscribe({ response ->
                    statusResource.value = Resource.success(response)
                }, {
                    statusResource.value = Resource.error(it.getMessageResValue())
                })
        )
    }

    fun getHealthCards(userId: String) {
        resourceHealthCards.value = Resource.loading()
        // As in sendCoordinates, no schedulers are set, so both callbacks run on the stream's own
        // thread; status false maps to an error carrying response.message.
        disposables.add(userRepository.getHealthCards(userId)
            .subscribe({ response ->
                if (response.status) {
                    resourceHealthCards.value = Resource.success(response.data)
                } else
                    resourceHealthCards.value = Resource.error(response.message)

            }, {
                resourceHealthCards.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    fun getQuarantineDetail(userId: String) {
        quarantineDetail.value = Resource.loading()
        // Uses the same status check as getUserById: false yields an error holding
        // response.message, and true yields a success holding response.data.
        disposables.add(userRepository.getQuarantineDetail(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
            .subscribe({ response ->
                if (response.status) quarantineDetail.value = Resource.success(response.data)
                else quarantineDetail.value = Resource.error(response.message)

            }, {
                quarantineDetail.value = Resource.error(it.getMessageResValue())
            })
        )
    }

    override fun onCleared() {
        super.onCleared()
        // clear() disposes every subscription, so pending responses no longer reach the LiveData
        // fields; unlike dispose(), it leaves the container reusable.
        disposables.clear()
    }
}
