/*
 * Declares Retrofit reads for world statistics and for time-series statistics, each wrapped in
 * BasicResponse and emitted once through an RxJava Single. Both time-series calls take fromDate,
 * toDate and time as nullable query strings.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.responses.UAEStatsResponse
import com.lorvolia.corona.domain.responses.WorldStatsResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface StatsApiService
{
    // This parameterless overload calls worldStats with no query parameters at all.
    @GET("worldStats")
    fun get() : Single<BasicResponse<WorldStatsResponse>>

    @GET("worldStats/worldStatsByTimeSeries/{time}/{filter}")
    fun get(@Query("fromDate")    fromDate  : String?,
            @Query("toDate")      toDate    : String?,
            @Query("time")        createdAt : String?) : Single<BasicResponse<WorldStatsResponse>>

    @GET("stats/statsBySeries/{time}/{filter}")
    fun getUAEStats(@Query("fromDate")    fromDate  : String?,
                    @Query("toDate")      toDate    : String?,
                    @Query("time")        createdAt : String?) : Single<BasicResponse<UAEStatsResponse>>
}
