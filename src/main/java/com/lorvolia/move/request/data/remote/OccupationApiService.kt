/*
 * Declares one Retrofit GET that fetches occupations as an RxJava Single of
 * BasicResponse<OccupationResponse>.
 */
package com.lorvolia.move.request.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.domain.responses.OccupationResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface OccupationApiService {
    /**
     * The isDeleted and deprecated flags default to false and are sent as query values, while a
     * null flag is left out of the URL.
     */
    @GET
    fun get(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "occupation",
        @Query("lang") language: String = "en",
        @Query("isDeleted") isDeleted: Boolean? = false,
        @Query("deprecated") deprecated: Boolean? = false
    ): Single<BasicResponse<OccupationResponse>>
}
