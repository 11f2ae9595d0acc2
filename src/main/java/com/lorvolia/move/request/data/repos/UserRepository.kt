/*
 * Sends sign-up, profile-update and login requests to MoveUserApiService. Each takes a map of
 * string parameters and an optional token. None of these methods applies subscribeOn or observeOn,
 * so threading is left to whoever subscribes to the returned Single.
 */
package com.lorvolia.move.request.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.move.request.data.remote.MoveUserApiService
import com.lorvolia.move.request.domain.models.User
import com.lorvolia.move.request.domain.responses.UserResponse

import io.reactivex.Single

import java.util.HashMap

class UserRepository : BaseRepository() {

    /**
     * signUp and login return a bare UserResponse instead of a BasicResponse wrapper, so their
     * results are read differently from updateUser's.
     */
    fun signUp(
        params: HashMap<String, String>,
        token: String? = null
    ): Single<UserResponse> {
        return ApiManger.newRequest(MoveUserApiService::class.java, token)
            .signUp(
                params = params
            )
    }
    /**
     * userId and params are forwarded unchanged, and the reply is a User wrapped in BasicResponse.
     */
    fun updateUser(
        userId: String,
        params: HashMap<String, String>,
        token: String? = null
    ): Single<BasicResponse<User>> {
        return ApiManger.newRequest(MoveUserApiService::class.java, token)
            .updateUser(
                userId =  userId,
                params = params
            )
    }
    /**
     * token defaults to null, so a plain login(params) calls newRequest with a null token.
     */
    fun login(
        params: HashMap<String, String>,
        token: String? = null
    ): Single<UserResponse> {
        return ApiManger.newRequest(MoveUserApiService::class.java, token)
            .login(params = params)
    }


}
