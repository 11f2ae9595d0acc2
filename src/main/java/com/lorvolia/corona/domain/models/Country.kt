/*
 * Holds a country with a localized name, a flag string, an optional CountryCode, a selection flag
 * and an optional list of calling codes, and makes it Parcelable. writeToParcel writes each
 * nullable part after an int flag. The parcel constructor checks that flag before reading the
 * part. toString joins the first calling code with the name in the current language.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.lorvolia.base.core.BaseActivity
import com.google.gson.annotations.SerializedName

data class Country(
    @field:SerializedName("_id") var id: String = "",
    @field:SerializedName("country") var name: Title,
    var flag: String?,
    @field:SerializedName("country_code") var countryCode: CountryCode? = null,
    var isSelected: Boolean = false,
    @field:SerializedName("calling_code") private var callingCodes: ArrayList<String>? = null
) : Parcelable {
    /**
     * Fields are read in the exact order writeToParcel writes them. A flag of 0 means the country
     * code or the calling-code list was absent, so that part is null.
     */
    constructor(parcel: Parcel) : this(
        id = parcel.readString()!!,
        name = Title.CREATOR.createFromParcel(parcel),
        flag = parcel.readString(),
        countryCode = if (parcel.readInt() != 0) CountryCode.CREATOR.createFromParcel(parcel) else null,
        isSelected = parcel.readInt() != 0,
        callingCodes = if (parcel.readInt() != 0) arrayListOf<String>().apply {
            repeat(parcel.readInt()) {
                add(parcel.readString()!!)
            }
        } else null
    )

    /**
     * Returns the first calling code, or "" when the list is null or empty.
     */
    fun toCallingCode(): String {
        return when {
            callingCodes.isNullOrEmpty() -> ""
            else -> callingCodes?.get(0) ?: ""
        }
    }

    fun toLocaleName(): String {
        return name.toLocalized(BaseActivity.CURRENT_LANG)
    }

    fun toEnglishName(): String? {
        return name.en
    }

    fun toArabicName(): String? {
        return name.ar
    }

    /**
     * With codes ["+20"] the result is "+20 " followed by the localized name. With no codes it is
     * a space followed by the name.
     */
    override fun toString(): String {
        return "${toCallingCode()} ${toLocaleName()}"
    }

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(id)
        name.writeToParcel(parcel, 0)
        parcel.writeString(flag)
        parcel.writeInt(if (countryCode != null) 1 else 0)
        if (countryCode != null) {
            countryCode!!.writeToParcel(parcel, 0)
        }
        parcel.writeInt(if (isSelected) 1 else 0)
        // A flag of 0 marks a null list. A flag of 1 is followed by the size and then each code.
        parcel.writeInt(if (callingCodes == null) 0 else 1)
        if (callingCodes != null) {
            parcel.writeInt(callingCodes!!.size)
            for (callingCode in callingCodes!!) {
                parcel.writeString(callingCode)
            }
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun equals(other: Any?): Boolean {
        if (this === other) return true
        // isSelected is part of equality and the hash. Toggling it on a country already held in a
        // hash-based collection changes its hash.
        return other is Country
                && this.id == other.id
                && this.name == other.name
                && this.flag == other.flag
                && this.countryCode == other.countryCode
                && this.isSelected == other.isSelected
                && this.callingCodes == other.callingCodes
    }

    override fun hashCode(): Int {
        var result = id.hashCode()
        result = 31 * result + name.hashCode()
        result = 31 * result + (flag?.hashCode() ?: 0)
        // Title and CountryCode compare by value, so a country equals its unparceled copy.
        result = 31 * result + (countryCode?.hashCode() ?: 0)
        result = 31 * result + (if (isSelected) 1 else 0)
        result = 31 * result + (callingCodes?.hashCode() ?: 0)
        return result
    }

    companion object CREATOR : Parcelable.Creator<Country> {
        override fun createFromParcel(parcel: Parcel): Country {
            return Country(parcel)
        }

        override fun newArray(size: Int): Array<Country?> {
            return arrayOfNulls(size)
        }
    }
}
