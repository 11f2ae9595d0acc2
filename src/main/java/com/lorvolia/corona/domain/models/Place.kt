/*
 * Mutable place record parsed from JSON with _id mapped to id; dates stay unparsed text, and
 * createdAt carries a fixed sample default.
 */
package com.lorvolia.corona.domain.models

import com.lorvolia.corona.domain.services.models.Location
import com.google.gson.annotations.SerializedName

class Place(
    @SerializedName("_id")
    var id: String = "",
    var address: String ="",
    var status: String ="",
    var reportedOn: String ="",
    var closeOn: String ="",
    var openOn: String ="",
    var location: Location? = null,
    var createdAt: String = "12 Sep 19  |  06:00 PM"
)
