package com.lorvolia.base.domain.responses

import com.lorvolia.base.domain.models.Message

/**
 * The message the server stored for a POST chat, as it will appear in the chat list.
 */
data class MessageResponse(val chatData: Message)
