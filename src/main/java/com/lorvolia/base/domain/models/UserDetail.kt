/*
 * Describes a user's profile and identity-document data as a Parcelable data class that Gson can
 * fill from JSON. Every constructor field defaults to null or an empty list, so partial payloads
 * still build. The country property derives a single nationality from the list.
 */
package com.lorvolia.base.domain.models

import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.Parcelize

@Parcelize
data class UserDetail(
    var fullName: String? = null,
    var occupation: String? = null,
    val age: String? = null,
    val language: String? = null,
    val birthDate: String? = null,
    val userVisaType: String? = null,
    val assignedToDoctor: String? = null,
    val assignedToOfficer: String? = null,
    val backImageEmiratesID: String? = null,
    val backImagePassport: String? = null,
    val backImageVisa: String? = null,
    @SerializedName("emiratesIDInfo")
    val emiratesIdInfo: EmiratesIdInfo? = null,
    val passportInfo: PassportInfo? = null,
    val entryPermitInfo: EntryPermitInfo? = null,
    val gender: String? = null,
    val healthState: String? = null,
    @SerializedName("nationality")
    val nationality: List<Nationality> = ArrayList(),
    val treatmentState: String? = null
) : Parcelable {

    /**
     * Returns the first list entry, or a new default Nationality when the list is empty, so
     * callers never see null; having no backing field, it is left out of parcelling.
     */
    val country: Nationality
        get() {
            return if (nationality.isNotEmpty()) {
                nationality[0]
            } else {
                Nationality()
            }
        }
}
