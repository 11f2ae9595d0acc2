/*
 * Fetches all config data through ConfigDataApiService and returns it as an RxJava Single. The
 * token given at construction is passed to ApiManger.newRequest on every call. The request is
 * subscribed on the IO scheduler, and its result or error is delivered on the Android main thread.
 */
package com.lorvolia.move.request.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.data.remote.ConfigDataApiService
import com.lorvolia.move.request.domain.responses.ConfigDataResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

/**
 * authToken is fixed for the instance's lifetime, so a new token needs a new repository.
 */
class ConfigDataRepository(val authToken: String?) : BaseRepository() {
    fun getAllConfigData(
        language: String? = null
    ): Single<BasicResponse<ConfigDataResponse>> {
        // A null language is sent as "en".
        return ApiManger.newRequest(ConfigDataApiService::class.java, authToken).getAllConfigData(
            language = language ?: "en"
        )
        .subscribeOn(Schedulers.io())
        .observeOn(AndroidSchedulers.mainThread())
    }
}
