/*
 * Reads the JSON "chatData" array as a list of per-user unread counts.
 */
package com.lorvolia.base.domain.responses

import com.google.gson.annotations.SerializedName

class UnreadMessagesResponse(@SerializedName("chatData") val unreadMessages: ArrayList<UnreadMessage>)
