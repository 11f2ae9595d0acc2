/*
 * Declares Retrofit endpoints that return RxJava Singles: a nonce fetch, an app version lookup,
 * and a participant count read from a full URL given per call.
 */
package com.lorvolia.base.data.remote

import com.lorvolia.base.domain.models.Participants
import com.lorvolia.base.domain.responses.AppVersionResponse
import com.lorvolia.base.domain.responses.BasicResponse
import io.reactivex.Single
import retrofit2.http.GET
import retrofit2.http.Query
import retrofit2.http.Url

interface AppApiService {

    @GET("auth/get-nonce")
    fun getNonce(): Single<BasicResponse<String>>

    /**
     * appPlatform defaults to "android", so callers usually pass only app.
     */
    @GET("appVersion")
    fun getVersion(@Query("app") app: String, @Query("appPlatform") appPlatform: String = "android")
            : Single<BasicResponse<AppVersionResponse>>

    @GET
    fun jitsiRoomParticipantCount(
        @Url withDynamicUrl: String = "https://comms.example/room-size",
        @Query("room") roomId: String,
        @Query("token") jitsiToken: String,
        @Query("domain") domain: String
    ): Single<Participants>
}
