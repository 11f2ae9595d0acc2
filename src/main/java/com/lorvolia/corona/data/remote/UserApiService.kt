/*
 * Declares Retrofit calls for user accounts and devices: sign-in, sign-up and OTP checks, profile
 * and visa detail updates, device and wearable registration, location and geofence logging, SOS
 * alerts, and reads of the user, health cards and quarantine. Many calls key the user by a userId
 * query or a path segment. Each result is emitted once through an RxJava Single.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.requests.SignUpRequest
import com.lorvolia.corona.domain.models.DevicePermissions
import com.lorvolia.corona.domain.models.User
import com.lorvolia.corona.domain.models.UserGeofence
import com.lorvolia.corona.domain.models.UserTracking
import com.lorvolia.corona.domain.responses.IPInfo
import com.lorvolia.corona.domain.responses.Quarantine
import com.lorvolia.corona.domain.responses.StatusResponse
import com.lorvolia.corona.domain.responses.UserHealthCardApiResponse
import com.lorvolia.corona.domain.responses.UserResponse
import com.lorvolia.corona.domain.services.models.Location

import io.reactivex.Single

import java.util.ArrayList
import java.util.HashMap

import okhttp3.MultipartBody
import okhttp3.RequestBody

import org.json.JSONObject

import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.Multipart
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Part
import retrofit2.http.PartMap
import retrofit2.http.Path
import retrofit2.http.Query
import retrofit2.http.Url

interface UserApiService
{
    // Sign-in credentials go as a string map body, and the response is a bare UserResponse that is
    // not wrapped in BasicResponse.
    @POST("auth/sign-in")
    fun login(@Body params : HashMap<String, String>) : Single<UserResponse>

    @GET("auth/resend-otp")
    fun resendOTP(@Query("phone") phone : String) : Single<UserResponse>

    // The udid argument is sent as the q query parameter next to the SignUpRequest body.
    @POST("auth/sign-up/v2")
    fun signUp(@Query("q")  udid  :  String, @Body signUpRequest: SignUpRequest) : Single<UserResponse>

    @POST("userTracking")
    fun sendCoordinates(@Body params : UserTracking) : Single<BasicResponse<StatusResponse>>

    // Posts the same UserTracking body as sendCoordinates, but to the geofence log path.
    @POST("patientGeofenceLogs")
    fun postGeofenceLogs(@Body params : UserTracking) : Single<BasicResponse<StatusResponse>>

    // The patient id fills the path, and the Location is sent as the body.
    @POST("paramedic-support/patient-sos/{patientId}")
    fun sendSOSAlert(@Path("patientId") patientId: String, @Body params: Location) : Single<BasicResponse<StatusResponse>>

    @PUT("users/v2")
    fun updateUser(@Query("userId") userId : String, @Body params : HashMap<String, String>) : Single<BasicResponse<User>>

    @POST("users/register-device")
    fun registerDevice(@Query("userId") userId : String, @Body params : HashMap<String, String>) : Single<BasicResponse<JSONObject>>

    // Mirrors registerDevice with the same map body and userId query, but on a separate path.
    @POST("users/register-werab-device")
    fun registerWearableDevice(@Query("userId") userId : String, @Body params : HashMap<String, String>) : Single<BasicResponse<JSONObject>>

    @PUT("auth/verifyEmail")
    fun verifyEmail(@Body params : HashMap<String, String>) : Single<StatusResponse>

    @PUT("auth/sendEmailOTP")
    fun authenticateEmail(@Body params : HashMap<String, String>) : Single<UserResponse>

    // Sends a multipart request in which map entries become named parts. The map type allows null
    // RequestBody values, and the user id fills the path.
    @Multipart
    @POST("users/details/{id}")
    fun updateUserVisaTypeDetail(@Path("id") userId : String,
                                 @PartMap partMapBody : HashMap<String, RequestBody?>,
                                 @Part fileParts: ArrayList<MultipartBody.Part>): Single<BasicResponse<UserResponse>>

    @GET("auth/verify-phone")
    fun verifyPhone(@Query("otp") otp : String, @Query("phone") phone : String) : Single<StatusResponse>

    // Has no relative path: the full URL passed in replaces the base URL for this request, as
    // Retrofit's @Url allows.
    @GET
    fun getPublicIp(@Url withDynamicUrl : String) : Single<IPInfo>

    // Uses the same endpoint as the travel history call, but without a fields parameter.
    @GET("users/getUserById")
    fun getUserById(@Query("userId") userId : String) : Single<BasicResponse<User>>

    @GET("users/healthCard")
    fun getHealthCards(@Query("userId") userId : String) : Single<BasicResponse<UserHealthCardApiResponse>>

    @PUT("users/setGeoFencing")
    fun setGeoFence(@Query("userId") userId : String, @Body params : UserGeofence) : Single<BasicResponse<User>>

    @PUT("users/permission/devicePermissions")
    fun updateDevicePermissions(@Query("userId") userId : String, @Body params : DevicePermissions) : Single<BasicResponse<JSONObject>>

    // The user id is sent under the _id query key.
    @GET("patient/quarantine-patient")
    fun getQuarantineDetail(@Query("_id") userId : String) : Single<BasicResponse<Quarantine>>
}
