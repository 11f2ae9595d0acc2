/*
 * Holds a signed-in user's account data, mapped by Gson from JSON keys such as _id and userEmail,
 * and derives traveller and patient status from it. writeToParcel flattens every field into an
 * Android Parcel, and Creator rebuilds a User by reading the same values in the same sequence.
 * Each nullable object is preceded by an int flag and each list by its size, so the reader knows
 * how much to consume. Any change to one side must be mirrored on the other.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.base.domain.models.UserDetail
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class User(
    @SerializedName("_id")
    var id: String,
    @SerializedName("login")
    var name: String? = "",
    @SerializedName("userEmail")
    var email: String? = "",
    var role: String = "user",
    var phone: String? = "",
    @SerializedName("phoneVerified")
    var isPhoneVerified: Boolean,
    var verifiedUser: Boolean = false,
    var isPatient: Boolean = false,
    var userDetail: UserDetail? = null,
    var patientInfo: PatientDetails? = null,
    var activeWearableDevice: ArrayList<ActiveWearableDevice> = arrayListOf(),
    var wearableDevices: ArrayList<ActiveWearableDevice>? = arrayListOf(),
    var travelRequest: ArrayList<TravelRequest> = arrayListOf(),
    var address: Address? = null,
    var firstName: String?= "",
    var lastName: String?= "",
    var passangerTestState: String? = "none"
) : Parcelable {
    /**
     * True only for non-patients whose test state is pending or detected. The default state none
     * gives false, and so does a patient whose state is detected.
     */
    fun isTraveller() : Boolean = !isPatient && ( passangerTestState == "pending" || passangerTestState == "detected" )

    /**
     * The JvmName keeps this getter from clashing on the JVM with the isTraveller() function
     * above.
     */
    val isTraveller: Boolean
        @JvmName("isTravellerValue") get() = isTraveller()

    // A patient stays current until both the DHA treatment and the security approval are given
    val isCurrentlyPatient: Boolean
        get() {
            // A null patientInfo counts as both approvals granted, so that patient is not current.
            // With DHA approval true and security approval false, the negated conjunction is true,
            // so the user stays current.
            return isPatient && !((patientInfo == null || patientInfo!!.isDHATreatedApproval) && (patientInfo == null || patientInfo!!.isSecurityApproval))
        }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        parcel.writeString(name)
        parcel.writeString(email)
        parcel.writeString(role)
        parcel.writeString(phone)
        // Booleans travel as ints, 1 for true and 0 for false, and are read back as non-zero
        // checks.
        parcel.writeInt(if (isPhoneVerified) 1 else 0)
        parcel.writeInt(if (verifiedUser) 1 else 0)
        parcel.writeInt(if (isPatient) 1 else 0)
        // writeParcelable also records the concrete class, which is why the reader passes a class
        // loader to readParcelable.
        parcel.writeParcelable(userDetail, flags)
        patientInfo?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeInt(activeWearableDevice.size)
        activeWearableDevice.forEach {
            it.writeToParcel(parcel, 0)
        }
        // Unlike activeWearableDevice, this list is nullable, so a flag precedes the size to tell
        // null apart from empty.
        wearableDevices?.let {
            parcel.writeInt(1)
            parcel.writeInt(it.size)
            it.forEach { device ->
                device.writeToParcel(parcel, 0)
            }
        } ?: parcel.writeInt(0)
        parcel.writeInt(travelRequest.size)
        travelRequest.forEach {
            it.writeToParcel(parcel, 0)
        }
        address?.let {
            parcel.writeInt(1)
            it.writeToParcel(parcel, 0)
        } ?: parcel.writeInt(0)
        parcel.writeString(firstName)
        parcel.writeString(lastName)
        parcel.writeString(passangerTestState)
    }

    override fun describeContents(): Int {
        return 0
    }

    class Creator : Parcelable.Creator<User> {
        /**
         * Reads follow the writer's order exactly. A flag of 0 yields null without reading further
         * data for that field, and a list size of 0 yields an empty list.
         */
        override fun createFromParcel(parcel: Parcel): User {
            return User(
                parcel.readString()!!,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()!!,
                parcel.readString(),
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readInt() != 0,
                parcel.readParcelable(User::class.java.classLoader),
                if (parcel.readInt() != 0) parcelableCreator<PatientDetails>().createFromParcel(parcel) else null,
                ArrayList<ActiveWearableDevice>().apply {
                    val size = parcel.readInt()
                    repeat(size) {
                        add(ActiveWearableDevice.CREATOR.createFromParcel(parcel))
                    }
                },
                if (parcel.readInt() != 0) {
                    ArrayList<ActiveWearableDevice>().apply {
                        val size = parcel.readInt()
                        repeat(size) {
                            add(ActiveWearableDevice.CREATOR.createFromParcel(parcel))
                        }
                    }
                } else {
                    null
                },
                ArrayList<TravelRequest>().apply {
                    val size = parcel.readInt()
                    repeat(size) {
                        add(TravelRequest.CREATOR.createFromParcel(parcel))
                    }
                },
                if (parcel.readInt() != 0) Address.CREATOR.createFromParcel(parcel) else null,
                parcel.readString(),
                parcel.readString(),
                parcel.readString()
            )
        }

        override fun newArray(size: Int): Array<User?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<User> = Creator()
    }
}
