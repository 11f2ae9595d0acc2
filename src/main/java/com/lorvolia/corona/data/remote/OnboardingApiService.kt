/*
 * Declares one Retrofit call that fetches splash events, and with no arguments it sends
 * active=true and lang=en.
 */
package com.lorvolia.corona.data.remote

import com.lorvolia.base.domain.responses.BasicResponse
import com.lorvolia.corona.domain.responses.SplashEventResponse

import io.reactivex.Single

import retrofit2.http.GET
import retrofit2.http.Query

interface OnboardingApiService
{
	@GET("splashs")
	fun get(@Query("active") active: Boolean = true,
	        @Query("lang")   lang: String = "en") : Single<BasicResponse<SplashEventResponse>>
}
