/*
 * Declares one Retrofit GET that loads country data for a language as a single-emission RxJava
 * result.
 */
package com.lorvolia.move.request.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.domain.responses.CountryResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface CountryApiService {
    /**
     * The default null code leaves the code parameter out, so the request carries only lang.
     */
    @GET
    fun getCountry(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "country",
        @Query("lang") language: String = "en",
        @Query("code") code: String? = null
    ): Single<BasicResponse<CountryResponse>>
}
