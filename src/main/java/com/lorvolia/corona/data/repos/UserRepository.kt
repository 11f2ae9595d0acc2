/*
 * Wraps the UserApiService endpoints for sign-up, login, verification, profile, geofence,
 * tracking, SOS and quarantine calls, each as one RxJava Single. Every method builds a new service
 * through ApiManger.newRequest with the token that getToken() returns at call time, and forwards
 * its arguments unchanged. Only updateDevicePermissions, getHealthCards, postGeofenceLogs and
 * sendCoordinates set schedulers (io for the work, main thread for results). The rest return the
 * bare Single, so their callers must choose subscribeOn and observeOn themselves. Most results are
 * wrapped in BasicResponse, but login, signUp, resendOTP and authenticateEmail return
 * UserResponse, and the two verify calls return StatusResponse.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.UserApiService
import com.lorvolia.corona.data.requests.SignUpRequest
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.models.UserGeofence
import com.lorvolia.corona.domain.models.UserTracking
import com.lorvolia.corona.domain.responses.Quarantine
import com.lorvolia.corona.domain.responses.StatusResponse
import com.lorvolia.corona.domain.responses.UserHealthCardApiResponse
import com.lorvolia.corona.domain.responses.UserResponse
import com.lorvolia.corona.domain.services.models.Location

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class UserRepository : BaseRepository() {

    /**
     * No scheduler is applied here, so the threads used depend on the subscriber's own subscribeOn
     * and observeOn.
     */
    fun login(params: HashMap<String, String>): Single<UserResponse> {
        return ApiManger.newRequest(UserApiService::class.java, getToken())
            .login(
                params
            )
    }

    /**
     * The encryptedUDID is passed as its own argument beside the SignUpRequest body, untouched
     * here.
     */
    fun signUp(encryptedUDID: String, signUpRequest: SignUpRequest): Single<UserResponse> {
        return ApiManger.newRequest(UserApiService::class.java, getToken())
            .signUp(
                encryptedUDID,
                signUpRequest
            )
    }

    fun resendOTP(phone: String): Single<UserResponse> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).resendOTP(
            phone
        )
    }

    fun authenticateEmail(params: HashMap<String, String>): Single<UserResponse> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).authenticateEmail(
            params
        )
    }

    fun updateUser(userId: String, params: HashMap<String, String>): Single<BasicResponse<User>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).updateUser(
            userId, params
        )
    }

    fun setUserGeofence(
        userId: String,
        params: UserGeofence
    ): Single<BasicResponse<User>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).setGeoFence(
            userId, params
        )
    }

    /**
     * Calls the same setGeoFence endpoint as setUserGeofence with the same argument types; unlike
     * that method, it subscribes on io and observes on the main thread.
     */
    fun updateDevicePermissions(
        userId: String,
        params: UserGeofence
    ): Single<BasicResponse<User>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).setGeoFence(
            userId, params
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getHealthCards(userId: String): Single<BasicResponse<UserHealthCardApiResponse>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).getHealthCards(
            userId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun postGeofenceLogs(params: UserTracking): Single<BasicResponse<StatusResponse>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).postGeofenceLogs(
            params
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun sendCoordinates(params: UserTracking): Single<BasicResponse<StatusResponse>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).sendCoordinates(
            params
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Takes a patientId rather than a userId and sends the Location as the alert's payload; like
     * login, it sets no schedulers.
     */
    fun sendSOSAlert(patientId: String, params: Location): Single<BasicResponse<StatusResponse>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).sendSOSAlert(
            patientId, params
        )
    }

    fun getUserById(userId: String): Single<BasicResponse<User>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).getUserById(
            userId
        )
    }

    /**
     * otp and phone go to the endpoint as two separate arguments, and the result is a
     * StatusResponse without a BasicResponse wrapper.
     */
    fun verifyPhone(otp: String, phone: String): Single<StatusResponse> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).verifyPhone(otp, phone)
    }

    fun verifyEmail(params: HashMap<String, String>): Single<StatusResponse> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).verifyEmail(params)
    }

    fun getQuarantineDetail(userId: String): Single<BasicResponse<Quarantine>> {
        return ApiManger.newRequest(UserApiService::class.java, getToken()).getQuarantineDetail(userId)
    }
}
