package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.models.Announcement
import com.lorvolia.corona.domain.responses.AnnouncementResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Path
import retrofit2.http.Query

/**
 * Read-only access to announcements: a paged, filtered list and a single item by id.
 */
interface AnnouncementApiService
{
    // Retrofit drops a query only when its value is null, so an empty string is still sent.
    @GET("announcements")
    fun get(@Query("lang") language  :  String?,
            @Query("text") text  :  String?,
            @Query("createdAt") createdAt  :  String?,
            @Query("size") size  :  Int,
            @Query("page") page  :  Int) : Single<BasicResponse<AnnouncementResponse>>

    // The single item comes back as a bare Announcement, not wrapped in BasicResponse.
    @GET("announcements/{id}")
    fun getAnnouncement(@Path("id") id: String, @Query("lang") language: String?): Single<Announcement>

}
