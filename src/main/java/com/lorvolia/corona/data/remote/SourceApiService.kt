/*
 * Declares Retrofit reads for news sources and per-source article statistics, each returning a
 * BasicResponse through an RxJava Single.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.models.Source
import com.lorvolia.corona.domain.responses.SourceResponse
import com.lorvolia.corona.domain.responses.SourceStatsResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface SourceApiService
{
    //region  SOURCES
    @GET("sources")
    fun get(@Query("lang") language : String?) : Single<BasicResponse<SourceResponse>>

    // The id fills the path segment, and no language is sent.
    @GET("sources/{_id}")
    fun getById(@Path("_id") id : String) : Single<BasicResponse<Source>>

    // Size defaults to 500 when omitted, and a null lang is left out of the query.
    @GET("articles/stats/sources")
    fun getSourceStats(@Query("lang") language : String?, @Query("size") size : Int = 500) : Single<BasicResponse<SourceStatsResponse>>
    //endregion
}
