/*
 * Holds one travel request as Gson decodes it, with "_id" and the JSON key "traveldInLast14Days"
 * mapped onto renamed fields, and flattens it into a Parcel along with its nested list of
 * TravellerInfo entries. writeToParcel and Creator.createFromParcel share one fixed layout in
 * which each field is written and read in constructor order. Adding, removing or reordering a
 * field therefore needs the same change in both places. Most fields are nullable strings, but
 * three answer fields and testResult default to empty strings and are read back with non-null
 * assertions.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class TravelRequest(@field:SerializedName("_id")
                    var requestId: String? = null,
                    var firstName: String? = null,
                    var surname: String? = null,
                    var requestStatus: String? = null,
                    var isTransitPassenger: Boolean = false,
                    var entryPointType: String? = null,
                    var entryPoint: String? = null,
                    var entryPointTerminal: String? = null,
                    var shipNumber: String? = null,
                    var vehicleNumber: String? = null,
                    var arrivalDate: String? = null,
                    var flightNumber: String? = null,
                    var seatNumber: String? = null,
                    var departureAirport: String? = null,
                    var destinationAirport: String? = null,
                    var finalDestination: String? = null,
                    var originCountry: String? = null,
                    var destinationCountry: String? = null,
                    var isDiagnosedAsCOVIDPatient: String? = null,
                    var isInCloseContactWithIn14Days: String = "",
                    var haveSymptomsInPast3Days: String = "",
                    var haveUAEHealthInsurance: String = "",
                    @field:SerializedName("traveldInLast14Days")
                    var traveledInLast14Days: String? = null,
                    var signature: String? = null,
                    var familyMembers: ArrayList<TravellerInfo>? = null,
                    var testResult: String = "") : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(requestId)
        out.writeString(firstName)
        out.writeString(surname)
        out.writeString(requestStatus)
        // The flag is stored as an int, 1 for true and 0 for false; createFromParcel treats any
        // nonzero value as true.
        out.writeInt(if (isTransitPassenger) 1 else 0)
        out.writeString(entryPointType)
        out.writeString(entryPoint)
        out.writeString(entryPointTerminal)
        out.writeString(shipNumber)
        out.writeString(vehicleNumber)
        out.writeString(arrivalDate)
        out.writeString(flightNumber)
        out.writeString(seatNumber)
        out.writeString(departureAirport)
        out.writeString(destinationAirport)
        out.writeString(finalDestination)
        out.writeString(originCountry)
        out.writeString(destinationCountry)
        out.writeString(isDiagnosedAsCOVIDPatient)
        // createFromParcel reads this field and the next two back with non-null assertions, so a
        // null written here makes reading throw.
        out.writeString(isInCloseContactWithIn14Days)
        out.writeString(haveSymptomsInPast3Days)
        out.writeString(haveUAEHealthInsurance)
        out.writeString(traveledInLast14Days)
        out.writeString(signature)
        // The list is stored as a presence marker, then its size, then its entries, so null and
        // empty stay distinct. A null list writes only 0, an empty list writes 1 then 0, and two
        // members write 1, then 2, then both entries.
        val familyMembersSize = familyMembers?.size ?: 0
        if (familyMembers == null) {
            out.writeInt(0)
        } else {
            out.writeInt(1)
            out.writeInt(familyMembersSize)
            // Each member writes itself inline with flags 0, and the reader must read the same
            // number of entries back through TravellerInfo.CREATOR.
            for (i in familyMembers!!) {
                i.writeToParcel(out, 0)
            }
        }
        // testResult comes after the family list, so the reader has to consume the whole list
        // before it reaches this string.
        out.writeString(testResult)
    }

    class Creator : Parcelable.Creator<TravelRequest> {
        /**
         * Kotlin evaluates the arguments left to right, so their order is the read order and must
         * match writeToParcel exactly.
         */
        override fun createFromParcel(`in`: Parcel): TravelRequest {
            return TravelRequest(
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readInt() != 0,
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString(),
                    `in`.readString()!!,
                    `in`.readString()!!,
                    `in`.readString()!!,
                    `in`.readString(),
                    `in`.readString(),
                    if (`in`.readInt() != 0) {
                        // With a marker of 1 and a size of 2, this reads the size, preallocates
                        // capacity 2, and the 1..2 loop parses two records. A size of 0 runs no
                        // iterations and yields an empty list.
                        val travellerInfoSize = `in`.readInt()
                        ArrayList<TravellerInfo>(travellerInfoSize).apply {
                            for (i in 1..travellerInfoSize) {
                                add(TravellerInfo.CREATOR.createFromParcel(`in`))
                            }
                        }
                    } else {
                        // A marker of 0 means the list was null when it was written, and no size
                        // follows it.
                        null
                    },
                    `in`.readString()!!)
        }

        override fun newArray(size: Int): Array<TravelRequest?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        /**
         * Exposed as a static field named CREATOR so Parcel can find it when it rebuilds a
         * TravelRequest, including one nested inside another parcel.
         */
        @JvmField
        val CREATOR: Parcelable.Creator<TravelRequest> = Creator()
    }
}
