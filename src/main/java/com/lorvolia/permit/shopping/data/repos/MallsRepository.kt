/*
 * Wraps the mall endpoint in a call that performs the request on the IO scheduler and delivers the
 * result on the Android main thread.
 */
package com.lorvolia.permit.shopping.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.permit.shopping.data.remote.MallApiService
import com.lorvolia.permit.shopping.domain.responses.BasicResponse
import com.lorvolia.permit.shopping.domain.responses.MallsResponse
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class MallsRepository : BaseRepository() {

    /**
     * The token handed to ApiManger.newRequest is this parameter, which defaults to null, not the
     * inherited one.
     */
    fun getMalls(
        language: String? = null,
        size: Int? = null,
        page: Int? = null,
        token: String? = null
    ): Single<BasicResponse<MallsResponse>> =
        ApiManger.newRequest(MallApiService::class.java, token)
            .get(language = language)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
