/*
 * Models a call between two parties so that Gson can map it from JSON keys such as callInfo and
 * roomID and Android can pass it in a Parcel. The companion is both the Parcel creator and the
 * holder of the call-direction constants.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable

import com.google.gson.annotations.SerializedName

data class CallSession(
    @SerializedName("callInfo")
    val sender: CallerInfo,
    @SerializedName("receiverInfo")
    val receiver: CallerInfo,
    @SerializedName("notificationType")
    var callAction: String = "",
    @SerializedName("roomID")
    val roomId: String,
    var callType: Int = TYPE_CALL_OUT_GOING,
    var token: String = ""
) : Parcelable {

    /**
     * Names the other party: TYPE_CALL_OUT_GOING shows the receiver, and any other callType,
     * including TYPE_CALL_IN_COMING, shows the sender.
     */
    val displayName: String get() {
        return if (callType == TYPE_CALL_OUT_GOING) {
            receiver.userName
        } else {
            sender.userName
        }
    }

    companion object CREATOR : Parcelable.Creator<CallSession> {

        const val TYPE_CALL_OUT_GOING = 1
        const val TYPE_CALL_IN_COMING = 2

        override fun createFromParcel(parcel: Parcel): CallSession {
            // Reads the two CallerInfo blocks first, then the strings and the int, in exactly the
            // order writeToParcel writes them; changing one order without the other shifts every
            // later field.
            return CallSession(
                sender = CallerInfo.CREATOR.createFromParcel(parcel),
                receiver = CallerInfo.CREATOR.createFromParcel(parcel),
                callAction = parcel.readString()!!,
                roomId = parcel.readString()!!,
                callType = parcel.readInt(),
                token = parcel.readString()!!
            )
        }

        override fun newArray(size: Int): Array<CallSession?> {
            return arrayOfNulls(size)
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        sender.writeToParcel(parcel, 0)
        receiver.writeToParcel(parcel, 0)
        parcel.writeString(callAction)
        parcel.writeString(roomId)
        parcel.writeInt(callType)
        parcel.writeString(token)

    }

}
