/*
 * Declares two Retrofit POSTs to the same callNotification path. They differ only in the body
 * type, CallSession or CallLog, and in the response payload type, CallSession or JSONObject.
 */
package com.lorvolia.base.data.remote

import com.lorvolia.base.domain.models.CallLog
import com.lorvolia.base.domain.models.CallSession
import com.lorvolia.base.domain.responses.BasicResponse
import io.reactivex.Single
import org.json.JSONObject
import retrofit2.http.Body
import retrofit2.http.POST

interface NotificationsApiService {

    @POST("notifications/callNotification")
    fun notify(@Body session: CallSession): Single<BasicResponse<CallSession>>

    @POST("notifications/callNotification")
    fun postLog(@Body session: CallLog): Single<BasicResponse<JSONObject>>

}
