/*
 * Reads a user's inquiries and submits help requests through the inquiries service. Each call
 * creates the service via ApiManger with the token captured when the repository was built.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.InquiriesApiService
import com.lorvolia.corona.domain.responses.InquiryResponse
import com.lorvolia.corona.domain.responses.UserResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class InquiriesRepository : BaseRepository() {

    /**
     * The result comes wrapped in a BasicResponse, subscribed on IO and emitted on the main
     * thread.
     */
    fun getInquiries(userId: String): Single<BasicResponse<InquiryResponse>> {
        return ApiManger.newRequest(InquiriesApiService::class.java, token)
                .get(userId)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * No subscribeOn or observeOn is applied here, so the threads the request runs and emits on
     * are left to the caller, and the params map goes to the service as given.
     */
    fun needHelp(params: HashMap<String, String>): Single<UserResponse> {
        return ApiManger.newRequest(InquiriesApiService::class.java, token)
                .needHelp(params)
    }

}
