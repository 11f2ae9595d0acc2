/*
 * Maps JSON "_id" and "unread" to a user id and count.
 */
package com.lorvolia.base.domain.responses

import com.google.gson.annotations.SerializedName

class UnreadMessage(
	@SerializedName("_id")
	val userId: String,
	@SerializedName("unread")
	val unreadCount: Int
)
