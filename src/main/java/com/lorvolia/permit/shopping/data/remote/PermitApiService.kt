/*
 * Declares Retrofit endpoints for listing, creating, editing and deleting shopping permits, each
 * emitting one BasicResponse through a Single. Most take the full URL from the caller, so path
 * segments such as user, mall or permit ids are built by PermitsRepository.
 */
package com.lorvolia.permit.shopping.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.permit.shopping.domain.requests.PermitRequest
import com.lorvolia.permit.shopping.domain.responses.AddMoveRequestResponse
import com.lorvolia.permit.shopping.domain.responses.BasicResponse
import com.lorvolia.permit.shopping.domain.responses.MallsResponse
import com.lorvolia.permit.shopping.domain.responses.PermitsResponse
import com.lorvolia.permit.shopping.domain.responses.ShoppingPermitsMallsResponse
import io.reactivex.Single
import java.util.HashMap
import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface PermitApiService {

    /**
     * isLatest is sent as a true or false query value, and a null language omits lang.
     */
    @GET
    fun getPermitByMall(
        @Url withDynamicUrl: String,
        @Query("lang") language: String?,
        @Query("latest") isLatest: Boolean,
    ): Single<BasicResponse<PermitsResponse>>

    @GET
    fun getPermits(
        @Url withDynamicUrl: String,
        @Query("lang") language: String?,
    ): Single<BasicResponse<MallsResponse>>

    /**
     * The permit request is serialized as the body by the Retrofit converter, and the URL defaults
     * to the requests path.
     */
    @POST
    fun requestPermit(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_SHOPPING_API + "shoppping-requests",
        @Body permitRequest: PermitRequest,
    ): Single<BasicResponse<AddMoveRequestResponse>>

    @PUT
    fun edit(
        @Url withDynamicUrl: String,
        @Query("userId") userId: String,
        @Body params: HashMap<String, String>
    ): Single<BasicResponse<ShoppingPermitsMallsResponse>>

    @DELETE
    fun delete(
        @Url withDynamicUrl: String,
    ): Single<BasicResponse<PermitsResponse>>
}
