/*
 * Holds a patient's tracking intervals, observation state, condition, check-in, lab test and last
 * quarantine dates as Gson reads them from JSON, with "checkinTime" mapped to checkInTime, and
 * moves them between Android components as a Parcelable. The class is open, but CREATOR always
 * builds a plain PatientInfo, so a subclass's extra fields are not restored through it.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

open class PatientInfo(
   val locationTrackingInterval: Int = 0,
   val observationState:String="",
   val patientCondition:String="",
   val vitalTrackingInterval:Int=0,
   val createdAt:String="",
   @SerializedName("checkinTime") val checkInTime:String?=null,
   val labTestDate:String?="",
   val labTestResult:String?="",
   var lastQuarantineDate:String? = null):Parcelable {
    /**
     * Reads two ints and seven strings in exactly the order writeToParcel writes them. The three
     * non-null strings are asserted, so a null in those slots throws, while the four nullable ones
     * may come back null.
     */
    constructor(parcel: Parcel) : this(
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString()!!,
        parcel.readInt(),
        parcel.readString()!!,
        parcel.readString(),
        parcel.readString(),
        parcel.readString(),
        parcel.readString()) {
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeInt(locationTrackingInterval)
        parcel.writeString(observationState)
        parcel.writeString(patientCondition)
        parcel.writeInt(vitalTrackingInterval)
        parcel.writeString(createdAt)
        parcel.writeString(checkInTime)
        parcel.writeString(labTestDate)
        parcel.writeString(labTestResult)
        parcel.writeString(lastQuarantineDate)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<PatientInfo> {
        override fun createFromParcel(parcel: Parcel): PatientInfo {
            return PatientInfo(parcel)
        }

        override fun newArray(size: Int): Array<PatientInfo?> {
            return arrayOfNulls(size)
        }
    }
}
