/*
 * Groups three Retrofit GET lookups for areas, plate sources and transportation types. Each builds
 * its full URL from ApiManger.BASE_URL_MOVE_API plus a fixed path unless the caller passes another
 * URL, and each returns an RxJava Single that emits one BasicResponse.
 */
package com.lorvolia.move.request.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.domain.responses.AreasResponse
import com.lorvolia.move.request.domain.responses.PlateSourceResponse
import com.lorvolia.move.request.domain.responses.TransportationTypesResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface GeneralApiService {
    @GET
    fun getAreas(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "areas",
        @Query("lang") language: String = "en"
    ): Single<BasicResponse<AreasResponse>>

    @GET
    fun getPlateSources(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "plate-source",
        @Query("lang") language: String = "en"
    ): Single<BasicResponse<PlateSourceResponse>>

    /**
     * Unlike the other two calls here, this one also sends isDeleted and deprecated filters, which
     * are false by default and omitted when set to null.
     */
    @GET
    fun getTransportationTypes(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "transportation",
        @Query("lang") language: String = "en",
        @Query("isDeleted") isDeleted: Boolean? = false,
        @Query("deprecated") deprecated: Boolean? = false
    ): Single<BasicResponse<TransportationTypesResponse>>
}
