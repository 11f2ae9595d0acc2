/*
 * Fetches announcements from the remote API as RxJava Singles, either as a page of them or as one
 * by id. Each call builds a fresh service through ApiManger, using the token inherited from
 * BaseRepository. That token was read once when this repository was constructed, and is an empty
 * string if no session existed. The request then runs on the IO scheduler and delivers its result
 * on the Android main thread.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.AnnouncementApiService
import com.lorvolia.corona.domain.models.Announcement
import com.lorvolia.corona.domain.responses.AnnouncementResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class AnnouncementsRepository : BaseRepository() {

    /**
     * With no arguments this asks for page 0 with size 3, and the null text, createdAt and
     * language filters are passed to the service as they are.
     */
    fun getAnnouncements(language: String? = null, text: String? = null, createdAt: String? = null, size: Int = 3, page: Int = 0): Single<BasicResponse<AnnouncementResponse>> {
        return ApiManger.newRequest(AnnouncementApiService::class.java, token)
                .get(language, text, createdAt, size, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    fun getAnnouncementById(id: String, language: String? = null): Single<Announcement> {
        return ApiManger.newRequest(AnnouncementApiService::class.java, token)
                .getAnnouncement(id, language)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
