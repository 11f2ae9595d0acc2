/*
 * Holds quarantine counts and dates. The three counts have private setters and the two dates are
 * read-only, so code outside this class cannot change them.
 */
package com.lorvolia.corona.domain.responses

import com.google.gson.annotations.SerializedName

class Quarantine {

    @SerializedName("quarantine_period")
   var quarantinePeriod: Int = 0
        private set

    var qurantineDayDiff: Int = 0
        private set

    var qurantineDays: Int = 0
        private set

    val lastQuarantineDate: String = ""

    val endQuarantineDate: String = ""

}
