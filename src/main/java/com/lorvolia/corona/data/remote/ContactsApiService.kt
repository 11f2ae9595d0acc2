/*
 * Declares Retrofit calls that post case reports to reported-cases, post a user's own inquiries to
 * inquiries, and fetch help contacts. Each submit endpoint has two overloads, one with a typed
 * model body and one with a plain string map, and both overloads reach the same path with the same
 * BasicResponse<InquiryResponse> result.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.models.CaseReport
import com.lorvolia.corona.domain.models.Inquiry
import com.lorvolia.corona.domain.responses.HelpContactsResponse
import com.lorvolia.corona.domain.responses.InquiryResponse

import io.reactivex.Single

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ContactsApiService
{
    //region |  REPORTED CASES
    @POST("reported-cases")
    fun submitInquiriesForOthers(@Body caseReport : CaseReport) : Single<BasicResponse<InquiryResponse>>

    // The map overload lets callers send any string fields without building a CaseReport.
    @POST("reported-cases")
    fun submitInquiriesForOthers(@Body params : HashMap<String, String>) : Single<BasicResponse<InquiryResponse>>
    //endregion

    //region |  INQUIRIES
    @POST("inquiries")
    fun submitInquiriesForYourSelf(@Body inquiry : Inquiry) : Single<BasicResponse<InquiryResponse>>

    @POST("inquiries")
    fun submitInquiriesForYourSelf(@Body params : HashMap<String, String>) : Single<BasicResponse<InquiryResponse>>
    //endregion

    //region  |  HELP CONTACTS
    @GET("contacts")
    fun get(@Query("type") type  :  String? = null,
            @Query("size") page  :  Int = 100) : Single<BasicResponse<HelpContactsResponse>>
        //endRegion
}
