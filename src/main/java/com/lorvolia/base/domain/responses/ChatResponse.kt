/*
 * Holds a list of chat messages with their total count.
 */
package com.lorvolia.base.domain.responses

import com.lorvolia.base.domain.models.Message

data class ChatResponse(
	val chatData: ArrayList<Message>,
	val total: Int
)
