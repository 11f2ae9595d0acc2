/*
 * Fetches a page of educational content for one category as a Single. It builds the service via
 * ApiManger with the construction-time token, runs on the IO scheduler and delivers on the main
 * thread.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.data.remote.EducationApiService
import com.lorvolia.corona.domain.responses.EducationResponse

import io.reactivex.Single
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

class EducationRepository : BaseRepository() {

    /**
     * Category is required and comes first, while the other filters default to null and paging to
     * size 3, page 0.
     */
    fun getEducation(category: String, language: String? = null, text: String? = null, createdAt: String? = null, size: Int = 3, page: Int = 0): Single<BasicResponse<EducationResponse>> {
        return ApiManger.newRequest(EducationApiService::class.java, token)
                .get(category, language, text, createdAt, size, page)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }
}
