/*
 * Turns permit operations into Singles that build the endpoint URL from ids and call
 * PermitApiService through ApiManger.newRequest with the token captured by BaseRepository. Each
 * network call runs on the IO scheduler and emits on the Android main thread, so subscribers can
 * touch the UI directly in their callbacks.
 */
package com.lorvolia.permit.shopping.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.permit.shopping.data.remote.PermitApiService
import com.lorvolia.permit.shopping.domain.requests.PermitRequest
import com.lorvolia.permit.shopping.domain.responses.AddMoveRequestResponse
import com.lorvolia.permit.shopping.domain.responses.BasicResponse
import com.lorvolia.permit.shopping.domain.responses.MallsResponse
import com.lorvolia.permit.shopping.domain.responses.PermitsResponse
import com.lorvolia.permit.shopping.domain.responses.ShoppingPermitsMallsResponse
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers
import java.util.HashMap

class PermitsRepository : BaseRepository() {

    /**
     * The URL ends with the user id, so userId 42 appends malls/42 to the requests path.
     */
    fun getPermits(
        userId: String,
        language: String? = null,
        size: Int = 10,
        page: Int = 0,
    ): Single<BasicResponse<MallsResponse>> =
        ApiManger.newRequest(PermitApiService::class.java, token)
            .getPermits(
                ApiManger.BASE_URL_SHOPPING_API + "shoppping-requests/malls/" + userId,
                language,
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * User id then mall id are appended as path segments, so userId 7 and mallId 3 end the URL
     * with list-by-mall/7/3.
     */
    fun getPermitByMall(
        userId: String,
        mallId: String,
        language: String? = null,
        isLatest: Boolean,
    ): Single<BasicResponse<PermitsResponse>> =
        ApiManger.newRequest(PermitApiService::class.java, token)
            .getPermitByMall(
                ApiManger.BASE_URL_SHOPPING_API + "shoppping-requests/list-by-mall/" + userId + "/" + mallId,
                language,
                isLatest
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * No URL is passed, so the service's default requests path is used.
     */
    fun requestPermit(
        permitRequest: PermitRequest
    ): Single<BasicResponse<AddMoveRequestResponse>> =
        ApiManger.newRequest(PermitApiService::class.java, token)
            .requestPermit(permitRequest = permitRequest)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * The mall id goes into the path under users/mall while userId is passed as a query parameter.
     */
    fun editPermit(
        mallId: String, userId: String, params: HashMap<String, String>
    ): Single<BasicResponse<ShoppingPermitsMallsResponse>> =
        ApiManger.newRequest(PermitApiService::class.java, token)
            .edit(
                ApiManger.BASE_URL_SHOPPING_API + "users/mall/" + mallId,
                userId,
                params
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * The URL is the requests path plus permitId, so permit 9 ends it with /9.
     */
    fun deletePermit(
        userId: String,
        permitId: String,
    ): Single<BasicResponse<PermitsResponse>> =
        ApiManger.newRequest(PermitApiService::class.java, token)
            .delete(ApiManger.BASE_URL_SHOPPING_API + "shoppping-requests/" + permitId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
}
