package com.lorvolia.docs.scans.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName

/**
 * `PassportInfo` class will hold all information related to passport
 *
 */
class PassportInfo(
    @SerializedName("_id")
    var recordId: String = "",
    var fullName: String = "",
    var passportNumber: String = "",
    var nationality: String = "",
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
        // Only these five fields count; recordId, firstName, middleName, lastName and the
        // nationality-free split names are ignored, so a record holding just an id still reports
        // that nothing was found.
        return (passportNumber.isBlank()
                && fullName.isBlank()
                && expiration.isBlank()
                && nationality.isBlank()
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

        // An empty or all-space fullName splits into only empty strings, which dropLastWhile
        // removes, so none of the three name fields are touched and they keep their previous
        // values.
        if (name.isNotEmpty()) {
            // the array is not empty, so `name[0]` exists
            firstName = name[0]

            // With a single part, lastName is left unchanged rather than cleared, so a value from
            // an earlier call can survive.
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
            // For 3 parts, e.g. "John Mastrius Doe", i runs only over 1 and yields "Mastrius". For
            // 1 or 2 parts the range is empty, so middleName becomes "".
            for (i in 1 until name.size - 1) {
                // since space was used as separator for splitting names
                // so here we want to append space too
                buffer.append(name[i]).append(" ")
            }

            // trim drops the trailing space added by the loop. Middle parts that were empty
            // strings from doubled spaces leave extra inner spaces.
            middleName = buffer.toString().trim { it <= ' ' }
        }
    }

    companion object {

        @JvmField
        val CREATOR: Parcelable.Creator<PassportInfo> = object : Parcelable.Creator<PassportInfo> {
            override fun createFromParcel(parcel: Parcel): PassportInfo {
                // Nine reads in constructor order mirror writeToParcel. The !! relies on every
                // field having been written as a non-null String.
                return PassportInfo(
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

            override fun newArray(size: Int): Array<PassportInfo?> {
                return arrayOfNulls(size)
            }
        }
    }


    /**
     * No file descriptors are written, so no special content flags apply.
     */
    override fun describeContents(): Int {
        return 0
    }

    /**
     * The write order must match the constructor parameter order read back in createFromParcel.
     * Swapping or adding a field here without the same change there shifts every following value
     * into the wrong property.
     */
    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(recordId)
        parcel.writeString(fullName)
        parcel.writeString(passportNumber)
        parcel.writeString(nationality)
        parcel.writeString(firstName)
        parcel.writeString(middleName)
        parcel.writeString(lastName)
        parcel.writeString(expiration)
        parcel.writeString(frontImgUrl)
    }

}
