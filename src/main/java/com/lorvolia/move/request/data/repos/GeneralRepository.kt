/*
 * Fetches three lookup lists, plate sources, areas and transportation types, each as a Single of
 * BasicResponse. The methods share one shape: ApiManger.newRequest is called with only the service
 * class and no token, a null language is replaced by "en", and the call is subscribed on the IO
 * scheduler and observed on the Android main thread.
 */
package com.lorvolia.move.request.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.data.remote.GeneralApiService
import com.lorvolia.move.request.domain.responses.AreasResponse
import com.lorvolia.move.request.domain.responses.PlateSourceResponse
import com.lorvolia.move.request.domain.responses.TransportationTypesResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class GeneralRepository() : BaseRepository() {
    /**
     * subscribeOn moves the network work onto the IO scheduler, and observeOn delivers success or
     * error on the main thread, so subscribers can update views directly in their handlers.
     */
    fun getPlateSources(
        language: String? = null
    ): Single<BasicResponse<PlateSourceResponse>> {
        // newRequest gets no token argument here, so this lookup does not depend on a signed-in
        // user.
        return ApiManger.newRequest(GeneralApiService::class.java)
            .getPlateSources(
                language = language ?: "en"
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Same shape as getPlateSources: a call with no argument requests the "en" area list.
     */
    fun getAreas(
        language: String? = null
    ): Single<BasicResponse<AreasResponse>> {
        return ApiManger.newRequest(GeneralApiService::class.java)
            .getAreas(
                language = language ?: "en"
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * A null language is sent as "en".
     */
    fun getTransportationTypes(
        language: String? = null
    ): Single<BasicResponse<TransportationTypesResponse>> {
        // No token is passed, matching the other two lookups in this class.
        return ApiManger.newRequest(GeneralApiService::class.java)
            .getTransportationTypes(
                language = language ?: "en"
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
