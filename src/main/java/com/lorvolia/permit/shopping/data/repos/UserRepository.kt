/*
 * Exposes sign-up, profile update and login as Singles from ShoppingUserApiService, each built
 * with the token argument, which defaults to null, rather than the inherited one.
 */
package com.lorvolia.permit.shopping.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.permit.shopping.data.remote.ShoppingUserApiService
import com.lorvolia.permit.shopping.domain.models.User
import com.lorvolia.permit.shopping.domain.responses.UserResponse
import io.reactivex.Single
import java.util.HashMap

/**
 * Unlike the other repositories, no subscribeOn or observeOn is applied, so callers choose the
 * threads.
 */
class UserRepository : BaseRepository() {

    fun signUp(params: HashMap<String, String>, token: String? = null): Single<UserResponse> =
        ApiManger.newRequest(ShoppingUserApiService::class.java, token)
            .signUp(params = params)

    fun updateUser(
        userId: String, params: HashMap<String, String>, token: String? = null
    ): Single<BasicResponse<User>> =
        ApiManger.newRequest(ShoppingUserApiService::class.java, token)
            .updateUser(userId = userId, params = params)

    /**
     * Sends params to the relative auth/login path.
     */
    fun login(params: HashMap<String, String>, token: String? = null): Single<UserResponse> =
        ApiManger.newRequest(ShoppingUserApiService::class.java, token)
            .login(params)
}
