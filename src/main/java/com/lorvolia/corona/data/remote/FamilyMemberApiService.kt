/*
 * Declares Retrofit calls to add and list a patient's family members, both keyed by a userId query
 * and returned as RxJava Observables rather than Singles.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.corona.domain.responses.FamilyMemberResponse

import io.reactivex.Observable

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface FamilyMemberApiService
{
    @POST("users/addPatientFamily")
    fun add(@Query("userId") userId : String,
            @Body params : HashMap<String, String>) : Observable<FamilyMemberResponse>

    // The language query key is lan, and a null size or page is left out of the URL.
    @GET("users/getPatientFamily")
    fun get(@Query("lan")    language : String?,
            @Query("size")   size     : Int?,
            @Query("page")   page     : Int?,
            @Query("userId") userId   : String) : Observable<FamilyMemberResponse>
}
