/*
 * Declares Retrofit chat endpoints that return RxJava Singles. They cover a paged fetch by
 * patientId, an unread lookup by user id, and two POSTs whose bodies are string maps serialized by
 * the configured converter.
 */
package com.lorvolia.base.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.base.domain.responses.ChatResponse
import com.lorvolia.base.domain.responses.MessageResponse
import com.lorvolia.base.domain.responses.UnreadMessagesResponse
import io.reactivex.Single
import java.util.HashMap
import retrofit2.http.Body
import retrofit2.http.GET
import retrofit2.http.POST
import retrofit2.http.Query

interface ChatApiService {

    /**
     * For example, size 20 and page 1 produce the query string ?patientId=…&size=20&page=1.
     */
    @GET("chat")
    fun get(
        @Query("patientId") patientId: String,
        @Query("size") size: Int,
        @Query("page") page: Int
    ): Single<BasicResponse<ChatResponse>>

    @GET("chat/findUnread/chat")
    fun getUnreadMessages(@Query("userId") id: String): Single<BasicResponse<UnreadMessagesResponse>>

    /**
     * The body map holds only String values, so callers must convert any other field to text
     * first.
     */
    @POST("chat")
    fun post(@Body params: HashMap<String, String>): Single<BasicResponse<MessageResponse>>

    /**
     * The response is read into the same BasicResponse<ChatResponse> type that get returns.
     */
    @POST("chat/markRead/chat")
    fun markRead(@Body messages: HashMap<String, String>): Single<BasicResponse<ChatResponse>>
}
