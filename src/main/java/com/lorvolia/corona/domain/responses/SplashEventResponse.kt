/*
 * Wraps the splash events read from the "splashs" key; the list is nullable, so callers must check
 * it.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.SplashEvent
import com.google.gson.annotations.SerializedName

class SplashEventResponse(
    @SerializedName("splashs")
    val splashes: ArrayList<SplashEvent>?
)
