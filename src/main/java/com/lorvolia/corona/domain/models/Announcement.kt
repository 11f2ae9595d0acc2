/*
 * Models an announcement that Gson maps from JSON field names and that is passed between
 * components as a Parcelable. writeToParcel writes four strings, then the nationality count, then
 * each Nationality, then the title. CREATOR reads the same sequence and rebuilds the list by
 * calling the Nationality creator count times.
 */
package com.lorvolia.corona.domain.models

import android.os.Parcel
import android.os.Parcelable
import com.google.gson.annotations.SerializedName
import kotlinx.parcelize.parcelableCreator

data class Announcement(

    @SerializedName("createdAt")
    val createdAt: String? = "",

    @SerializedName("_id")
    val id: String = "",

    @SerializedName("lang")
    val language: String? = "en",

    @SerializedName("message")
    val message: String = "",

    @SerializedName("nationalities")
    val nationalities: List<Nationality>,

    val title: String
) : Parcelable {

    override fun writeToParcel(parcel: Parcel, flags: Int) {
        parcel.writeString(createdAt)
        parcel.writeString(id)
        parcel.writeString(language)
        parcel.writeString(message)
        // The count comes before the items so the reader knows how many Nationality entries to
        // consume; an empty list writes only 0.
        parcel.writeInt(nationalities.size)

        for (item in nationalities) {
            // Items are written without any class marker, so the reader must already know each
            // entry is a Nationality.
            item.writeToParcel(parcel, 0)
        }

        parcel.writeString(title)
    }

    override fun describeContents(): Int {
        return 0
    }

    companion object CREATOR : Parcelable.Creator<Announcement> {
        override fun createFromParcel(parcel: Parcel): Announcement {
            // createdAt and language are read as possibly null, matching their nullable types; id,
            // message and title use !! and throw if the parcel holds null.
            return Announcement(
                createdAt = parcel.readString(),
                id = parcel.readString()!!,
                language = parcel.readString(),
                message = parcel.readString()!!,
                nationalities = mutableListOf<Nationality>().apply {
                    repeat(parcel.readInt()) {
                        // Each Nationality consumes its own fields from the shared parcel, leaving
                        // the position at the next item or, after the last, at the title.
                        add(parcelableCreator<Nationality>().createFromParcel(parcel))
                    }
                },
                title = parcel.readString()!!
            )
        }


        override fun newArray(size: Int): Array<Announcement?> {
            return arrayOfNulls(size)
        }
    }
}
