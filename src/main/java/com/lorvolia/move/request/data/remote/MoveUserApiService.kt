/*
 * Declares the Retrofit calls for a move user account: fetching a user, login, sign-up, profile
 * updates as a body map or as multipart form data, and device registration. Each returns an RxJava
 * Single, and most take a full URL through @Url, with defaults built from
 * ApiManger.BASE_URL_MOVE_API.
 */
package com.lorvolia.move.request.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.domain.models.User
import com.lorvolia.move.request.domain.responses.UserResponse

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
import retrofit2.http.Query
import retrofit2.http.Url

interface MoveUserApiService {
    @GET
    fun getUserById(@Url withDynamicUrl: String): Single<BasicResponse<User>>

    /**
     * The relative path resolves against the base URL of the Retrofit instance that builds this
     * service, not against ApiManger.BASE_URL_MOVE_API.
     */
    @POST("auth/login")
    fun login(@Body params: HashMap<String, String>): Single<UserResponse>

    @POST
    fun signUp(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "auth/sign-up",
        @Body params: HashMap<String, String>?
    ): Single<UserResponse>

    @PUT
    fun updateUser(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "users",
        @Query("userId") userId: String,
        @Body params: HashMap<String, String>?
    ): Single<BasicResponse<User>>

    /**
     * Each map entry becomes a form part named by its key, and every element of fileParts is added
     * as a prebuilt part that carries its own name and headers.
     */
    @Multipart
    @POST
    fun updateUserDetail(
        @Url withDynamicUrl: String,
        @PartMap partMapBody: HashMap<String, RequestBody>,
        @Part fileParts: ArrayList<MultipartBody.Part>
    ): Single<BasicResponse<UserResponse>>

    @POST
    fun registerDevice(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "users/register-device",
        @Query("userId") userId: String,
        @Body params: HashMap<String, String>?
    ): Single<BasicResponse<JSONObject>>
}
