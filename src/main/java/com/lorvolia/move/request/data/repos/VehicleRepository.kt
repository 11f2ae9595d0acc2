/*
 * Lists, adds, edits and deletes a user's vehicles through VehicleApiService. Each call returns a
 * Single of BasicResponse that is subscribed on IO and observed on the Android main thread.
 * getVehicles and editCar build a full URL from ApiManger.BASE_URL_MOVE_API and pass it as
 * withDynamicUrl, while addVehicle and deleteCar hand their ids to the service directly. Every
 * method forwards its optional token to ApiManger.newRequest.
 */
package com.lorvolia.move.request.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.data.remote.VehicleApiService
import com.lorvolia.move.request.domain.models.User
import com.lorvolia.move.request.domain.responses.VehicleResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class VehicleRepository : BaseRepository() {

    /**
     * The result is typed BasicResponse of User, not a vehicle response, so callers read the
     * vehicles from that User payload.
     */
    fun getVehicles(
        userId: String,
        language: String? = null,
        size: Int = 10,
        page: Int = 0,
        token: String? = null
    ): Single<BasicResponse<User>> {
        return ApiManger.newRequest(VehicleApiService::class.java, token)
            .getVehicles(
                withDynamicUrl = "${ApiManger.BASE_URL_MOVE_API}users/$userId"
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * params is a plain string map, so any numeric vehicle field must be turned into a string by
     * the caller before it is added.
     */
    fun addVehicle(
        userId: String,
        params: HashMap<String, String>,
        token: String? = null
    ): Single<BasicResponse<VehicleResponse>> {
        return ApiManger.newRequest(VehicleApiService::class.java, token)
            .addVehicle(
                userId = userId,
                params = params
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    fun editCar(
        vehicleId: String,
        userId: String,
        params: HashMap<String, String>,
        token: String? = null
    ): Single<BasicResponse<VehicleResponse>> {
        return ApiManger.newRequest(VehicleApiService::class.java, token)
            .edit(
                withDynamicUrl = "${ApiManger.BASE_URL_MOVE_API}users/vehicle/$vehicleId",
                userId = userId,
                params = params
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * Parameters come in the order userId, then vehicleId, the reverse of editCar, so named
     * arguments keep callers from swapping the two ids.
     */
    fun deleteCar(
        userId: String,
        vehicleId: String,
        token: String? = null
    ): Single<BasicResponse<VehicleResponse>> {
        return ApiManger.newRequest(VehicleApiService::class.java, token)
            .delete(
                userId = userId,
                vehicleId = vehicleId
            )
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())
    }

}
