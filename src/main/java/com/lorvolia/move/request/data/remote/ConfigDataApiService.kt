/*
 * Declares the Retrofit GET call that fetches move-request configuration updates as an RxJava
 * Single, with a ConfigDataResponse wrapped in BasicResponse.
 */
package com.lorvolia.move.request.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.domain.responses.ConfigDataResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface ConfigDataApiService {
    /**
     * The defaults send lang=en with deprecated and isDeleted both false, and passing null for
     * either flag drops that query parameter.
     */
    @GET
    fun getAllConfigData(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "moveRequests/config/updates",
        @Query("lang") language: String = "en",
        @Query("deprecated") deprecated: Boolean? = false,
        @Query("isDeleted") isDeleted: Boolean? = false
    ): Single<BasicResponse<ConfigDataResponse>>
}
