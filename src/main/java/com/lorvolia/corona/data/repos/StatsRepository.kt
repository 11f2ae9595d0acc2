/*
 * Fetches world and UAE case statistics from the remote stats API, optionally limited by a date
 * range and time. Every method builds a fresh service with the current token, subscribes on the io
 * scheduler and observes on the main thread.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.StatsApiService
import com.lorvolia.corona.domain.responses.UAEStatsResponse
import com.lorvolia.corona.domain.responses.WorldStatsResponse
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class StatsRepository : BaseRepository() {


    /**
     * Kotlin resolves a call to getWorldStats() with no arguments to this overload, not to the one
     * with default parameters, so it calls the service's no-argument get.
     */
    fun getWorldStats(): Single<BasicResponse<WorldStatsResponse>> {
        return ApiManger.newRequest(StatsApiService::class.java, getToken())
                .get()
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * This overload is reached only when at least one of fromDate, toDate or time is named or
     * passed.
     */
    fun getWorldStats(
        fromDate: String? = null,
        toDate: String? = null,
        time: String? = null,
    ): Single<BasicResponse<WorldStatsResponse>> {
        return ApiManger.newRequest(StatsApiService::class.java, getToken())
                .get(fromDate, toDate, time)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Takes the same three optional filters as the world overload but calls the UAE endpoint.
     */
    fun getUAEStats(
        fromDate: String? = null,
        toDate: String? = null,
        time: String? = null,
    ): Single<BasicResponse<UAEStatsResponse>> {
        return ApiManger.newRequest(StatsApiService::class.java, getToken())
                .getUAEStats(fromDate, toDate, time)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
