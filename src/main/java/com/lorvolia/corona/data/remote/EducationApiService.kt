package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.responses.EducationResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

/**
 * Education content filtered by category, with the same paging filters as the article lists.
 */
interface EducationApiService
{
    // A null filter is left out. An empty string is still sent as a query value.
    @GET("education")
    fun get(@Query("category")  category : String,
            @Query("lang")      language  :  String?,
            @Query("text")      text  :  String?,
            @Query("createdAt") createdAt  :  String?,
            @Query("size")      size  :  Int,
            @Query("page")      page  :  Int) : Single<BasicResponse<EducationResponse>>
}
