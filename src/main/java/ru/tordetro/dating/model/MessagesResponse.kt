/*
 * Wraps a messages reply: a success flag plus an optional list, count and error text.
 */
package ru.tordetro.dating.model

data class MessagesResponse(
    val success: Boolean,
    val messages: List<Message>? = null,
    val count: Int? = null,
    val error: String? = null
)
