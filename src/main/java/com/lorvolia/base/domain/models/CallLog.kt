/*
 * Holds one call-log entry and makes it Parcelable by hand. writeToParcel and createFromParcel
 * must handle the fields in exactly the same order. Each nullable field is preceded by an int
 * presence flag: 1 means present and 0 means null. Gson maps the JSON key "type" to logType.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

class CallLog(
    var isReceived: Boolean = false,
    var inQuarantineArea: Boolean = false,
    var callDuration: String = "",
    var comments: String = "",
    var isNotificationReceive: Boolean? = false,
    var callerId: String = "",
    var callerName: String = "",
    var receiverId: String = "",
    var receiverName: String = "",
    @SerializedName("type")
    var logType: CallLogType? = null,
    var callAction: CallAction? = null
) : Parcelable {
    override fun describeContents(): Int = 0

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.run {
            // On reading, any nonzero int counts as true.
            writeInt(if (isReceived) 1 else 0) //boolean
            writeInt(if (inQuarantineArea) 1 else 0)
            writeString(callDuration)
            writeString(comments)
            // A nullable Boolean takes two ints: false writes 1 then 0, while null writes only 0.
            isNotificationReceive?.let {
                writeInt(1)
                writeInt(if (it) 1 else 0)
            } ?: writeInt(0)
            writeString(callerId)
            writeString(callerName)
            writeString(receiverId)
            writeString(receiverName)
            // Enums are written by name, and on reading valueOf throws if the name matches no
            // constant.
            logType?.let {
                writeInt(1)
                writeString(it.name)
            } ?: writeInt(0)
            callAction?.let {
                writeInt(1)
                writeString(it.name)
            } ?: writeInt(0)
        }

    }

    companion object CREATOR : Parcelable.Creator<CallLog> {
        override fun createFromParcel(parcel: Parcel): CallLog {
            // A null string read from the parcel becomes an empty string rather than null.
            return CallLog(
                isReceived = parcel.readInt() != 0,
                inQuarantineArea = parcel.readInt() != 0,
                callDuration = parcel.readString() ?: "",
                comments = parcel.readString() ?: "",
                isNotificationReceive = if (parcel.readInt() != 0) parcel.readInt() != 0 else null,
                callerId = parcel.readString() ?: "",
                callerName = parcel.readString() ?: "",
                receiverId = parcel.readString() ?: "",
                receiverName = parcel.readString() ?: "",
                logType = if (parcel.readInt() != 0) CallLogType.valueOf(parcel.readString()!!) else null,
                callAction = if (parcel.readInt() != 0) CallAction.valueOf(parcel.readString()!!) else null
            )
        }

        override fun newArray(size: Int): Array<CallLog?> {
            return arrayOfNulls(size)
        }
    }
}
