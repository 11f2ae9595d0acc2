/*
 * Declares the Retrofit calls that add, list, edit and delete a user's vehicles as RxJava Singles.
 * Add, edit and delete name the user through the userId query parameter.
 */
package com.lorvolia.move.request.data.remote

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.domain.models.User
import com.lorvolia.move.request.domain.responses.VehicleResponse

import io.reactivex.Single

import java.util.HashMap

import retrofit2.http.Body
import retrofit2.http.DELETE
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.PUT
import retrofit2.http.Query
import retrofit2.http.Url

interface VehicleApiService {
    @POST
    fun addVehicle(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "users/vehicle",
        @Query("userId") userId: String,
        @Body params: HashMap<String, String>
    ): Single<BasicResponse<VehicleResponse>>

    /**
     * Vehicles come back inside a User payload, and the caller builds the whole URL because no
     * default is given.
     */
    @GET
    fun getVehicles(@Url withDynamicUrl: String): Single<BasicResponse<User>>

    @PUT
    fun edit(
        @Url withDynamicUrl: String,
        @Query("userId") userId: String,
        @Body params: HashMap<String, String>
    ): Single<BasicResponse<VehicleResponse>>

    /**
     * The vehicleId query parameter names the vehicle to remove, because this DELETE sends no
     * body.
     */
    @DELETE
    fun delete(
        @Url withDynamicUrl: String = ApiManger.BASE_URL_MOVE_API + "users/vehicle",
        @Query("userId") userId: String,
        @Query("vehicleId") vehicleId: String
    ): Single<BasicResponse<VehicleResponse>>
}
