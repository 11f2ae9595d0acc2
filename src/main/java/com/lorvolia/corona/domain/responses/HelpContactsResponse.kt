/*
 * Holds a list of help contacts and a total count that Gson reads from the "total" key.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.HelpContact
import com.google.gson.annotations.SerializedName

class HelpContactsResponse {
    @SerializedName("total")
    var totalCount: Int = 0
        private set
    val contacts: ArrayList<HelpContact> = ArrayList()


}
