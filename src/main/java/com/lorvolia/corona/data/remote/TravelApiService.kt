/*
 * Declares Retrofit calls for a user's travel requests: reading travel info, reading pending and
 * past requests, submitting a request with files, adding or removing family members who travel
 * along, updating the request status and updating the traveller profile. Every call except the
 * info call identifies the user with a userId query, and the info call takes the language in its
 * path. Each result arrives once through an RxJava Single.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.models.MultipleTravelRequests
import com.lorvolia.corona.domain.models.SingleTravelRequest
import com.lorvolia.corona.domain.models.TravellerInfo
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.responses.TravelPointsResponse

import io.reactivex.Single

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query

interface TravelApiService
{
	// Language fills the path segment and defaults to en.
	@GET("places/emiratesInfo/{lang}")
	fun getTravelingInfo(@Path("lang") language: String = "en") : Single<BasicResponse<TravelPointsResponse>>

	@GET("users/getPendingTravelRequest")
	fun getPendingTravelRequests(@Query("userId") userId: String) : Single<BasicResponse<SingleTravelRequest>>

	// Reuses the user lookup endpoint and sends fields=travelRequest by default.
	@GET("users/getUserById")
	fun getTravelHistory(@Query("userId") userId: String, @Query("fields") fields: String = "travelRequest") : Single<BasicResponse<MultipleTravelRequests>>

	// Sends a multipart request in which each map entry becomes a named part and each
	// MultipartBody.Part is added as is.
	@Multipart
	@PUT("users/travelRequest")
	fun travelRequest(@Query("userId") userId: String,
					  @PartMap partMapBody : HashMap<String, RequestBody>,
					  @Part fileParts: ArrayList<MultipartBody.Part>): Single<BasicResponse<SingleTravelRequest>>

	@PUT("users/updateTravelRequestStatus")
	fun scanOnImmigrationDesk(@Query("userId") userId: String, @Body params: HashMap<String, String>) : Single<BasicResponse<User>>

	// The family member fields go as a string map body, and the user and the travel request are
	// identified in the query.
	@PUT("users/addFamilyMemberTravelingAlong")
	fun addFamilyTravelRequest(@Query("userId")          userId          : String,
							   @Query("travelRequestId") travelRequestId : String,
							   @Body                     params          : HashMap<String, String>) : Single<BasicResponse<SingleTravelRequest>>

	// All three ids go in the query string, and no body is sent.
	@DELETE("users/delete/FamilyMemberTravelingAlong")
	fun deleteFamilyMember(@Query("userId")          userId          : String,
						   @Query("travelRequestId") travelRequestId : String,
						   @Query("familyMemberId")  familyMemberId  : String) : Single<BasicResponse<SingleTravelRequest>>

	// The TravellerInfo model is sent as the body and comes back as an updated User inside
	// BasicResponse.
	@PUT("users/updateProfile")
	fun updateProfile(@Query("userId") userId: String, @Body params: TravellerInfo) : Single<BasicResponse<User>>
}
