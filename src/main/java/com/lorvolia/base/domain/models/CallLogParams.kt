/*
 * Wraps a single CallLog as its own Parcelable by delegating both directions to CallLog, so its
 * parcel layout is exactly CallLog's. The flags argument is not forwarded; zero is passed instead.
 */
package com.lorvolia.base.domain.models

import android.os.Parcel
import android.os.Parcelable

class CallLogParams(
    val callLog: CallLog
) : Parcelable {
    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        callLog.writeToParcel(parcel, 0)
    }


    companion object CREATOR : Parcelable.Creator<CallLogParams> {
        override fun createFromParcel(parcel: Parcel): CallLogParams {
            return CallLogParams(CallLog.createFromParcel(parcel))
        }

        override fun newArray(size: Int): Array<CallLogParams?> {
            return arrayOfNulls(size)
        }
    }
}
