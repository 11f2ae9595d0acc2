/*
 * Declares the Retrofit calls behind move permits: listing move reasons, listing a user's move
 * requests and submitting a new one. By default the list and submit calls share the moveRequests
 * path, with GET reading and POST creating, and every call returns an RxJava Single wrapped in
 * BasicResponse.
 */
package com.lorvolia.move.request.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.domain.models.Permit
import com.lorvolia.move.request.domain.responses.AddMoveRequestResponse
import com.lorvolia.move.request.domain.responses.MoveReasonResponse
import com.lorvolia.move.request.domain.responses.PermitsResponse

import io.reactivex.Single

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query
import retrofit2.http.Url

interface PermitApiService {
    @GET
    fun getMoveReasons(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "move-reason",
        @Query("lang") language: String = "en",
        @Query("isDeleted") isDeleted: Boolean? = false,
        @Query("deprecated") deprecated: Boolean? = false
    ): Single<BasicResponse<MoveReasonResponse>>

    /**
     * vehicleId and transportationId may be null, which leaves that filter out of the query.
     */
    @GET
    fun get(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "moveRequests",
        @Query("userId") userId: String,
        @Query("vehicleId") vehicleId: String?,
        @Query("transportationId") transportationId: String?,
        @Query("lang") language: String = "en"
    ): Single<BasicResponse<PermitsResponse>>

    /**
     * The Retrofit instance's converter serializes the Permit object as the request body, and the
     * reply is read as AddMoveRequestResponse.
     */
    @POST
    fun requestPermit(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "moveRequests",
        @Body permit: Permit
    ): Single<BasicResponse<AddMoveRequestResponse>>
}
