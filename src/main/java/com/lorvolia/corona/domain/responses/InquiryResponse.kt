/*
 * Holds a total count read from the "total" key and a single Inquiry object, not a list.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.Inquiry
import com.google.gson.annotations.SerializedName

class InquiryResponse {
    @SerializedName("total")
    var totalCount: Int = 0
    private set

    val inquiries: Inquiry = Inquiry()

}
