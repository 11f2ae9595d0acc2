/*
 * Declares Retrofit calls to request a help ticket from a string map and to list inquiries for a
 * user.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.responses.InquiryResponse
import com.lorvolia.corona.domain.responses.UserResponse

import io.reactivex.Single

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface InquiriesApiService
{
    @POST("auth/mobile-ticket")
    fun needHelp(@Body params : HashMap<String, String>) : Single<UserResponse>

    // The parameter named reportedOn is sent as the userId query.
    @GET("inquiries")
    fun get(@Query("userId") reportedOn  : String) : Single<BasicResponse<InquiryResponse>>
}
