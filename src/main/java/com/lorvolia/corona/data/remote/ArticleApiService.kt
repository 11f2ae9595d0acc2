/*
 * Declares Retrofit endpoints for press releases and global updates, each returned as an RxJava
 * Single that emits once or fails. List calls page by size and page number and wrap results in
 * BasicResponse, while detail calls take an id in the path and return the ArticleDetail body
 * directly.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.models.ArticleDetail
import com.lorvolia.corona.domain.responses.ArticleResponse
import com.lorvolia.corona.domain.responses.GlobalUpdatesResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

interface ArticleApiService
{
    @GET("press-release/{id}")
    fun get(@Path("id") id: String, @Query("lang") language: String?): Single<ArticleDetail>

    // Overloads the detail get by parameter list, and a null lang, text or createdAt is left out
    // of the query.
    @GET("press-release")
    fun get(@Query("lang") language  :  String?,
            @Query("text") text  :  String?,
            @Query("createdAt") createdAt  :  String?,
            @Query("size") size  :  Int,
            @Query("page") page  :  Int) : Single<BasicResponse<ArticleResponse>>

    @GET("globalUpdates/{id}")
    fun getGlobalUpdate(@Path("id") id: String, @Query("lang") language: String?): Single<ArticleDetail>

    @GET("globalUpdates")
    fun getGlobalUpdates(@Query("lang") language  :  String?,
                         @Query("size") size  :  Int,
                         @Query("page") page  :  Int) : Single<BasicResponse<GlobalUpdatesResponse>>
}
