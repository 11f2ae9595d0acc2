/*
 * Loads the occupation list through OccupationApiService as a Single of BasicResponse. It uses the
 * caller's token and a language that defaults to "en". The work is subscribed on the IO scheduler,
 * and results arrive on the Android main thread.
 */
package com.lorvolia.move.request.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.data.remote.OccupationApiService
import com.lorvolia.move.request.domain.responses.OccupationResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class OccupationsRepository : BaseRepository() {

    fun getOccupations(
        language: String? = null, size: Int? = null, page: Int? = null, token: String? = null
    ): Single<BasicResponse<OccupationResponse>> {
        // The token goes to newRequest, and language reaches the service's get call, so a call
        // with no arguments requests "en" with a null token.
        return ApiManger
            .newRequest(OccupationApiService::class.java, token).get(
                language = language ?: "en"
            ).subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }


}
