/*
 * Fetches source lists and top-source statistics from the remote sources API, optionally by
 * language. Each call builds its own service with the current token, runs on the io scheduler and
 * delivers the result on the main thread.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.SourceApiService
import com.lorvolia.corona.domain.responses.SourceResponse
import com.lorvolia.corona.domain.responses.SourceStatsResponse
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class SourcesRepository : BaseRepository() {

    /**
     * A null language is passed to the service as is.
     */
    fun getSources(language: String? = null): Single<BasicResponse<SourceResponse>> {
        return ApiManger.newRequest(SourceApiService::class.java, getToken())
                .get(language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Uses the same service type as getSources but calls its stats endpoint, returning
     * SourceStatsResponse.
     */
    fun getTopSources(language: String? = null): Single<BasicResponse<SourceStatsResponse>> {
        return ApiManger.newRequest(SourceApiService::class.java, getToken())
                .getSourceStats(language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
