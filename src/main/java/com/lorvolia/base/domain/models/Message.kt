/*
 * Holds one message's ids, text, read flag, status and timestamps, all as strings.
 */
package com.lorvolia.base.domain.models

data class Message(
    val _id: String,
    var createdAt: String,
    val isRead: String,
    val message: String,
    val patientId: String,
    val receiverId: String,
    val senderId: String,
    val status: String,
    val updatedAt: String
)
