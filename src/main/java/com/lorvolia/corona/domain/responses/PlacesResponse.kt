/*
 * Holds a list of places and their total, which Gson reads from the "total" key.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.Place
import com.google.gson.annotations.SerializedName

class PlacesResponse {
    @SerializedName("total")
    var totalCount: Int = 0
        private set
    val places: ArrayList<Place> = ArrayList()

}
