/*
 * Wraps each TravelApiService endpoint in a method that returns an RxJava Single for callers to
 * subscribe to. Every method builds a fresh service through ApiManger.newRequest with the token
 * from getToken() and calls one endpoint with its arguments unchanged. It then moves the
 * subscription to the io scheduler and delivers the result on the Android main thread. getToken()
 * is read when the method is called, not when the Single is subscribed, so a Single that is
 * subscribed later still carries the token from the time it was built.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.TravelApiService
import com.lorvolia.corona.domain.models.MultipleTravelRequests
import com.lorvolia.corona.domain.models.SingleTravelRequest
import com.lorvolia.corona.domain.models.TravellerInfo
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.responses.TravelPointsResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import okhttp3.MultipartBody
import okhttp3.RequestBody

class TravelRepository : BaseRepository() {

    /**
     * Callers that pass nothing get "en" as the language; the string goes to the endpoint as
     * given.
     */
    fun getTravelingInfo(language: String = "en"): Single<BasicResponse<TravelPointsResponse>> {
        return ApiManger.newRequest(TravelApiService::class.java, getToken())
            .getTravelingInfo(language)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getPendingTravelRequests(userId: String): Single<BasicResponse<SingleTravelRequest>> {
        return ApiManger.newRequest(TravelApiService::class.java, getToken())
            .getPendingTravelRequests(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun getTravelHistory(userId: String): Single<BasicResponse<MultipleTravelRequests>> {
        return ApiManger.newRequest(TravelApiService::class.java, getToken())
            .getTravelHistory(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Sends the TravellerInfo object to the travel service's updateProfile endpoint, and the
     * result comes back wrapped as a User.
     */
    fun updateProfile(userId: String, params: TravellerInfo): Single<BasicResponse<User>> {
        return ApiManger.newRequest(TravelApiService::class.java, getToken())
            .updateProfile(userId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The params map is handed to the endpoint unchanged; its keys and values are not checked
     * here.
     */
    fun addFamilyTravelRequest(
        userId: String,
        travelRequestId: String,
        params: HashMap<String, String>
    ): Single<BasicResponse<SingleTravelRequest>> {
        return ApiManger.newRequest(TravelApiService::class.java, getToken())
            .addFamilyTravelRequest(userId, travelRequestId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Both collections default to new empty ones, so travelRequest(userId) sends no form parts and
     * no files; callers fill partMapBody with form fields and fileParts with the files to upload.
     */
    fun travelRequest(
        userId: String,
        partMapBody: HashMap<String, RequestBody> = HashMap(),
        fileParts: ArrayList<MultipartBody.Part> = ArrayList()
    ): Single<BasicResponse<SingleTravelRequest>> {
        return ApiManger.newRequest(TravelApiService::class.java, getToken())
            .travelRequest(userId, partMapBody, fileParts)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun scanOnImmigrationDesk(userId: String, params: HashMap<String, String>): Single<BasicResponse<User>> {
        return ApiManger.newRequest(TravelApiService::class.java, getToken())
            .scanOnImmigrationDesk(userId, params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun deleteFamilyMember(
        userId: String,
        travelRequestId: String,
        familyMemberId: String
    ): Single<BasicResponse<SingleTravelRequest>> {
        return ApiManger.newRequest(TravelApiService::class.java, getToken()).deleteFamilyMember(
            userId, travelRequestId, familyMemberId
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }
}
