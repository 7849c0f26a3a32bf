/*
 * Pairs a match id with the text to send in that match.
 */
package ru.tordetro.dating.model

data class SendMessageRequest(
    val match_id: Int,
    val message: String
)
