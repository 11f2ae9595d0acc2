/*
 * Exposes chat server calls as RxJava Singles. Each method gets a ChatApiService from
 * ApiManger.newRequest with the caller's token and makes one call. The call runs on the IO
 * scheduler and its result arrives on the Android main thread.
 */
package com.lorvolia.base.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.data.remote.ChatApiService
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.domain.responses.ChatResponse
import com.lorvolia.base.domain.responses.MessageResponse
import com.lorvolia.base.domain.responses.UnreadMessagesResponse
import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class ChatsRepository {

    /**
     * Fetches one page of a patient's chat, passing size and page to get unchanged and in that
     * order.
     */
    fun getChat(
        patientId: String,
        token: String,
        size: Int,
        page: Int
    ): Single<BasicResponse<ChatResponse>> =
        ApiManger.newRequest(ChatApiService::class.java, token)
            .get(patientId, size, page)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Unlike the other methods, this one accepts a null token and hands it to ApiManger.newRequest
     * as is.
     */
    fun getUnreadMessages(
        userId: String,
        token: String?
    ): Single<BasicResponse<UnreadMessagesResponse>> =
        ApiManger.newRequest(ChatApiService::class.java, token)
            .getUnreadMessages(userId)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    fun postMessage(
        params: HashMap<String, String>, token: String
    ): Single<BasicResponse<MessageResponse>> =
        ApiManger.newRequest(ChatApiService::class.java, token)
            .post(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

    /**
     * Returns a chat response rather than a message response, and passes params to markRead
     * untouched.
     */
    fun markRead(
        params: HashMap<String, String>, token: String
    ): Single<BasicResponse<ChatResponse>> =
        ApiManger.newRequest(ChatApiService::class.java, token)
            .markRead(params)
            .subscribeOn(Schedulers.io())
            .observeOn(AndroidSchedulers.mainThread())

}
