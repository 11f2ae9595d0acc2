/*
 * Holds two strings, en and ar, picks one of them by language code, and writes them to a Parcel in
 * that order.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable

data class Title(val en: String = "",
            val ar: String = "") : Parcelable {
    /**
     * The match ignores case, so "EN" returns en, while any other value, such as "fr" or an empty
     * string, falls back to ar.
     */
    fun toLocalized(lang: String): String {
        return when {
            lang.equals("en", true) -> en
            else -> ar
        }
    }

    override fun describeContents(): Int {
        return 0
    }

    override fun writeToParcel(out: Parcel, flags: Int) {
        out.writeString(en)
        out.writeString(ar)
    }

    class Creator : Parcelable.Creator<Title> {
        /**
         * Reads en then ar, the order writeToParcel used, and asserts both are non-null.
         */
        override fun createFromParcel(`in`: Parcel): Title {
            return Title(
                    `in`.readString()!!,
                    `in`.readString()!!)
        }

        override fun newArray(size: Int): Array<Title?> {
            return arrayOfNulls(size)
        }
    }

    companion object {
        @JvmField
        val CREATOR: Parcelable.Creator<Title> = Creator()
    }
}
