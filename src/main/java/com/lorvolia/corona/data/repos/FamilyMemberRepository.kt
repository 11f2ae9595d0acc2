/*
 * Lists and adds family members for a given user through the remote API. Unlike the other
 * repositories here, both methods return RxJava Observables rather than Singles. Each is built on
 * a fresh service instance with the construction-time token, subscribed on IO and observed on the
 * main thread.
 */
package com.lorvolia.corona.data.repos

import com.lorvolia.base.data.remote.ApiManger
import com.lorvolia.corona.data.remote.FamilyMemberApiService
import com.lorvolia.corona.domain.responses.FamilyMemberResponse

import io.reactivex.Observable
import io.reactivex.android.schedulers.AndroidSchedulers
import io.reactivex.schedulers.Schedulers

import java.util.HashMap

class FamilyMemberRepository : BaseRepository() {

    /**
     * Size and page default to null rather than 3 and 0, so the service receives nulls unless the
     * caller sets them. The required userId comes last, so callers who skip the defaults must pass
     * it by name.
     */
    fun getFamilyMembers(language: String? = null, size: Int? = null, page: Int? = null, userId: String): Observable<FamilyMemberResponse> {
        return ApiManger.newRequest(FamilyMemberApiService::class.java, token)
                .get(
                        language,
                        size,
                        page,
                        userId
                )
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

    /**
     * The params map is handed to the service's add call unchanged, alongside the user id.
     */
    fun addFamilyMembers(userId: String, params: HashMap<String, String>): Observable<FamilyMemberResponse> {
        return ApiManger.newRequest(FamilyMemberApiService::class.java, token)
                .add(userId, params)
                .subscribeOn(Schedulers.io())
                .observeOn(AndroidSchedulers.mainThread())
    }

}
