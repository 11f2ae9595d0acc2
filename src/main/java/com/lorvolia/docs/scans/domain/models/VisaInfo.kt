package com.lorvolia.docs.scans.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * `VisaInfo` class will hold all information related to visa
 *
 */
class VisaInfo(
    @SerializedName("_id")
    var recordId: String = "",
    var fullName: String = "",
    @SerializedName("permitNumber")
    var permitNumber: String = "",
    var uidNumber: String = "",
    var firstName: String = "",
    var middleName: String = "",
    var lastName: String = "",
    @SerializedName("expiryDate")
    var expiration: String = "",
    @SerializedName("frontImage")
    var frontImgUrl: String = ""
) : Parcelable {


    /**
     * To verify - is there any relevant information is available or not
     *
     * @return true if there is `NO` information
     * **/
    fun notFoundAnything(): Boolean {
        // Unlike the passport check, uidNumber is not considered, so a record holding only a
        // uidNumber still counts as having no information.
        return (permitNumber.isBlank()
                && fullName.isBlank()
                && expiration.isBlank()
                && frontImgUrl.isBlank())
    }

    /**
     * Splitting full name into first name, middle name and last name
     * *WARNING* this only works well if the names in the original full name
     * are separated by single spaces
     * ex. name : John Doe ( where John = First Name, Doe = Last Name)
     * or room for middle name also : John Mastrius Doe
     *
     * Trying : John Doe => split into John, empty middle name, Doe
     * but for John Mastrius Doe => split into John, Mastrius, and Doe
     * **/
    fun splitFullName() {
        // if original name is : John Doe or John Mastrius Doe (etc. )
        // must have exactly one space between names
        val name = fullName.split(Regex(" ")).dropLastWhile { it.isEmpty() }
            .toTypedArray()

        // A blank fullName yields an empty array after trailing empties are dropped, so the name
        // fields keep whatever they held before.
        if (name.isNotEmpty()) {
            // the array is not empty, so `name[0]` exists
            firstName = name[0]

            // A single-part name sets only firstName. lastName is not reset and may hold a stale
            // value.
            if (name.size > 1) {
                // full names exists in : firstName MiddleName lastName etc
            /*
                here, we have to update lastname and middle name
                if name is John Doe
                then last name : will be at -> name[1] -> Doe
                but if name is: John Mastrius Doe
                then lastName is name[2] == Doe
                so we need to get last elem from array
                that is at : size_of_array - 1
            */
                lastName = name[name.size - 1]
            }

            // we also need to assign middle name
            // this is possible when original name was: John Mastrius Doe
            // in which case, Mastrius must be assigned to middle name; middleName = Mastrius

            /*
              middle name is single string, but names may contains
              multiple names (optional), Create a buffer to
              temporarily stores all those chunk of strings
              (if exists)
             */
            val buffer = StringBuilder()
            // The range 1 until size-1 keeps the first and last parts out: "A B C D" gives
            // middleName "B C", while one or two parts leave it empty.
            for (i in 1 until name.size - 1) {
                // since space was used as separator for splitting names
                // so here we want to append space too
                buffer.append(name[i]).append(" ")
            }

            // Removes the trailing separator space appended after the last middle part.
            middleName = buffer.toString().trim { it <= ' ' }
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<VisaInfo> = object : Parcelable.Creator<VisaInfo> {
            override fun createFromParcel(parcel: Parcel): VisaInfo {
                // Reads follow writeToParcel's order. A null read would throw here because of !!.
                return VisaInfo(
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!,
                    parcel.readString()!!
                )
            }

            override fun newArray(size: Int): Array<VisaInfo?> {
                return arrayOfNulls(size)
            }
        }
    }


    override fun describeContents(): Int {
        return 0
    }

    /**
     * The field order here is the wire format and must stay identical to the argument order in
     * createFromParcel, or values land in the wrong properties.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(recordId)
        parcel.writeString(fullName)
        parcel.writeString(permitNumber)
        parcel.writeString(uidNumber)
        parcel.writeString(firstName)
        parcel.writeString(middleName)
        parcel.writeString(lastName)
        parcel.writeString(expiration)
        parcel.writeString(frontImgUrl)
    }

}
