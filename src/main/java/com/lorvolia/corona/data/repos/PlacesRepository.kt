/*
 * Fetches one page of places from the remote places API, optionally filtered by reported, close
 * and open dates and by status.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.PlacesApiService
import com.lorvolia.corona.domain.responses.PlacesResponse
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class PlacesRepository : BaseRepository() {

    fun getPlaces(
        reportedOn: String? = null,
        closeOn: String? = null,
        openOn: String? = null,
        status: String? = null,
        size: Int = 10,
        page: Int = 0,
    ): Single<BasicResponse<PlacesResponse>> {
        // A new service is built with the current token on every call; the network work runs on
        // the io scheduler, and results arrive on the main thread. Null filters are passed through
        // unchanged, and the defaults ask for page 0 of size 10.
        return ApiManger.newRequest(PlacesApiService::class.java, getToken())
                .get(reportedOn, closeOn, openOn, status, size, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
