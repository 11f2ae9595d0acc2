/*
 * Gson target for a list of announcements under the JSON key "announcement", with a total count.
 */
package com.lorvolia.corona.domain.responses

import com.lorvolia.corona.domain.models.Announcement
import com.google.gson.annotations.SerializedName

data class AnnouncementResponse(
    @SerializedName("announcement")
    val announcements: List<Announcement>,
    @SerializedName("total")
    val total: Int
)
