/*
 * Declares Retrofit endpoints for sign-up, login, profile and device updates, lookup by id and a
 * multipart visa-detail upload. Its BasicResponse is the base module's, unlike the shopping one
 * the permit and mall services use.
 */
package com.lorvolia.permit.shopping.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.permit.shopping.domain.models.User
import com.lorvolia.permit.shopping.domain.responses.UserResponse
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

interface ShoppingUserApiService {

    @POST
    fun signUp(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_SHOPPING_API + "auth/sign-up",
        @Body params: HashMap<String, String>
    ): Single<UserResponse>

    /**
     * userId travels as a query parameter while the edited fields go in the body map.
     */
    @PUT
    fun updateUser(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_SHOPPING_API + "users",
        @Query("userId") userId: String,
        @Body params: HashMap<String, String>
    ): Single<BasicResponse<User>>

    @POST
    fun registerDevice(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_SHOPPING_API + "users/register-device",
        @Query("userId") userId: String,
        @Body params: HashMap<String, String>
    ): Single<BasicResponse<JSONObject>>

    @GET
    fun getUserById(
        @Url withDynamicUrl: String
    ): Single<BasicResponse<User>>

    /**
     * A relative path, resolved against the base URL of the Retrofit instance that
     * ApiManger.newRequest builds.
     */
    @POST("auth/login")
    fun login(@Body params: HashMap<String, String>): Single<UserResponse>

    /**
     * Each partMapBody entry becomes a form part named by its key, and each file part in the list
     * is added as given.
     */
    @Multipart
    @POST
    fun updateUserVisaTypeDetail(
        @Url withDynamicUrl: String,
        @PartMap partMapBody: HashMap<String, RequestBody>,
        @Part fileParts: ArrayList<MultipartBody.Part>,
    ): Single<BasicResponse<UserResponse>>
}
