/*
 * Wraps the permit endpoints: listing a user's permits, submitting a new Permit, and loading move
 * reasons. Each returns a Single of BasicResponse that is subscribed on IO and observed on the
 * main thread. getPermits and requestPermit pass the caller's token to ApiManger.newRequest, while
 * getMoveReasons passes none.
 */
package com.lorvolia.move.request.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.data.remote.PermitApiService
import com.lorvolia.move.request.domain.models.Permit
import com.lorvolia.move.request.domain.responses.AddMoveRequestResponse
import com.lorvolia.move.request.domain.responses.MoveReasonResponse
import com.lorvolia.move.request.domain.responses.PermitsResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PermitsRepository : BaseRepository() {

    /**
     * Here language is a non-null String that defaults to "en", so a caller holding a nullable
     * value must resolve it first. transportationId and vehicleId may be null and are handed to
     * the service as given.
     */
    fun getPermits(
        userId: String, transportationId: String?, vehicleId: String?, language:String="en", token: String?
    ): Single<BasicResponse<PermitsResponse>> {
        return ApiManger.newRequest(PermitApiService::class.java,token).get(
            userId = userId, vehicleId = vehicleId, transportationId = transportationId, language = language
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The Permit model is sent as-is, and the reply is typed AddMoveRequestResponse. Omitting
     * token calls newRequest with null.
     */
    fun requestPermit(
        permit: Permit, token: String? = null
    ): Single<BasicResponse<AddMoveRequestResponse>> {
        return ApiManger.newRequest(PermitApiService::class.java,token).requestPermit(
            permit = permit
        ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A null language becomes "en", so getMoveReasons() requests the "en" list without any token.
     */
    fun getMoveReasons(language: String?=null
    ): Single<BasicResponse<MoveReasonResponse>> {
        return ApiManger.newRequest(PermitApiService::class.java).getMoveReasons(
            language = language ?: "en"
        )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


}
