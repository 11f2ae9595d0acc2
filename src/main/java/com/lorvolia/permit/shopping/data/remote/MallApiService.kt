/*
 * Declares the Retrofit endpoint that fetches the mall list as a Single wrapped in the shopping
 * BasicResponse.
 */
package com.lorvolia.permit.shopping.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.permit.shopping.domain.responses.BasicResponse
import com.lorvolia.permit.shopping.domain.responses.MallsResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface MallApiService {

    /**
     * A null language drops the lang query entirely.
     */
    @GET
    fun get(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_SHOPPING_API + "mall-places",
        @Query("lang") language: String?
    ): Single<BasicResponse<MallsResponse>>
}
